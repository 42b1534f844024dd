/*
 * Drives one compose form for a new message, a reply, a reply-all, a forward or a reopened draft,
 * and hands the result to MainController for sending or saving. The constructor works out the
 * action code, the sender and the own address, builds the form through buildForm, and then
 * pre-fills fields from the source message or the stored draft. The six text fields are addressed
 * by codes 1 to 6 through getFieldText, setFieldText, setFieldVisible, focusField and
 * getFieldIndex. The screens it creates call back into onCommand and getItemCommands, and the
 * state value chosen by setState and rendered by showState moves between the form, the address
 * book and a list of the original recipients. The static plainText, flagged and lastFocused values
 * are shared by every instance, so the constructor and dispose reset them.
 */
package emailapp.compose;

import emailapp.account.AccountManager;
import emailapp.account.Folder;
import emailapp.account.FolderList;
import emailapp.account.Mailbox;
import emailapp.account.MessageRecord;
import emailapp.core.AppController;
import emailapp.lang.Localizer;
import emailapp.mailbox.MainController;
import emailapp.sync.Account;
import emailapp.ui.FormItem;
import emailapp.ui.Item;
import emailapp.ui.LabelItem;
import emailapp.ui.MenuScreen;
import emailapp.ui.ScreenListener;
import emailapp.util.StringUtil;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

/**
 * The MenuScreen instances created here are given this object as their listener, so focus changes
 * arrive in getItemCommands and menu picks arrive in onCommand.
 */
public class ComposeScreen implements ScreenListener {

    private Object[] options;
    private Mailbox mailbox;
    /**
     * The folder that was current in the mailbox at construction. Every lookup by messageId
     * (subject, sender, To, Cc, stored draft columns) goes through this one folder.
     */
    private Folder messageStore;
    private String messageId;

    /**
     * Codes 0 to 3 select new, reply, reply-all and forward by how send routes them, and 4 to 7
     * are the draft forms of the same four. saveMessage subtracts 4 from a draft code, and send
     * pairs each code with its draft code in one case.
     */
    protected short action;

    /**
     * Each of these is always cast to FormItem before use. The field codes map as 1 toField, 2
     * ccField, 3 subjectField, 4 bodyField, 5 bccField and 6 attachField, and code 2 is the
     * editable recipient entry in every layout.
     */
    protected Object toField       = null; // FormItem
    protected Object ccField       = null; // FormItem
    protected Object subjectField  = null; // FormItem
    protected Object bodyField     = null; // FormItem
    protected Object bccField      = null; // FormItem
    protected Object attachField   = null; // FormItem

    /**
     * Static, so one value is shared across instances. The constructor sets it from the account's
     * display name type, an opened draft overrides it, and it seeds the first choice of
     * priorityCheckbox in buildForm.
     */
    public static boolean plainText       = false;
    /**
     * Static like plainText. The constructor resets it to false before a draft can override it,
     * and it seeds confirmCheckbox when that checkbox exists.
     */
    private static boolean flagged        = false;

    private int addCount;
    /**
     * Static, so it outlives a single screen. getItemCommands compares the newly focused item
     * against it to spot a focus move between fields, and saveMessage and dispose clear it.
     */
    private static Item lastFocused;

    Command sendCmd;
    private Command confirmCmd;
    Command addBccCmd;
    Command bccClearCmd;
    private Command discardCmd;
    private Command cancelCmd;
    private Command clearBccCmd;
    Command previewCmd;
    Command addCcCmd;
    Command clearToCmd;
    private Command clearCcCmd;
    Command ccCmd;
    Command bccCmd;
    Command attachCmd;
    private Command yesCmd;
    private Command noCmd;

    private MenuScreen addressPicker;

    Command reviewCmd;
    private Command selectCmd;
    Command optionsCmd;

    /**
     * Always cast to Account where used; it supplies the mailbox, the folder and flag lists, the
     * address history and its index for account strings.
     */
    Object account = null;

    protected Object screen = null;
    /**
     * Column 20 of the selected account record, or column 9 when 20 is empty. removeAddress uses
     * it to drop the user's own address from recipient lists.
     */
    private String ownAddress = "";

    protected String fromAddress        = "";
    /**
     * Filled only when a stored draft is opened. getOtherRecipients and showState read them for
     * action 6, where no source message supplies the lists.
     */
    private String[] toAddrs   = null;
    private String[] ccAddrs   = null;

    protected MainController navigator       = null;
    /**
     * The field that address insertion and getFocusedField refer to. Commands set it before
     * showing or focusing a field so that insertAddresses later writes into that field.
     */
    private Object focusedItem = null;

    private String pendingText = null;

    protected boolean showExtraOption;

    protected Object priorityCheckbox;
    protected Object confirmCheckbox;

    /**
     * Subject length limit from the account record. buildForm sets it, and the constructor
     * truncates prefixed reply and forward subjects to it.
     */
    protected int maxLength = 0;

    private static String ellipsis = "...";

    /**
     * Set once the caret has been moved to the end of a recipient field automatically, so that
     * move happens at most once per instance.
     */
    private boolean needsRefresh = false;

    /**
     * 0 shows the compose form, 1 the address book and 2 the list of original recipients; only
     * setState changes it.
     */
    private short state;

    // characters that separate addresses in a recipient field
    private static String separators = new String(" ,;><&\'\"");

    /**
     * Expects params[0] to be a Short and params[3] an Object[]. The order of steps matters:
     * action and fromAddress must be known before buildForm picks a layout, and the screen must
     * exist before any command is created.
     */
    public ComposeScreen(Object[] params, Mailbox m, String id, short type, String title,
                            Object acct, MainController nav, boolean showExtraOption) {

        account = acct;
        navigator = nav;
        state = 0;

        this.showExtraOption = showExtraOption;
        needsRefresh = false;

        // A draft send with no mailbox is rejected here, before any code reads the draft from the
        // mailbox.
        if (m == null && type == 4) {
            throw new RuntimeException("Invalid mailbox or messageID for this DRAFT send operation");
        }

        // These are only the defaults for the checkbox states. A draft that is opened below
        // overwrites them with its own stored flags.
        plainText = AccountManager.getDisplayNameType(((Account)account).getId()) == 0;
        // Because flagged is static, resetting it keeps a value left by an earlier instance from
        // reaching this form's confirm checkbox.
        flagged = false;

        String address = null;

        // params[3] is kept so that discarding the message can return to the screen it was opened
        // from, through sendRequest(options).
        options = (Object[])params[3];

        // params[1] is taken as a prefilled address only when params[0] is not 4101. Further down
        // it is written into the recipient field only for a plain new message (action 0).
        if (((Short)params[0]).shortValue() != 4101) {
            address = (String)params[1];
        }

        mailbox = m;
        messageStore = mailbox.getCurrent();
        messageId = id;

        String[] accountData;
        // Both columns must be non-empty to count. When the record is null or both columns are
        // empty, ownAddress keeps its initial empty value.
        if ((accountData = AccountManager.getAccountRecord(AccountManager.getSelectedIndex())) != null
                && accountData[20].length() > 0) {
            ownAddress = accountData[20];
        } else if (accountData != null && accountData[9].length() > 0) {
            ownAddress = accountData[9];
        }

        if (type == 4) {

            this.action = 4;

            if (!StringUtil.isEmpty(messageId)) {
                // checkIndex throws for an index that does not point to a stored entry. The catch
                // then leaves action at 4 with the default flags, so an unknown draft or one with
                // a non-numeric flag opens as a plain new-message draft.
                int i = messageStore.indexOf(messageId);
                try {
                    messageStore.checkIndex(i);

                    // the stored kind turns the draft into a reply, reply-all or forward
                    this.action = (short) (4 + messageStore.modes[i]);
                    fromAddress = messageStore.primaryTexts[i];

                    toAddrs = AccountManager.toStringArray(messageStore.toRecipients[i]);
                    ccAddrs = AccountManager.toStringArray(messageStore.ccRecipients[i]);

                    plainText = (Integer.parseInt(messageStore.extra7[i]) == 1);
                    flagged = (Integer.parseInt(messageStore.extra8[i]) == 1);
                } catch (IndexOutOfBoundsException | NumberFormatException ex) {
                }
            }

        } else {

            this.action = type;

        }

        // Replies and forwards need a source message, so a null mailbox or an empty id fails here.
        // The sender shown is the message's Reply-To when there is one, otherwise its sender.
        if (this.action == 1 || this.action == 2 || this.action == 3) {

            if (m == null || StringUtil.isEmpty(id)) {
                throw new RuntimeException("Invalid mailbox or messageID for this send operation");
            }

            fromAddress = messageStore.getReplyTo(messageId);
            if (StringUtil.isEmpty(fromAddress)) {
                fromAddress = messageStore.getSender(messageId);
            }

        }

        String transTitle = Localizer.getString(Localizer.composeTitle);

        switch(action) {
            case 1:
                {
                    transTitle = Localizer.getString(166);
                    break;
                }
            case 2:
                {
                    transTitle = Localizer.getString(167);
                    break;
                }
            case 3:
                {
                    transTitle = Localizer.getString(161);
                    break;
                }
            case 4:
            case 5:
            case 6:
            case 7:
                {
                    transTitle = Localizer.getString(158);
                    break;
                }
            default:
                break;
        }

        // Commands are created through the screen's newScreenCommand, so the screen has to exist
        // before the command lines below run.
        createScreen();

        // confirmCmd and selectCmd are shared MenuScreen commands; onCommand tells commands apart
        // by identity, so these compare equal to the same objects from any screen.
        confirmCmd = MenuScreen.saveCommand;

        sendCmd = createCommand(Localizer.getString(156));

        // createFieldCommand and createMenuCommand ignore their type argument in this class and
        // create a plain screen command; a subclass can override them to use it.
        ccCmd = createFieldCommand(Localizer.getString(152), 2);
        bccCmd = createFieldCommand(Localizer.getString(152), 3);
        attachCmd = createFieldCommand(Localizer.getString(152), 4);

        reviewCmd = createMenuCommand(Localizer.getString(198), 5);

        selectCmd = MenuScreen.closeCommand;

        addBccCmd = createMenuCommand(Localizer.getString(150), 7);

        bccClearCmd = createCommand(Localizer.getString(153));

        addCcCmd = createFieldCommand(Localizer.getString(151), 7);

        clearToCmd = createCommand(Localizer.getString(154));

        previewCmd = createFieldCommand(Localizer.getString(155), 6);

        optionsCmd = createMenuCommand(Localizer.getString(44), 8);

        // Draft replies and draft reply-alls share one title, and draft forwards get another;
        // every other action keeps the title passed in.
        if (action == 5 || action == 6) {
            title = Localizer.getString(133);
        } else if (action == 7) {
            title = Localizer.getString(122);
        }

        // buildForm reads action, fromAddress and, for action 6, toAddrs and ccAddrs, so it has to
        // run after those are set above.
        buildForm(title, accountData);
        addCommand(confirmCmd);

        // Pre-filling needs a source message. A new message with no id skips this block entirely
        // and starts with empty fields.
        if (mailbox != null && !StringUtil.isEmpty(messageId)) {
            String subject;
            switch(action) {
                case 1:
                    {
                        String fwd;
                        if (StringUtil.isEmpty(fwd = Localizer.getString(Localizer.replyPrefix))) { fwd = ""; }

                        // Worked example with maxLength 20, a 4-character prefix and a
                        // 30-character subject: 34 exceeds 20, so 20 - 4 - 3 = 13 characters are
                        // kept and the ellipsis is appended, giving exactly 20.
                        if (StringUtil.isEmpty(subject = messageStore.getSubject(messageId)) ||
                            subject.length() + fwd.length() <= maxLength) {
                            subject = fwd + subject;
                        } else {
                            subject = fwd + subject.substring(0,
                                maxLength - fwd.length() - ellipsis.length()) + ellipsis;
                        }

                        setFieldText(3, subject);
                        // With protocol 1 the recipient is already shown in toField by buildForm,
                        // so only other protocols write the reply address into the editable field
                        // (code 2).
                        if (AccountManager.getProtocol() != 1) {
                            String replyTo;
                            if (StringUtil.isEmpty(replyTo = messageStore.getReplyTo(messageId))) {
                                replyTo = messageStore.getSender(messageId);
                            }
                            setFieldText(2, replyTo);
                        }

                        break;
                    }
                case 2:
                    {
                        // Reply-all gets the same prefix and truncation as a reply but no
                        // recipient here, since buildForm already placed all other recipients in
                        // toField.
                        String fwd1;
                        if (StringUtil.isEmpty(fwd1 = Localizer.getString(Localizer.replyPrefix))) { fwd1 = ""; }
                        if (StringUtil.isEmpty(subject = messageStore.getSubject(messageId)) ||
                            subject.length() + fwd1.length() <= maxLength) {
                            subject = fwd1 + subject;
                        } else {
                            subject = fwd1 + subject.substring(0,
                                maxLength - fwd1.length() - ellipsis.length()) + ellipsis;
                        }
                        setFieldText(3, subject);
                        break;
                    }
                case 3:
                    {
                        String fwd2;
                        // Forward uses the forward prefix and the same truncation rule, and leaves
                        // the recipient field empty for the user to fill.
                        if (StringUtil.isEmpty(fwd2 = Localizer.getString(Localizer.forwardPrefix))) { fwd2 = ""; }
                        if (StringUtil.isEmpty(subject = messageStore.getSubject(messageId)) ||
                            subject.length() + fwd2.length() <= maxLength) {
                            subject = fwd2 + subject;
                        } else {
                            subject = fwd2 + subject.substring(0,
                                maxLength - fwd2.length() - ellipsis.length()) + ellipsis;
                        }

                        setFieldText(3, subject);
                        break;
                    }
                case 4:
                case 5:
                case 6:
                case 7:
                    {
                        // Draft pre-fill: the stored To list goes into the editable recipient
                        // field, the subject into code 3 and the record's sender value into the
                        // body field (code 4). Codes 5 and 6 are always shown together, so a draft
                        // with only a Bcc list still shows both.
                        Vector v;

                        if ((v = messageStore.getTo(messageId)) != null && v.size() > 0) {
                            setFieldText(2, StringUtil.join(AccountManager.toStringArray(v), ',', action != 4));
                            setFieldVisible(2, true);
                        }

                        setFieldText(3, messageStore.getSubject(messageId));

                        MessageRecord msgEntry;

                        if ((msgEntry = messageStore.getRecord(messageId)) != null) {
                            setFieldText(4, msgEntry.sender);
                        }

                        if ((v = messageStore.getCc(messageId)) != null && v.size() > 0) {
                            setFieldVisible(5, true);
                            setFieldVisible(6, true);
                            setFieldText(5, StringUtil.join(AccountManager.toStringArray(v), ',', action != 4));
                        }

                        if ((v = messageStore.getBcc(messageId)) != null && v.size() > 0) {
                            if (!isFieldVisible(5)) {
                                setFieldVisible(5, true);
                                setFieldVisible(6, true);
                            }

                            setFieldText(6, StringUtil.join(AccountManager.toStringArray(v), ',', action != 4));
                        }

                        break;
                    }
                default:
                    break;
            }
        }

        // The address from params is used only for a plain new message; any other action ignores
        // it.
        if (action == 0 && address != null) {
            setFieldText(2, address);
        }

        // Replies and reply-alls, including their drafts, start with the cursor in the body.
        // focusedItem is set as well, so getFocusedField reports 4 before any focus event arrives.
        if (action == 2 || action == 6 || action == 1 || action == 5) {
            focusedItem = bodyField;
            focusField(4);
        }
    }

    /**
     * Drops every reference so the screen and message data can be collected. Any later call that
     * reads a field, the screen or the account would fail, so the instance must not be reused.
     * flagged is not cleared here; the next constructor resets it.
     */
    public void dispose() {
        mailbox    = null;
        messageStore = null;
        messageId  = null;
        action     = 0;

        toField       = null;
        ccField       = null;
        subjectField  = null;
        bodyField     = null;
        bccField      = null;
        attachField   = null;

        sendCmd = confirmCmd = addBccCmd = bccClearCmd = discardCmd =
        cancelCmd = clearBccCmd = previewCmd = addCcCmd = clearToCmd = clearCcCmd =
        ccCmd = bccCmd = attachCmd = yesCmd = noCmd = reviewCmd = selectCmd = optionsCmd = null;

        plainText = false;

        addCount = 0;
        lastFocused = null;

        addressPicker = null;

        account = null;
        screen = null;
        ownAddress = null;

        fromAddress = null;
        toAddrs = ccAddrs = null;

        navigator = null;
        focusedItem = null;
        pendingText = null;
        showExtraOption = false;
        priorityCheckbox = null;
        confirmCheckbox = null;
        state = 0;
    }

    /**
     * Returns a field code from 1 to 6, 0 when focusedItem is set but matches none of the six
     * fields, and -1 when nothing is focused.
     */
    public final int getFocusedField() {
        if (focusedItem != null) {
            return getFieldIndex(focusedItem);
        }
        return -1;
    }

    /**
     * Creates the screen only once, so both the constructor and buildForm can call it without
     * replacing a screen that already holds commands.
     */
    protected void createScreen()
    {
        if(screen == null) {
            screen = new MenuScreen(this, (byte) 0);
        }
    }

    /**
     * Clears the screen and lays out one of three recipient layouts, then the subject, body,
     * checkboxes and title. bccField and attachField are always created but left off the form
     * until setFieldVisible adds them.
     */
    protected void buildForm(String title, String[] accountData) {

        maxLength = AccountManager.getMaxSubjectLength(accountData);

        createScreen();

        ((MenuScreen)screen).reset();

        ((MenuScreen)screen).setFullScreenMode(false);
        ((MenuScreen)screen).setMode((short) 0);

        // Protocol-1 replies show the sender in toField, sized to exactly its length. ccField gets
        // a blank label indented by the To label's width so it lines up under it, but it is added
        // only when addCcCmd calls setFieldVisible(2).
        if (AccountManager.getProtocol() == 1 && (action == 1 || action == 5)) {

            toField = FormItem.createTextItem((MenuScreen)screen,
                                              Localizer.getString(140),
                                              fromAddress,
                                              41943040,
                                              fromAddress.length());

            ccField = FormItem.createTextItem((MenuScreen)screen,
                                              "",
                                              "",
                                              8388610,
                                              300);

            ((FormItem)ccField).setIndent(MenuScreen.labelFont.stringWidth(Localizer.getString(140)));

            ((MenuScreen)screen).addItem((FormItem)toField);

            focusedItem = toField;

        } else if (action != 2 && action != 6) {

            ccField = FormItem.createTextItem((MenuScreen)screen,
                                              Localizer.getString(140),
                                              "",
                                              8388610,
                                              300);

            ((MenuScreen)screen).addItem((FormItem)ccField);

            focusedItem = ccField;

        } else {

            // Reply-all joins the sender with the other To and Cc recipients. For example, sender
            // a@x with other To b@x and other Cc c@x gives a@x, then b@x, then c@x separated by
            // commas. The own address has already been removed by getOtherRecipients.
            String toAddress = fromAddress;

            String[][] vendorsPlusCopies;

            if ((vendorsPlusCopies = getOtherRecipients())[0].length > 0) {
                toAddress += "," + StringUtil.join(vendorsPlusCopies[0], ',', false);
            }

            if (vendorsPlusCopies[1].length > 0) {
                toAddress += "," + StringUtil.join(vendorsPlusCopies[1], ',', false);
            }

            toField = FormItem.createTextItem((MenuScreen)screen,
                                              Localizer.getString(140),
                                              toAddress,
                                              41943040,
                                              toAddress.length());

            ((MenuScreen)screen).addItem((FormItem)toField);

            ccField = FormItem.createTextItem((MenuScreen)screen,
                                              "",
                                              "",
                                              8388610,
                                              300);

            ((FormItem)ccField).setIndent(MenuScreen.labelFont.stringWidth(Localizer.getString(140)));

            focusedItem = toField;
        }

        // The subject and body share this flag value, and the subject adds one more bit; the
        // subject is limited to maxLength characters and the body to 1000.
        int type = 4194304;

        subjectField = FormItem.createTextItem((MenuScreen)screen,
                                               Localizer.getString(119),
                                               "",
                                               type | 0x800000,
                                               maxLength);

        bodyField = FormItem.createTextArea((MenuScreen)screen,
                                            Localizer.getString(124),
                                            "",
                                            type,
                                            1000,
                                            5);

        // Created with the same flags and the 300-character limit as the recipient field.
        // setFieldVisible places these before the subject when they are shown.
        bccField = FormItem.createTextItem((MenuScreen)screen,
                                           Localizer.getString(117),
                                           "",
                                           8388610,
                                           300);

        attachField = FormItem.createTextItem((MenuScreen)screen,
                                              Localizer.getString(116),
                                              "",
                                              8388610,
                                              300);

        ((MenuScreen)screen).addItem((FormItem)subjectField);
        ((MenuScreen)screen).addItem((FormItem)bodyField);

        // A single-option choice whose index 0 isPrioritySelected and saveMessage read. It is
        // seeded from the static plainText value.
        priorityCheckbox = FormItem.createChoice((MenuScreen) screen,
                                                     null,
                                                     2,
                                                     new String[]{
                                                                   Localizer.getString(123)
                                                                 },
                                                     new int[]{
                                                                1117248,
                                                                1117249
                                                              });
        ((MenuScreen)screen).addItem((FormItem)priorityCheckbox);
        ((FormItem)priorityCheckbox).setSelected(0, plainText);

        // Title items are added after the priority checkbox, so they appear below it on the form.
        if (!StringUtil.isEmpty(title)) {
            Item[] titleItems = FormItem.createItems((MenuScreen)screen, title, false, true, -1, false, 0, false);
            for (int titleIdx = 0; titleIdx < titleItems.length; titleIdx++) {
                ((MenuScreen)screen).addItem(titleItems[titleIdx]);
            }
        }

        // confirmCheckbox exists only when showExtraOption is set. isConfirmSelected would fail
        // without it, so its callers test showExtraOption first.
        if (showExtraOption) {
            confirmCheckbox = FormItem.createChoice((MenuScreen)screen,
                                                        null,
                                                        2,
                                                        new String[]{
                                                                      Localizer.getString(169)
                                                                    },
                                                        new int[]{
                                                                   1117248,
                                                                   1117249
                                                                 });

            ((MenuScreen)screen).addItem((FormItem)confirmCheckbox);

            ((FormItem)confirmCheckbox).setSelected(0, flagged);
        }
    }

    // recipients and copies of the original message without the own address
    protected final String[][] getOtherRecipients() {

        // Row 0 holds the To recipients and row 1 the Cc recipients, each without ownAddress.
        // Action 6 has no source message, so it uses the lists stored with the draft.
        String[][] vendorsPlusCopies = new String[2][];

        if (action == 6) {
            vendorsPlusCopies[0] = removeAddress(toAddrs, ownAddress);
            vendorsPlusCopies[1] = removeAddress(ccAddrs, ownAddress);

        } else {
            vendorsPlusCopies[0] = removeAddress(AccountManager.toStringArray(messageStore.getTo(messageId)), ownAddress);
            vendorsPlusCopies[1] = removeAddress(AccountManager.toStringArray(messageStore.getCc(messageId)), ownAddress);
        }

        return vendorsPlusCopies;
    }

    /**
     * Every command is created by the compose screen, so commands belong to that screen even when
     * they are shown on other menus.
     */
    protected Command createCommand(String title) {
        return ((MenuScreen)screen).newScreenCommand(title);
    }

    protected Command createFieldCommand(String title, int type) {
        return createCommand(title);
    }

    protected Command createMenuCommand(String title, int type) {
        return createCommand(title);
    }

    protected Command addCommand(Command cmd) {
        return ((MenuScreen)screen).appendCommand(cmd);
    }

    /**
     * Unknown codes, including 0 and -1, return null instead of throwing.
     */
    protected String getFieldText(int type) {

        String value = null;

        switch(type) {
            case 1: value = ((FormItem)toField).getText();
                    break;
            case 2: value = ((FormItem)ccField).getText();
                    break;
            case 3: value = ((FormItem)subjectField).getText();
                    break;
            case 4: value = ((FormItem)bodyField).getText();
                    break;
            case 5: value = ((FormItem)bccField).getText();
                    break;
            case 6: value = ((FormItem)attachField).getText();
                    break;
            default:
                    break;
        }

        return value;
    }

    protected boolean isPrioritySelected() {
        return ((FormItem)priorityCheckbox).isSelected(0);
    }

    protected boolean isConfirmSelected() {
        return ((FormItem)confirmCheckbox).isSelected(0);
    }

    /**
     * Unknown codes are ignored, so nothing is written.
     */
    public void setFieldText(int type, String info) {
        switch(type) {
            case 1: ((FormItem)toField).setText(info); return;
            case 2: ((FormItem)ccField).setText(info); return;
            case 3: ((FormItem)subjectField).setText(info); return;
            case 4: ((FormItem)bodyField).setText(info); return;
            case 5: ((FormItem)bccField).setText(info); return;
            case 6: ((FormItem)attachField).setText(info); break;
            default: break;
        }
    }

    /**
     * Only codes 2, 5 and 6 can be shown or hidden, and repeated calls do nothing once the field
     * is already in that state. Showing 5 and then 6 gives bcc, attach, subject, because each is
     * inserted just before the subject. A recipient field shown afterwards lands before bcc,
     * giving recipient, bcc, attach.
     */
    protected void setFieldVisible(int type, boolean show) {

        switch(type) {
            case 2:
                if (show && !((MenuScreen)screen).contains((FormItem)ccField)) {
                    if (((MenuScreen)screen).contains((FormItem)bccField)) {
                        ((MenuScreen)screen).insertBefore((FormItem)ccField, (FormItem)bccField);
                        return;
                    }
                    ((MenuScreen)screen).insertBefore((FormItem)ccField, (FormItem)subjectField);
                    return;
                }
                if (!show && ((MenuScreen)screen).contains((FormItem)ccField)) {
                    ((MenuScreen)screen).removeItem((FormItem)ccField);
                    return;
                }
                break;
            case 5:
                if (show && !((MenuScreen)screen).contains((FormItem)bccField)) {
                    ((MenuScreen)screen).insertBefore((FormItem)bccField, (FormItem)subjectField);
                    return;
                }
                if (!show && ((MenuScreen)screen).contains((FormItem)bccField)) {
                    ((MenuScreen)screen).removeItem((FormItem)bccField);
                    return;
                }
                break;
            case 6:
                if (show && !((MenuScreen)screen).contains((FormItem)attachField)) {
                    ((MenuScreen)screen).insertBefore((FormItem)attachField, (FormItem)subjectField);
                    return;
                }
                if (!show && ((MenuScreen)screen).contains((FormItem)attachField)) {
                    ((MenuScreen)screen).removeItem((FormItem)attachField);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Codes other than 1, 2, 5 and 6 report true, because the subject and body are always on the
     * form.
     */
    protected boolean isFieldVisible(int type) {

        boolean shown = true;

        switch(type) {
            case 1:
                shown = ((MenuScreen)screen).contains((FormItem)toField);
                break;
            case 2:
                shown = ((MenuScreen)screen).contains((FormItem)ccField);
                break;
            case 5:
                shown = ((MenuScreen)screen).contains((FormItem)bccField);
                break;
            case 6:
                shown = ((MenuScreen)screen).contains((FormItem)attachField);
                break;
            default:
                break;
        }

        return shown;

    }

    /**
     * For a code outside 1 to 6 the target is the recipient field, or the subject in the layouts
     * where that field is not on the form at first. For example, focusField(0) during a reply-all
     * focuses the subject.
     */
    protected void focusField(final int fieldCode) {

        FormItem target = (FormItem) ccField;

        if (AccountManager.getProtocol() == 1 && (action == 1 || action == 5) ||
            action == 2 || action == 6) {

            target = (FormItem) subjectField;
        }

        switch(fieldCode) {
            case 1: target = (FormItem) toField; break;
            case 2: target = (FormItem) ccField; break;
            case 3: target = (FormItem) subjectField; break;
            case 4: target = (FormItem) bodyField; break;
            case 5: target = (FormItem) bccField; break;
            case 6: target = (FormItem) attachField; break;
            default: break;
        }

        ((MenuScreen)screen).setFocusedItem(target);
    }

    /**
     * Matches by identity against the six fields. null and any other item both give 0, which
     * getFieldText and setFieldText treat as no field.
     */
    private int getFieldIndex(final Object field) {

        int fobj = 0;

        if (field == null) {

            return 0;

        }

        if (field == toField) {
            fobj = 1;
        } else if (field == ccField) {
            fobj = 2;
        } else if (field == subjectField) {
            fobj = 3;
        } else if (field == bodyField) {
            fobj = 4;
        } else if (field == bccField) {
            fobj = 5;
        } else if (field == attachField) {
            fobj = 6;
        }

        return fobj;
    }

    public void show() {
        AppController.backend.showScreen((MenuScreen)screen);
    }

    /**
     * With outbox true, a save is refused only when fields 2 to 6 are all empty, and reply-all
     * layouts skip this test. With outbox false, a send is refused when the recipient field is
     * empty, except in reply-all and protocol-1 reply layouts where the recipient sits in toField.
     * Each refusal shows a message form and returns false.
     */
    private boolean checkFields(boolean outbox) {

        boolean passed = true;

        if (outbox && action != 2 && action != 6) {

            if (StringUtil.isEmpty(getFieldText(2)) &&
                StringUtil.isEmpty(getFieldText(3)) &&
                StringUtil.isEmpty(getFieldText(4)) &&
                StringUtil.isEmpty(getFieldText(5)) &&
                StringUtil.isEmpty(getFieldText(6))) {

                MenuScreen form = MessageViewScreen.createOptionForm(1114674, Localizer.getString(103), this, null);

                AppController.backend.showScreen(form);
                passed = false;
            }

        } else if (StringUtil.isEmpty(getFieldText(2)) && !outbox &&
                   action != 2 && action != 6 &&
                   (AccountManager.getProtocol() != 1 || action != 1 && action != 5)) {

            MenuScreen form = MessageViewScreen.createOptionForm(1114674, Localizer.getString(99), this, null);

            AppController.backend.showScreen(form);
            passed = false;
        }

        return passed;

    }

    private void saveMessage(boolean draft) {

        lastFocused = null;

        // New messages, replies and forwards cannot be saved once the account's current mailbox
        // folder holds 10 or more entries. A message form is shown and nothing is saved.
        if (action >= 0 && action <= 3 &&
            ((Account)account).getMailbox().getCurrent().size() >= 10) {

            MenuScreen form = MessageViewScreen.createOptionForm(1114674, Localizer.getString(85), this, null);

            AppController.backend.showScreen(form);
            return;

        }

        String[] forwardData = null;

        String[] copiesPlusVendor = null;
        String[] vendor  = null;

        // Reads as: not a reply, reply-all or forward that has a source message. Inside it only a
        // draft with a stored entry fills forwardData; a new message leaves forwardData and both
        // address lists null.
        if (action != 1 && action != 2 && action != 3 || mailbox == null || StringUtil.isEmpty(messageId)) {

            if (action >= 4 && action <= 7 && mailbox != null && !StringUtil.isEmpty(messageId)) {

                int mi = -1;

                try {
                    mi = messageStore.indexOf(messageId);
                } catch (Exception ex) { }

                // indexOf failures are swallowed above and leave mi at -1, so an unknown draft is
                // saved without any forwarding data.
                if (mi > -1) {
                    forwardData    = new String[8];

                    forwardData[0] = messageStore.extra1[mi];
                    forwardData[1] = messageStore.extra2[mi];

                    forwardData[2] = messageStore.extra3[mi];
                    forwardData[3] = messageStore.extra4[mi];
                    forwardData[4] = messageStore.primaryTexts[mi];
                    forwardData[5] = messageStore.extra6[mi];

                    // Flags are stored as "1" or "0". Index 7 stays "0" when there is no confirm
                    // checkbox, and the constructor parses these same values back when the draft
                    // is reopened.
                    forwardData[6] = String.valueOf(isPrioritySelected()?1:0);
                    forwardData[7] = "0";

                    if (showExtraOption) {
                        forwardData[7] = String.valueOf(isConfirmSelected()?1:0);
                    }

                    copiesPlusVendor = AccountManager.toStringArray(messageStore.toRecipients[mi]);
                    vendor = AccountManager.toStringArray(messageStore.ccRecipients[mi]);

                }
            }

        } else {

            // A reply or forward being saved records the source id and sender, the mailbox name
            // and sender, and the reply target, so a reopened draft can still refer to its
            // original.
            forwardData    = new String[8];

            forwardData[0] = messageId;

            forwardData[1] = messageStore.getSender(messageId);
            forwardData[2] = mailbox.displayName;
            forwardData[3] = mailbox.sender;
            forwardData[4] = fromAddress;
            forwardData[5] = "";
            forwardData[6] = String.valueOf(isPrioritySelected()?1:0);
            forwardData[7] = "0";

            if (showExtraOption) {
                forwardData[7] = String.valueOf(isConfirmSelected()?1:0);
            }

            copiesPlusVendor = AccountManager.toStringArray(messageStore.getTo(messageId));
            vendor = AccountManager.toStringArray(messageStore.getCc(messageId));
        }

        String msg = getFieldText(4);

        // The draft flag is true only for draft actions with an id, and the kind is the action
        // less 4 for drafts. For example, action 6 with an id passes true and kind 2.
        if (checkFields(true)) {

            navigator.sendMailMessage(splitAddresses(getFieldText(2)),
                                getFieldText(3),
                                msg,
                                null,
                                splitAddresses(getFieldText(5)),
                                splitAddresses(getFieldText(6)),

                                account,

                                action >= 4 ?
                                     (!StringUtil.isEmpty(messageId)) : false,

                                action >= 4 ?
                                     action - 4 :
                                     action,

                                forwardData,
                                copiesPlusVendor,
                                vendor,
                                false
            );
        }
    }

    /**
     * Dispatch by command identity. Commands that finish their work or open another screen return
     * early, and the rest fall through to setState(0), which shows the form again.
     */
    public final void onCommand(final Command cmd, final Item field, MenuScreen menu) {

        if (cmd == previewCmd) {

            saveMessage(false);
            return;

        }

        if (cmd == sendCmd) {

            // When checkFields fails, its message form stays on screen and the form is not shown
            // again.
            if (checkFields(false)) {
                send();
                return;
            }

        } else {

            if (cmd == confirmCmd) {

                // Any edit in progress asks before leaving. If every field is empty the form is
                // left at once through sendRequest(options), going back to where it was opened
                // from.
                if (AppController.isIdleDisabled()) {
                    AppController.resetIdleTimer();
                }

                String msg;
                boolean bodyEmpty = StringUtil.isEmpty(msg = getFieldText(4)) || msg.equals(null);

                if (!(StringUtil.isEmpty(getFieldText(2)) &&
                      StringUtil.isEmpty(getFieldText(3)) &&
                      bodyEmpty &&
                      StringUtil.isEmpty(getFieldText(5)) &&
                      StringUtil.isEmpty(getFieldText(6)))) {

                    // New Yes and No commands are made for each prompt, and the checks further
                    // down in this method compare against these latest instances.
                    yesCmd = new Command(Localizer.getString(Localizer.YES), Command.SCREEN, 1);
                    noCmd = new Command(Localizer.getString(Localizer.NO), Command.SCREEN, 1);

                    MenuScreen form;
                    (form = MessageViewScreen.createCommandForm(Localizer.getString(51), yesCmd, noCmd, this, 1114673, false, true, false)).setMode((short) 0);

                    navigator.showScreen(form);
                    return;
                }

                AppController.backend.sendRequest(options);
                return;
            }

            if (cmd == addCcCmd) {

                // Shows the recipient field (code 2) and moves focus into it; addCount is only
                // counted here.
                addCount++;
                focusedItem = ccField;
                setFieldVisible(2, true);
                focusField(2);

            } else if (cmd != MenuScreen.closeCommand) {

                // Clear commands for the recipient field go to the last else; everything else is
                // handled in this branch.
                if (cmd != clearToCmd && cmd != clearCcCmd) {

                    if (cmd == cancelCmd) {
                        navigator.navigate((short) -1);
                    } else if (cmd == addBccCmd) {
                        focusedItem = bccField;
                        setFieldVisible(5, true);
                        setFieldVisible(6, true);
                        focusField(5);
                    } else if (cmd != bccClearCmd && cmd != clearBccCmd) {

                        if (cmd == discardCmd) {
                            navigator.navigate((short) -1);
                        } else {

                            if (cmd == yesCmd) {
                                AppController.backend.sendRequest(options);
                                return;
                            }

                            if (cmd == noCmd) {
                                navigator.navigate((short) -1);
                                return;
                            }

                            // Builds the address book before opening it. Group 201 holds the
                            // addresses from the current folder, and the recent-addresses group
                            // holds the account's remembered addresses with no display names.
                            // Every entry is also registered with FolderList.addEntry.
                            if (cmd == attachCmd || cmd == bccCmd || cmd == ccCmd) {

                                FolderList addressBook = ((Account)account).getFlagList();
                                FolderList folders = ((Account)account).getFolders();

                                String[][] currentInfo;

                                // For most folders the From addresses and names are used. For
                                // folders with these sort keys the per-message To vectors are
                                // flattened instead.
                                if (folders.getSelected().sortKey != -23 &&
                                    folders.getSelected().sortKey != 4 &&
                                    folders.getSelected().sortKey != 3) {

                                    Folder folder;
                                    String[] names;

                                    String[][] info = new String[(names = (folder = folders.getSelected().getCurrent()).fromAddrs) != null ? names.length : 0][FolderList.COLUMN_COUNT];

                                    for (int i = 0; i < info.length; i++) {
                                        info[i][FolderList.COL_KEY] = folder.fromAddrs[i];

                                        // A missing name leaves COL_VALUE null, so an address with
                                        // no display name is still listed.
                                        if (folder.fromNames.length > i && folder.fromNames[i] != null) {
                                            info[i][FolderList.COL_VALUE] = folder.fromNames[i];
                                        }

                                        FolderList.addEntry(info[i][FolderList.COL_KEY],
                                                            info[i][FolderList.COL_VALUE]);
                                    }

                                    currentInfo = info;

                                } else {

                                    Folder folder;
                                    Vector[] groups = (folder = folders.getSelected().getCurrent()).to;
                                    Vector[] groupValues = folder.toNames;

                                    int row = 0;
                                    int total = 0;

                                    // Two passes: the first counts entries to size the array, and
                                    // the second fills it with one running row index across
                                    // groups. For example, group sizes 2, null and 3 give 5 rows,
                                    // numbered 0 to 4.
                                    for (int g = 0; g < folder.count; g++) {
                                        if (groups[g] != null) {
                                            total += groups[g].size();
                                        }
                                    }

                                    String[][] info = new String[total][FolderList.COLUMN_COUNT];

                                    for (int g = 0; g < folder.count; g++) {
                                        if (groups[g] != null) {

                                            int size = groups[g].size();

                                            for (int e = 0; e < size; e++) {

                                                info[row][FolderList.COL_KEY] = (String)groups[g].elementAt(e);

                                                if (groupValues[g] != null && groupValues[g].size() > e) {
                                                    info[row][FolderList.COL_VALUE] = (String)groupValues[g].elementAt(e);
                                                }

                                                FolderList.addEntry(info[row][FolderList.COL_KEY],
                                                                    info[row][FolderList.COL_VALUE]);
                                                row++;
                                            }
                                        }
                                    }

                                    currentInfo = info;
                                }

                                String[] accountList;

                                String[][] allInfo = new String[(accountList = ((Account)account).getAddresses()) != null ? accountList.length : 0][FolderList.COLUMN_COUNT];

                                for (int i = 0; i < allInfo.length; i++) {
                                    allInfo[i][FolderList.COL_KEY] = accountList[i];

                                    allInfo[i][FolderList.COL_VALUE] = null;

                                    FolderList.addEntry(allInfo[i][FolderList.COL_KEY],
                                                        allInfo[i][FolderList.COL_VALUE]);
                                }

                                addressBook.setGroup(Localizer.getString(201), currentInfo);

                                addressBook.setGroup(Localizer.getString(Localizer.recentAddresses), allInfo);

                                addressBook.selectGroup(Localizer.getString(201));

                                // focusedItem records which field opened the book, so
                                // insertAddresses later writes the chosen addresses into that same
                                // field.
                                if (cmd == attachCmd) {
                                    focusedItem = attachField;
                                } else if (cmd == bccCmd) {
                                    focusedItem = bccField;
                                } else {
                                    focusedItem = ccField;
                                }

                                setState((short) 1);
                                return;
                            }

                            if (cmd == reviewCmd) {
                                setState((short) 2);
                                return;
                            }

                            if (cmd == optionsCmd) {

                                // The navigator state is saved before the name form is pushed,
                                // presumably so it can be restored when that form closes.
                                navigator.saveState();

                                MessageViewScreen viewScreen = new MessageViewScreen(navigator);
                                navigator.showScreen(viewScreen.createNameForm(viewScreen, account, true));
                                return;
                            }
                        }

                    } else {

                        // Clearing Bcc and attachments that still hold text asks first. Yes is
                        // clearBccCmd and No is discardCmd, which simply navigates back. If both
                        // fields are blank the clear happens at once with no prompt.
                        if (cmd == bccClearCmd &&
                            (getFieldText(5).trim().length() > 0 || getFieldText(6).trim().length() > 0)) {

                            clearBccCmd = new Command(Localizer.getString(Localizer.YES), Command.SCREEN, 1);
                            discardCmd = new Command(Localizer.getString(Localizer.NO), Command.SCREEN, 1);

                            MenuScreen form = MessageViewScreen.createCommandForm(Localizer.getString(55), clearBccCmd, discardCmd, this, 1114673, false, true, false);

                            navigator.showScreen(form);
                            return;
                        }

                        // After a confirmed clear, the prompt is still the current display, so the
                        // navigator steps back before the fields are cleared.
                        if (cmd == clearBccCmd && !(MainController.instance.display.getCurrent() instanceof Form)) {
                            navigator.navigate((short) -1);
                        }

                        // Focus moves to the body because the fields being cleared are about to
                        // leave the form.
                        focusedItem = bodyField;
                        setFieldText(5, "");
                        setFieldText(6, "");
                        setFieldVisible(5, false);
                        setFieldVisible(6, false);
                    }

                } else {

                    // Same pattern for the recipient field: Yes is clearCcCmd, No is cancelCmd,
                    // and a blank field is cleared without a prompt.
                    if (cmd == clearToCmd && getFieldText(2).trim().length() > 0) {

                        clearCcCmd = new Command(Localizer.getString(Localizer.YES), Command.SCREEN, 1);
                        cancelCmd = new Command(Localizer.getString(Localizer.NO), Command.SCREEN, 1);

                        MenuScreen form = MessageViewScreen.createCommandForm(Localizer.getString(55), clearCcCmd, cancelCmd, this, 1114673, false, true, false);

                        navigator.showScreen(form);
                        return;
                    }

                    if (!(MainController.instance.display.getCurrent() instanceof Form)) {
                        navigator.navigate((short) -1);
                    }

                    focusedItem = bodyField;
                    setFieldText(2, "");
                    setFieldVisible(2, false);
                }
            }

            // closeCommand, used as the picker's select command, reaches only this line and so
            // just returns to the form.
            setState((short) 0);
        }
    }

    public final void setState(short newState) {

        state = newState;
        showState();
    }

    /**
     * Worked example: "a@x, b@y" skips no leading separators, cuts at the comma at index 3, skips
     * the space to reach 5, cuts "b@y" at the end of the string and stops, giving ["a@x","b@y"]. A
     * string made only of separators gives an empty array.
     */
    private static String[] splitAddresses(final String source) {
        if (StringUtil.isEmpty(source)) {
            return new String[0];
        }

        Vector v = new Vector();

        int loc = skipSeparators(source, 0);
        int[] result = nextSeparator(source, loc);

        while (result[0] > -1) {

            v.addElement(source.substring(loc, result[0]));
            loc = result[1];
            result = nextSeparator(source, loc);
        }

        String[] ret = new String[v.size()];

        for (int i = 0; i < v.size(); i++) {
            ret[i] = ((String)v.elementAt(i)).trim();
        }

        return ret;
    }

    // returns the end of the current address and the start of the next one
    private static final int[] nextSeparator(final String line, int loc) {

        // Returns {-1,-1} when no address starts at loc, which ends the loop in splitAddresses.
        if (StringUtil.isEmpty(line)) {
            return new int[] { -1,-1 };
        }

        if (loc >= line.length() || loc < 0) {
            return new int[] { -1,-1 };
        }

        // rcs starts at the string length, so a last address with no trailing separator ends at
        // the string end. The second value skips a whole run of separators. Because < and > are
        // separators, "Name <a@x>" splits into "Name" and "a@x".
        int rcs = line.length();
        int ccs;

        for (int i = 0; i < separators.length(); i++) {

            if ((ccs = line.indexOf(separators.charAt(i), loc)) < rcs && ccs > -1) {
                rcs = ccs;
            }
        }

        loc = skipSeparators(line, rcs+1);

        return new int[] { rcs, loc};
    }

    /**
     * Returns the first index at or after loc that is not a separator, or the string length when
     * only separators remain; a loc already past the end is returned unchanged.
     */
    private static final int skipSeparators(final String source, int loc) {

        boolean contains = true;

        while (loc < source.length() && contains) {

            contains = separators.indexOf(source.charAt(loc)) > -1;

            if (contains) {
                loc++;
            }
        }
        return loc;
    }

    /**
     * Appends selected addresses to the focused field. Returns true for null input, false when the
     * 300-character limit would be reached, in which case nothing is inserted and a message is
     * shown.
     */
    public final boolean insertAddresses(final String[] selections, boolean appendSpace) {

        boolean verified = true;

        if (selections == null) {
            return true;
        }

        boolean hasSep = false;

        String tg = getFieldText(getFieldIndex(focusedItem));
        String msg = "";

        // A separator is added before the new addresses only when the field already has text that
        // does not end in a separator character.
        if (tg.length() != 0) {

            char lastChar = tg.charAt(tg.length()-1);

            for (int i = 0; i < separators.length(); i++) {

                if (lastChar == separators.charAt(i)) {

                    hasSep = true;
                    break;
                }
            }

            if (!hasSep) {

                if (appendSpace) {
                    msg += " ";
                } else {
                    msg += ";";
                }
            }

        }

        // The limit counts the existing text plus the selected addresses but not the separators
        // added. For example, 290 existing characters and a 12-character address reach 302, so the
        // whole insertion is refused.
        int count = tg.length();

        for (int i = 0; i < selections.length; i++) {

            if ((count += selections[i].length()) >= 300) {
                verified = false;
                break;
            }

            msg += selections[i];

            // With appendSpace the addresses are joined by single spaces with none after the last;
            // otherwise each address ends with ";". For example, "a@x" plus ["b@y","c@z"] becomes
            // "a@x;b@y;c@z;".
            if (appendSpace) {

                if (i != selections.length-1) {
                    msg += " ";
                }

            } else {

                msg += ";";
            }
        }

        if (verified) {

            int type = getFieldIndex(focusedItem);
            FormItem field = null;

            switch (type) {
                case 1: field = (FormItem) toField;
                        break;
                case 2: field = (FormItem) ccField;
                        break;
                case 5: field = (FormItem) bccField;
                        break;
                case 6: field = (FormItem) attachField;
                        break;
                default:
                        break;
            }

            // When the focused field is the subject or body there is no matching field in this
            // switch, so nothing is inserted but focus still moves to it.
            if (field != null) {
                field.insert(msg, field.size());
            }

            focusField(type);

        } else {

            MenuScreen form = MessageViewScreen.createOptionForm(1114674, Localizer.getString(92), this, null);

            AppController.backend.showScreen(form);
        }

        return verified;
    }

    public final short getAction() {
        return action;
    }

    /**
     * Renders the current state. State 1 opens the address book only when the account has a flag
     * list, and state 2 builds a new picker on each call.
     */
    public final void showState() {

        switch(state) {

            case 0:
                show();
                return;

            // address book
            case 1:
                {
                    if (AppController.isIdleDisabled()) {
                        AppController.resetIdleTimer();
                    }

                    if (((Account)account).getFlagList() != null) {
                        MessageViewScreen viewScreen = new MessageViewScreen(navigator);
                        viewScreen.showEntry(account);
                    }

                    return;
                }

            // list of the recipients of the original message
            case 2:
                {
                    if (AppController.isIdleDisabled()) {
                        AppController.resetIdleTimer();
                    }

                    addressPicker = new MenuScreen(this, (byte) 0);

                    addressPicker.setFullScreenMode(false);

                    String[] vendors = null;
                    String[] copies = null;

                    // Protocol-1 replies list only the sender; replies on other protocols leave
                    // this list null. Draft reply-alls use the stored lists, and every other
                    // action reads To and Cc from the source message.
                    switch(action) {

                        case 1:
                        case 5:
                            if (AccountManager.getProtocol() == 1) {
                                vendors = new String[1];
                                vendors[0] = fromAddress;
                            }
                            break;

                        case 6:
                            vendors = new String[toAddrs.length + 1];
                            vendors[0] = fromAddress;

                            System.arraycopy(toAddrs, 0, vendors, 1, toAddrs.length);
                            copies = ccAddrs;
                            break;

                        default:
                            {
                                String[] recipients = AccountManager.toStringArray(messageStore.getTo(messageId));

                                vendors = new String[recipients.length + 1];
                                vendors[0] = fromAddress;

                                System.arraycopy(recipients, 0, vendors, 1, recipients.length);
                                copies = AccountManager.toStringArray(messageStore.getCc(messageId));
                                break;
                            }
                    }

                    if (vendors != null) {
                        vendors = removeAddress(vendors, ownAddress);
                    }

                    // the sender stays listed even when it is the own address
                    if (ownAddress.equals(fromAddress)) {
                        // The sender goes first, in front of the filtered list.
                        String[] vendorsCopy = vendors;
                        vendors = new String[vendors.length + 1];

                        vendors[0] = fromAddress;

                        System.arraycopy(vendorsCopy, 0, vendors, 1, vendorsCopy.length);
                    }

                    if (copies != null) {
                        copies = removeAddress(copies, ownAddress);
                    }

                    LabelItem heading = FormItem.createLabel(addressPicker, Localizer.getString(140), false, true);
                    addressPicker.addItem(heading);

                    int vLength = vendors.length;

                    if (vendors != null && vLength > 0) {

                        // Each address except the last gets a trailing comma, so the picker shows
                        // a comma-separated list.
                        for (int i = 0; i < vLength; i++) {

                            if (i < vLength-1) {
                                vendors[i] += ",";
                            }

                            addressPicker.addItems(FormItem.createItems(addressPicker,
                                           vendors[i], false, false, 0, false, 0, false), true);
                        }
                    }

                    if (copies != null && copies.length > 0) {

                        addressPicker.addItem(FormItem.createLabel(addressPicker, " ", false, true));

                        LabelItem ccLabel = FormItem.createLabel(addressPicker, Localizer.getString(117), false, true);

                        addressPicker.addItem(ccLabel);

                        int cLength = copies.length;

                        for (int i = 0; i < cLength; i++) {

                            if (i < cLength-1) {
                                copies[i] += ",";
                            }

                            addressPicker.addItems(FormItem.createItems(addressPicker,
                                           copies[i], false, false, 0, false, 0, false), true);
                        }
                    }

                    // The picker has no back command, only selectCmd; choosing it reaches
                    // onCommand, which shows the form again.
                    addressPicker.setBackCommand((Command)null);
                    addressPicker.appendCommand(selectCmd);

                    AppController.backend.showScreen(addressPicker);
                    break;
                }
            default:
                break;
        }
    }

    // index of the first malformed address, or -1
    private static final int findInvalidAddress(final String[] data) {

        for (int i = 0; i < data.length; i++) {

            if (data[i].indexOf(" ") != -1) {
                return i;
            }

            int at = data[i].indexOf("@");
            int dot = data[i].indexOf(".", at);
            int end = data[i].length();

            if (at <= 0 || dot <= at+1 || dot >= end-1) {
                return i;
            }
        }

        return -1;
    }

    /**
     * Validates the recipient, Bcc and attachment fields in that order. The first one with a bad
     * address gets focus and a message form, and nothing is sent.
     */
    private void send() {

        if (findInvalidAddress(splitAddresses(getFieldText(2))) != -1) {

            focusField(2);

            MenuScreen form = MessageViewScreen.createOptionForm(1114674, Localizer.getString(106), this, null);

            AppController.backend.showScreen(form);
            return;
        }

        if (findInvalidAddress(splitAddresses(getFieldText(5))) != -1) {

            focusField(5);

            MenuScreen form = MessageViewScreen.createOptionForm(1114674, Localizer.getString(106), this, null);

            AppController.backend.showScreen(form);
            return;
        }

        if (findInvalidAddress(splitAddresses(getFieldText(6))) != -1) {

            focusField(6);

            MenuScreen form = MessageViewScreen.createOptionForm(1114674, Localizer.getString(106), this, null);

            AppController.backend.showScreen(form);
            return;
        }

        ((Account)account).rememberAddresses(splitAddresses(getFieldText(2)));

        String label = mailbox == null ?
                            ""         :
                            mailbox.displayName;
        String uid = messageId;
        String extras = "";

        // For draft replies and forwards, the label, uid and extras come from the stored draft
        // columns. An index the folder rejects leaves the mailbox name and messageId in place.
        if (action >= 5 && action <= 7 && !StringUtil.isEmpty(messageId)) {

            int i = messageStore.indexOf(messageId);

            try {

                messageStore.checkIndex(i);
                label = messageStore.extra3[i];
                uid = messageStore.extra1[i];
                extras = messageStore.extra6[i];

            } catch (IndexOutOfBoundsException ioob) {}

        }

        boolean confirm = showExtraOption && confirmCheckbox != null ? isConfirmSelected() : false;

        String msg = getFieldText(4);

        // When the priority box is checked, the account string at index 26 is added after a blank
        // line at the end of the body.
        if (isPrioritySelected()) {
            msg += "\n\n" + AccountManager.getAccountString(((Account)account).getIndex(), 26);
        }

        // Each draft action passes its own messageId so the stored draft can be matched; the
        // non-draft action in the same case passes an empty string.
        switch (action) {
            case 0:
            case 4:

                navigator.sendComposed(splitAddresses(getFieldText(2)),
                                  getFieldText(3),
                                  msg,
                                  null,
                                  splitAddresses(getFieldText(5)),
                                  splitAddresses(getFieldText(6)),
                                  action == 4 ?
                                    messageId :
                                    "",
                                  confirm);
                return;

            case 1:
            case 5:

                navigator.sendReplied(splitAddresses(getFieldText(2)),
                                    splitAddresses(getFieldText(5)),
                                    splitAddresses(getFieldText(6)),
                                    getFieldText(3),
                                    msg,
                                    null,
                                    label,
                                    uid,
                                    action == 5 ?
                                       messageId :
                                       "",
                                    extras,
                                    confirm);
                return;

            case 2:
            case 6:
                {
                    // Reply-all passes the recipient field first and the Bcc field second, in that
                    // order.
                    String[] copies = splitAddresses(getFieldText(2));
                    String[] vendors  = splitAddresses(getFieldText(5));

                    navigator.sendRepliedAll(copies,
                                           vendors,
                                           splitAddresses(getFieldText(6)),
                                           getFieldText(3),
                                           msg,
                                           null,
                                           label,
                                           uid,
                                           action == 6 ?
                                                messageId :
                                                "",
                                           extras,
                                           confirm);
                    return;
                }

            case 3:
            case 7:

                navigator.sendForwarded(splitAddresses(getFieldText(2)),
                                      splitAddresses(getFieldText(5)),
                                      splitAddresses(getFieldText(6)),
                                      getFieldText(3),
                                      msg,
                                      label,
                                      uid,
                                      null,
                                      null,
                                      action == 7 ?
                                            messageId :
                                            "",
                                      extras,
                                      confirm);
                break;

            default:
                break;
        }
    }

    /**
     * Builds the menu for the item that just gained focus. lastFocused is static, and needsRefresh
     * limits the automatic moveCaretToEnd to once per screen.
     */
    public final Command[] getItemCommands(final Item event) {

        // Keeps focusedItem in step with focus changes from the screen, so later address insertion
        // and getFocusedField use the field the user is on.
        if (focusedItem != event) {
            focusedItem = event;
        }

        Vector cmds = new Vector(1);

        // The recipient review command is offered on toField only for reply-all and protocol-1
        // replies, not for their draft forms.
        if (event == toField &&
            (action == 2 ||
             action == 1 && AccountManager.getProtocol() == 1)) {

            cmds.addElement(reviewCmd);

            // The caret moves to the end only when focus arrives from another field and only once
            // per instance; the first focus after creation does not move it.
            if (!needsRefresh && lastFocused != event && lastFocused != null) {

                ((FormItem)event).moveCaretToEnd();
                needsRefresh = true;
            }
        }

        cmds.addElement(sendCmd);

        if (event == ccField) {

            if (!needsRefresh && lastFocused != event && lastFocused != null && action == 1) {

                ((FormItem)event).moveCaretToEnd();
                needsRefresh = true;
            }
            cmds.addElement(ccCmd);
        } else if (event == bccField) {
            cmds.addElement(bccCmd);
        } else if (event == attachField) {
            cmds.addElement(attachCmd);
        }

        lastFocused = event;

        boolean hasStoredItem = true;

        // For drafts the preview command is always offered; for other actions it needs the account
        // to have a mailbox.
        if (action >= 0 && action <= 3) {

            Mailbox outbox = ((Account)account).getMailbox();

            hasStoredItem = outbox != null;
        }

        if (hasStoredItem) {
            cmds.addElement(previewCmd);
        }

        // Layouts with one recipient field get neither command here. In the two-field layouts,
        // addCcCmd appears while ccField is hidden and clearToCmd appears once it is shown.
        if (action != 2 && action != 6 &&
            (action != 1 && action != 5 || AccountManager.getProtocol() != 1) ||
            isFieldVisible(2)) {

            if (action == 2 || action == 6 ||
                (action == 1 || action == 5) && AccountManager.getProtocol() == 1) {

                cmds.addElement(clearToCmd);
            }
        } else {

            cmds.addElement(addCcCmd);
        }

        // Bcc and attachments are shown and hidden together, so one of the two commands appears
        // depending on whether either field is present.
        if (!isFieldVisible(5) && !isFieldVisible(6)) {
            cmds.addElement(addBccCmd);
        } else {
            cmds.addElement(bccClearCmd);
        }

        cmds.addElement(optionsCmd);

        Command[] ret = new Command[cmds.size()];

        cmds.copyInto(ret);

        return ret;
    }

    /**
     * Item clicks trigger nothing here; every action comes through onCommand.
     */
    public final void onItemClick(final Item event) {
    }

    /**
     * Compares trimmed entries with compareTo, so the match is exact and case-sensitive, every
     * copy is removed, and kept entries keep their spacing. For example, ["a@x"," me@x ","me@x"]
     * with me@x gives ["a@x"].
     */
    private static String[] removeAddress(String[] source, final String vendorAddress) {

        String reference = vendorAddress.trim();

        Vector v = new Vector(1);

        for (int i = 0; i < source.length; i++) {

            if (source[i].trim().compareTo(reference) != 0) {
                v.addElement(source[i]);
            }
        }

        String[] result = new String[v.size()];
        v.copyInto(result);

        return result;
    }

}
