package emailapp.compose;

import emailapp.account.AccountManager;
import emailapp.account.Attachment;
import emailapp.account.Folder;
import emailapp.account.FolderList;
import emailapp.core.AppController;
import emailapp.lang.Localizer;
import emailapp.mailbox.MainController;
import emailapp.sync.Account;
import emailapp.ui.FormItem;
import emailapp.ui.Item;
import emailapp.ui.MenuScreen;
import emailapp.ui.NormalItem;
import emailapp.ui.ScreenListener;
import emailapp.util.StringUtil;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class MessageViewScreen implements ScreenListener {

    private Folder mailData;
    private String currentFolder;
    private Command closeCommand;
    private Command optionConfirmCommand;
    private Command optionBackCommand;
    private FormItem optionChoice = null;
    private FormItem statusChoice = null;
    private MainController controller = null;
    private int currentAction;
    private Object mailAccount = null;
    private static short SCROLL_INTERVAL = 2500;
    private Command forwardCommand;
    private Command deleteCommand;
    private Command moveCommand;
    private Command replyCommand;
    private Command listCommand;
    private Command nextCommand;
    private Command previousCommand;
    private Command toggleRecipientsCommand;
    private Item firstRecipientItem;
    private boolean bodyBuilt = false;
    public short viewMode = 0;
    private FormItem previousItem;
    private FormItem nextItem;
    private FormItem titleItem;
    private FormItem anchorItem;
    private int messageIndex;
    private int searchIndex;
    private static Command codeBackCommand;
    private static Command codeConfirmCommand;
    private static Account codeAccount;
    private Object[] returnRequest;
    private static int codeAccountIndex;
    private static FormItem codeField;
    private static int CODE_LENGTH = 6;
    private static FormItem nameModeChoice;
    private static FormItem nameField;
    private static Command nameSaveCommand;
    private static Command nameBackCommand;
    private Command actionCommand;
    private FormItem flagSelector;
    private Command statusConfirmCommand;

    public MessageViewScreen(MainController controller) {
        this.controller = controller;
    }

    private static MenuScreen createForm(int imageId, String label, ScreenListener listener, boolean twoPanel, boolean showBackCmd, boolean showScrollbar) {
        return createTitledForm(imageId, label, null, listener, twoPanel, showBackCmd, showScrollbar);
    }

    private static MenuScreen createTitledForm(int imageId, String label, String title, ScreenListener listener, boolean twoPanel, boolean showBackCmd, boolean showScrollbar) {
        MenuScreen menuScreen = new MenuScreen(listener);
        if (imageId == 1114672 || imageId == 1114673 || imageId == 1114674) {
            menuScreen.clearImage();
        }
        menuScreen.setScrollbarVisible(showScrollbar);
        menuScreen.allowScrollbar = showScrollbar;
        if (!showBackCmd) {
            menuScreen.reset();
            menuScreen.addItem(FormItem.createImage(menuScreen, 1115136, "", false));
        }
        if (!showBackCmd) {
            menuScreen.hideOverlays(false);
        }
        if (imageId > -1) {
            FormItem headerImageItem = FormItem.createImage(menuScreen, imageId, "", true);
            // centre the header image vertically in a 70 pixel band
            int headerImageY = Math.max(0, (70 - StringUtil.loadImage(imageId).getHeight()) / 2);
            menuScreen.addItem(FormItem.createSpacer(menuScreen, headerImageY, true));
            menuScreen.addItem(headerImageItem);
            menuScreen.addItem(FormItem.createSpacer(menuScreen, headerImageY, true));
        }
        if (!StringUtil.isEmpty(title)) {
            Item titleItem = FormItem.createText(menuScreen, title, false, true, -1, true, 0, false);
            menuScreen.refreshItem(titleItem, true);
        }
        if (!twoPanel) {
            Item labelItem = FormItem.createText(menuScreen, label, false, false, -1, false, 0, false);
            menuScreen.refreshItem(labelItem, true);
        } else {
            StringBuffer textBuf = new StringBuffer();
            StringUtil.appendMarker(textBuf, '\ue003', (short) 0);
            textBuf.append((Object) StringUtil.formatText(label.toCharArray(), true));
            Item[] titleItems = StringUtil.createTextItems(menuScreen, textBuf.toString().toCharArray(), false, false, MenuScreen.defaultFont);
            menuScreen.addItems(titleItems, true);
        }
        return menuScreen;
    }

    private static MenuScreen createDataForm(int imageId, String label, ScreenListener listener, Object userData, boolean scrollable) {
        MenuScreen menuScreen = createForm(imageId, label, listener, false, scrollable, scrollable);
        menuScreen.appendCommand(MenuScreen.confirmCommand);
        menuScreen.setUserData(userData);
        return menuScreen;
    }

    public static MenuScreen createOptionForm(int imageId, String label, ScreenListener listener, Object[] userData) {
        return createDataForm(imageId, label, listener, userData, true);
    }

    public static MenuScreen createPlainForm(int imageId, String label, ScreenListener listener, Object[] userData) {
        return createDataForm(imageId, label, listener, userData, false);
    }

    public static MenuScreen createTimedForm(int imageId, String label, ScreenListener listener, Object[] userData) {
        MenuScreen menuScreen = createForm(imageId, label, listener, false, true, true);
        menuScreen.setTimeoutMillis(SCROLL_INTERVAL);
        menuScreen.setUserData(userData);
        return menuScreen;
    }

    public static MenuScreen createCommandForm(String headerText, Command commandRight, Command commandLeft, ScreenListener listener, int imageId, boolean twoPanel, boolean showBackCmd, boolean showScrollbar) {
        return createTitledCommandForm(headerText, null, commandRight, commandLeft, listener, imageId, twoPanel, showBackCmd, showScrollbar);
    }

    public static MenuScreen createTitledCommandForm(String headerText, String title, Command commandRight, Command commandLeft, ScreenListener listener, int imageId, boolean twoPanel, boolean showBackCmd, boolean showScrollbar) {
        MenuScreen menuScreen = createTitledForm(imageId, headerText, title, listener, twoPanel, showBackCmd, showScrollbar);
        menuScreen.setSoftkeysVisible(true);
        menuScreen.appendCommand(commandRight);
        menuScreen.setBackCommand(commandLeft);
        return menuScreen;
    }

    private static Object[] createSelectForm(String headerText, String[] options, boolean selectedIndex, String backCmdLabel, Command commandRight, ScreenListener listener, int imageId, boolean showBackCmd) {
        MenuScreen menuScreen = createForm(imageId, headerText, listener, true, showBackCmd, true);
        FormItem choiceItem = FormItem.createChoice(menuScreen, null, 2, options, new int[]{1117248, 1117249});
        if (selectedIndex) {
            choiceItem.setSelected(0, true);
        }
        menuScreen.addItem(choiceItem);
        Command backCommand = menuScreen.appendCommand(menuScreen.newScreenCommand(backCmdLabel));
        menuScreen.setBackCommand(commandRight);
        return new Object[]{menuScreen, choiceItem, backCommand};
    }

    public final MenuScreen showMessage(String mailPath, String preview, String emailBody, Object mailAcct, boolean clickable, Folder mailData) {
        this.mailData = mailData;
        this.currentFolder = mailPath;
        String senderEmail = this.mailData.getSender(mailPath);
        String senderName = this.mailData.getSenderName(mailPath);
        Vector attachments = this.mailData.getAttachments(mailPath);
        int mailFolderIndex = this.mailData.indexOf(mailPath);
        Vector ccName = this.mailData.toNames[mailFolderIndex];
        Vector cc = this.mailData.to[mailFolderIndex];
        String ccTruncated = this.mailData.toTruncated[mailFolderIndex] ? "..." : "";
        Vector bccName = this.mailData.ccNames[mailFolderIndex];
        Vector bcc = this.mailData.cc[mailFolderIndex];
        String bccTruncated = this.mailData.ccTruncated[mailFolderIndex] ? "..." : "";
        MenuScreen menuScreen = new MenuScreen(this, (byte) 0);
        menuScreen.setSoftkeysVisible(false);
        menuScreen.setScrollbarVisible(true);
        menuScreen.appendCommand(MenuScreen.openCommand);
        Item firstItem = (FormItem) menuScreen.getFirstItem();
        if (firstItem != null) {
            firstItem.setBreakAfter(true);
        }
        this.currentAction = 0;
        this.mailAccount = mailAcct;
        this.bodyBuilt = false;
        String fromLabel = Localizer.getString(121);
        NormalItem fromLabelItem = FormItem.createLabel(menuScreen, fromLabel, false, false, 2105504, false, false);
        menuScreen.addItem(fromLabelItem);
        Vector displayNameVector = new Vector();
        displayNameVector.addElement(senderName);
        Vector emailVector = new Vector();
        emailVector.addElement(senderEmail);
        addAddressItems(emailVector, displayNameVector, menuScreen, fromLabelItem, true);
        displayNameVector.removeAllElements();
        emailVector.removeAllElements();
        String subjectLabel = Localizer.getString(141);
        NormalItem subjectLabelItem = FormItem.createLabel(menuScreen, subjectLabel, false, false, 2105504, false, false);
        subjectLabelItem.setPadding(0);
        menuScreen.addItem(subjectLabelItem);
        addTextItems(menuScreen, StringUtil.isEmpty(preview) ? Localizer.getString(202) : preview, subjectLabelItem);
        String bodyLabel = Localizer.getString(136);
        Item bodyStartItem = FormItem.createLabel(menuScreen, bodyLabel, false, false, 2105504, false, false);
        ((NormalItem) bodyStartItem).setPadding(0);
        menuScreen.addItem(bodyStartItem);
        addTextItems(menuScreen, emailBody, bodyStartItem);
        String ccLabel = null;
        String bccLabel = null;
        String ccFull;
        String bccFull;
        if (this.viewMode == 0) {
            if (cc.size() > 0 && ccName.size() > 0 && !StringUtil.isEmpty(ccFull = AccountManager.joinNonEmpty(ccName, cc))) {
                this.viewMode = (short) 2;
            }
            if (this.viewMode == 0 && bcc.size() > 0 && bccName.size() > 0 && !StringUtil.isEmpty(bccFull = AccountManager.joinNonEmpty(bccName, bcc))) {
                this.viewMode = (short) 2;
            }
        }
        boolean hasCcBcc = false;
        if (this.viewMode == 1) {
            if (cc.size() > 0 && ccName.size() > 0) {
                ccLabel = Localizer.getString(140);
                NormalItem ccLabelItem = FormItem.createLabel(menuScreen, ccLabel, false, false, 2105504, false, false);
                ccLabelItem.setPadding(0);
                menuScreen.addItem(ccLabelItem);
                Item ccItem = addAddressItems(cc, ccName, menuScreen, ccLabelItem, false);
                if (ccItem != null) {
                    bodyStartItem = ccItem;
                }
                this.firstRecipientItem = bodyStartItem;
                hasCcBcc = true;
                addTextItems(menuScreen, ccTruncated, ccItem);
            }
            if (bcc.size() > 0 && bccName.size() > 0) {
                bccLabel = Localizer.getString(117);
                NormalItem bccLabelItem = FormItem.createLabel(menuScreen, bccLabel, false, false, 2105504, false, false);
                bccLabelItem.setPadding(0);
                menuScreen.addItem(bccLabelItem);
                Item bccItem = addAddressItems(bcc, bccName, menuScreen, bccLabelItem, false);
                if (bccItem != null) {
                    bodyStartItem = bccItem;
                }
                if (!hasCcBcc) {
                    this.firstRecipientItem = bodyStartItem;
                }
                hasCcBcc = true;
                addTextItems(menuScreen, bccTruncated, bccItem);
            }
        } else if (this.viewMode == 2) {
            if (cc.size() > 0 && ccName.size() > 0 && !StringUtil.isEmpty(ccFull = AccountManager.joinNonEmpty(ccName, cc))) {
                ccLabel = Localizer.getString(140);
                NormalItem ccLabelItem = FormItem.createLabel(menuScreen, ccLabel, false, false, 2105504, false, false);
                ccLabelItem.setPadding(0);
                menuScreen.addItem(ccLabelItem);
                int ccTruncateWidth = menuScreen.getWidth2() - menuScreen.getScrollbarWidth() - FormItem.getLabelWidth(ccLabelItem, null) - 1;
                NormalItem ccTextItem = FormItem.createLabel(menuScreen, MenuScreen.trimText(ccFull, ccTruncateWidth), false, true, 0, false, false);
                hasCcBcc = false;
                menuScreen.addItem(ccTextItem);
            }
            if (bcc.size() > 0 && bccName.size() > 0 && !StringUtil.isEmpty(bccFull = AccountManager.joinNonEmpty(bccName, bcc))) {
                bccLabel = Localizer.getString(117);
                NormalItem bccLabelItem = FormItem.createLabel(menuScreen, bccLabel, false, false, 2105504, false, false);
                bccLabelItem.setPadding(0);
                menuScreen.addItem(bccLabelItem);
                int bccTruncateWidth = menuScreen.getWidth2() - menuScreen.getScrollbarWidth() - FormItem.getLabelWidth(bccLabelItem, null) - 1;
                NormalItem bccTextItem = FormItem.createLabel(menuScreen, MenuScreen.trimText(bccFull, bccTruncateWidth), false, true, 0, false, false);
                menuScreen.addItem(bccTextItem);
            }
        }
        int attachmentCount;
        if (attachments != null && (attachmentCount = attachments.size()) > 0) {
            menuScreen.addItem(FormItem.createSeparator(menuScreen, "-"));
            Item attachIconItem = FormItem.createImage(menuScreen, 1049291, "", true);
            ((FormItem) attachIconItem).setLayout(4);
            attachIconItem.setSelectable(false);
            if (!hasCcBcc) {
                this.firstRecipientItem = attachIconItem;
            }
            menuScreen.addItem(attachIconItem);
            StringBuffer attachListBuf = new StringBuffer(attachmentCount);
            for (int i = 0; i < attachmentCount; i++) {
                String attachName = ((Attachment) attachments.elementAt(i)).name;
                attachListBuf.append(new StringBuffer().append(attachName).append(i == attachmentCount - 1 ? "" : ", ").toString());
            }
            addTextItems(menuScreen, attachListBuf.toString(), attachIconItem);
        }
        menuScreen.addItem(FormItem.createSeparator(menuScreen, "-"));
        menuScreen.setFocusedItem(null);
        if (clickable) {
            AppController.backend.showScreen(menuScreen);
        }
        return menuScreen;
    }

    private static Item addAddressItems(Vector emails, Vector names, MenuScreen menuScreen, Item prevItem, boolean includeNickname) {
        Item firstAddressItem = null;
        Item lastItem = null;
        int count = Math.min(emails.size(), names.size());
        Vector addressItemVector = new Vector();
        // starts at 0 so the preceding item also gets the first address as its value
        int itemIndex = 0;
        addressItemVector.addElement(prevItem);
        int accountIndex = AccountManager.getSelectedIndex();
        int displayMode = 0;
        String accountEndIndex;
        if (!StringUtil.isEmpty(accountEndIndex = AccountManager.getAccountString(accountIndex, 0))) {
            displayMode = Integer.parseInt(accountEndIndex);
        }
        for (int i = 0; i < count; i++) {
            String displayName = (String) names.elementAt(i);
            String email = (String) emails.elementAt(i);
            String nickname = AccountManager.getAccountField(displayMode, (short) 16);
            String displayString = "1".equals(nickname) && includeNickname ? (StringUtil.isEmpty(displayName) ? email : new StringBuffer().append(displayName).append(" <").append(email).append(">").toString()) : (StringUtil.isEmpty(displayName) ? email : displayName);
            FormItem.layoutText(menuScreen, addressItemVector, MenuScreen.defaultFont, displayString.toString(), true, -1, i == count - 1, false, false, 0, false, menuScreen.getWidth2(), '\ue001', i == 0);
            for (; itemIndex < addressItemVector.size(); itemIndex++) {
                lastItem = (Item) addressItemVector.elementAt(itemIndex);
                lastItem.setValue(email);
                if (firstAddressItem == null) {
                    firstAddressItem = lastItem;
                }
            }
            if (i != count - 1) {
                FormItem.layoutText(menuScreen, addressItemVector, MenuScreen.defaultFont, String.valueOf(';'), false, 0, false, false, false, 0, true, menuScreen.getWidth2(), '\u0000', true);
            } else {
                lastItem.setBreakAfter(true);
            }
        }
        addressItemVector.removeElementAt(0);
        Item[] addressItemArray = new Item[addressItemVector.size()];
        addressItemVector.copyInto(addressItemArray);
        menuScreen.addItems(addressItemArray, true);
        addressItemVector.removeAllElements();
        return firstAddressItem;
    }

    private static void addTextItems(MenuScreen menuScreen, String text, Item prevItem) {
        String[] words;
        Vector itemVector = new Vector();
        itemVector.addElement(prevItem);
        if ((words = StringUtil.split(text, ' ', true)) != null) {
            for (int i = 0; i < words.length; i++) {
                FormItem.layoutText(menuScreen, itemVector, MenuScreen.defaultFont, words[i], false, 0, i == words.length - 1, false, false, 0, true, menuScreen.getWidth2(), '\u0000', false);
            }
        }
        itemVector.removeElementAt(0);
        Item[] itemArray = new Item[itemVector.size()];
        itemVector.copyInto(itemArray);
        menuScreen.addItems(itemArray, true);
        itemVector.removeAllElements();
    }

    public final String getFolderName() {
        return this.currentFolder;
    }

    public final MenuScreen showTitleItem(String title, MenuScreen menuScreen) {
        if (this.currentAction != 0 || menuScreen == null) {
            return null;
        }
        if (this.titleItem != null) {
            menuScreen.removeItem(this.titleItem);
        }
        this.titleItem = FormItem.createTitle(menuScreen, title, 0);
        this.titleItem.focusable = true;
        if (this.anchorItem == null) {
            menuScreen.addItem(this.titleItem);
        } else {
            menuScreen.insertBefore(this.titleItem, this.anchorItem);
            menuScreen.removeItem(this.anchorItem);
        }
        menuScreen.showItem(this.titleItem);
        menuScreen.resetCommands(true);
        AppController.backend.showScreen(menuScreen);
        return menuScreen;
    }

    public final FormItem getTitleItem() {
        return this.titleItem;
    }

    public final boolean isLoaded() {
        return this.bodyBuilt;
    }

    public final boolean isStale() {
        if (this.titleItem != null) {
            return true;
        }
        return false;
    }

    public final MenuScreen buildBody(boolean hasHeader, int scrollDirection, Vector contentVector, boolean isLargeScreen, int totalMessageCount, int currentMessageIndex, int searchIndex, MenuScreen menuScreen) {
        if (menuScreen == null) {
            return null;
        }
        this.messageIndex = currentMessageIndex;
        this.searchIndex = searchIndex;
        this.titleItem = null;
        if (!hasHeader) {
            this.previousCommand = menuScreen.newItemCommand(Localizer.getString(125));
            this.previousItem = FormItem.createListItem(menuScreen, new String[]{Localizer.getString(125)}, new int[]{1115680}, new int[]{2, 0}, false, false, (short) 4);
            menuScreen.addItem(this.previousItem);
        }
        StringBuffer buf = new StringBuffer();
        StringBuffer secondHalf = null;
        if (scrollDirection == 1) {
            for (int i = 0; i < contentVector.size() - 1; i++) {
                buf.append((String) contentVector.elementAt(i));
            }
            if (contentVector.size() - 1 >= 0) {
                secondHalf = new StringBuffer((String) contentVector.elementAt(contentVector.size() - 1));
            }
        } else if (scrollDirection == -1) {
            if (contentVector.elementAt(0) != null) {
                buf.append((String) contentVector.elementAt(0));
            }
            secondHalf = new StringBuffer();
            for (int i = 1; i < contentVector.size(); i++) {
                secondHalf.append((String) contentVector.elementAt(i));
            }
        } else {
            for (int i = 0; i < contentVector.size(); i++) {
                buf.append((String) contentVector.elementAt(i));
            }
        }
        String composedText = buf.toString();
        buf.setLength(0);
        if (!StringUtil.isEmpty(composedText)) {
            StringBuffer textBuf = new StringBuffer();
            StringUtil.appendMarker(textBuf, '\ue003', (short) 0);
            textBuf.append((Object) StringUtil.formatText(composedText.toCharArray(), true));
            Item[] composedTextItems = StringUtil.createTextItems(menuScreen, textBuf.toString().toCharArray(), false, false, MenuScreen.defaultFont);
            menuScreen.addItems(composedTextItems, false);
            if (scrollDirection != 1 && scrollDirection != -1) {
                if (scrollDirection == 0 && this.firstRecipientItem != null) {
                    menuScreen.selectItem(this.firstRecipientItem);
                }
            } else {
                menuScreen.showItem(composedTextItems[composedTextItems.length - 1]);
            }
            textBuf.setLength(0);
        }
        if (secondHalf != null) {
            String firstHalfText = secondHalf.toString();
            secondHalf.setLength(0);
            if (!StringUtil.isEmpty(firstHalfText)) {
                StringBuffer firstHalf = new StringBuffer();
                StringUtil.appendMarker(firstHalf, '\ue003', (short) 0);
                firstHalf.append((Object) StringUtil.formatText(firstHalfText.toCharArray(), true));
                Item[] firstHalfItems = StringUtil.createTextItems(menuScreen, firstHalf.toString().toCharArray(), false, false, MenuScreen.defaultFont);
                menuScreen.addItems(firstHalfItems, false);
                if (scrollDirection == -1) {
                    menuScreen.showItem(firstHalfItems[0]);
                }
                firstHalf.setLength(0);
            }
        }
        this.bodyBuilt = true;
        this.closeCommand = menuScreen.setBackCommand(MenuScreen.closeCommand);
        this.replyCommand = menuScreen.appendCommand(menuScreen.newScreenCommand(Localizer.getString(Localizer.KEY_REPLY)));
        this.forwardCommand = menuScreen.appendCommand(menuScreen.newScreenCommand(Localizer.getString(166)));
        this.deleteCommand = menuScreen.appendCommand(menuScreen.newScreenCommand(Localizer.getString(167)));
        this.moveCommand = menuScreen.appendCommand(menuScreen.newScreenCommand(Localizer.getString(161)));
        if (this.viewMode != 0) {
            String toggleLabel = Localizer.getString(164);
            if (this.viewMode == 1) {
                toggleLabel = Localizer.getString(162);
            }
            Command toggleCommand = menuScreen.appendCommand(menuScreen.newScreenCommand(toggleLabel));
            this.toggleRecipientsCommand = toggleCommand;
        }
        if (this.messageIndex != 1 || this.searchIndex != 3 && this.searchIndex != 5 && this.searchIndex != 4) {
            this.listCommand = menuScreen.appendCommand(menuScreen.newScreenCommand(Localizer.getString(Localizer.KEY_MESSAGE_LIST)));
        }
        boolean showNextPrev = false;
        if (!isLargeScreen && totalMessageCount >= 1024) {
            showNextPrev = true;
        }
        if (showNextPrev) {
            this.nextCommand = menuScreen.newItemCommand(Localizer.getString(118));
            this.nextItem = FormItem.createListItem(menuScreen, new String[]{Localizer.getString(118)}, new int[]{1115681}, new int[]{2, 0}, false, false, (short) 4);
            menuScreen.addItem(this.nextItem);
        }
        menuScreen.setFocusedItem(null);
        return menuScreen;
    }

    public static final MenuScreen createInfoForm(String headerText, ScreenListener listener, Command commandRight, Command commandLeft, int imageId) {
        return createCommandForm(headerText, commandRight, commandLeft, listener, imageId, true, false, false);
    }

    public final MenuScreen createCodeForm(ScreenListener listener, int accountIndex, Account mailAccount, Object action, Object[] addedAction, Object[] confirmedAction) {
        this.currentAction = 6;
        this.returnRequest = confirmedAction;
        codeAccountIndex = accountIndex;
        codeAccount = mailAccount;
        MenuScreen menuScreen = new MenuScreen(listener, (byte) 0);
        this.mailAccount = null;
        menuScreen.clearImage();
        String codeVerifyCodeTitle = Localizer.getString(Localizer.KEY_CODE_TITLE);
        String codeVerifyCodeHint = "";
        FormItem codeInputItem = FormItem.createInputField(menuScreen, codeVerifyCodeTitle, codeVerifyCodeHint, CODE_LENGTH);
        codeField = codeInputItem;
        codeInputItem.focusable = false;
        menuScreen.addItem(codeField);
        String codeVerify = Localizer.getString(203);
        NormalItem codeVerifyItem = FormItem.createLabel(menuScreen, codeVerify, false, true, 0, true, false);
        menuScreen.addItem(codeVerifyItem);
        FormItem codeVerifyTitleItem = FormItem.createImage(menuScreen, 1116416, "", true);
        menuScreen.addItem(codeVerifyTitleItem);
        codeConfirmCommand = new Command(Localizer.getString(182), Command.OK, 1);
        codeBackCommand = new Command(Localizer.getString(180), Command.BACK, 1);
        menuScreen.appendCommand(codeConfirmCommand);
        menuScreen.setBackCommand(codeBackCommand);
        return menuScreen;
    }

    public final MenuScreen createNameForm(ScreenListener listener, Object mailAccount, boolean clickable) {
        MenuScreen menuScreen = new MenuScreen(listener);
        this.mailAccount = mailAccount;
        menuScreen.clearImage();
        menuScreen.setSoftkeysVisible(false);
        int displayNameType = AccountManager.getDisplayNameType(((Account) this.mailAccount).getId());
        String optionsLabel;
        if ((optionsLabel = AccountManager.getDisplayName(((Account) this.mailAccount).getId())).length() == 0) {
            optionsLabel = Localizer.getString(Localizer.KEY_DEFAULT_NAME);
        }
        String[] options = new String[]{Localizer.getString(139), Localizer.getString(138)};
        int[] icons = new int[]{1117250, 1117251};
        String optionsLabelKey = Localizer.getString(137);
        nameModeChoice = FormItem.createChoice(menuScreen, optionsLabelKey, 1, options, icons);
        nameModeChoice.setSelected(displayNameType, true);
        String nameLabelText = Localizer.getString(126);
        String nameText = optionsLabel;
        nameField = FormItem.createTextArea(menuScreen, nameLabelText, nameText, 138412032, 256, 5);
        nameField.moveCaretToEnd();
        menuScreen.addItem(nameModeChoice);
        menuScreen.addItem(nameField);
        nameSaveCommand = new Command(Localizer.getString(193), Command.OK, 1);
        nameBackCommand = new Command(Localizer.getString(180), Command.BACK, 1);
        menuScreen.appendCommand(nameSaveCommand);
        menuScreen.setBackCommand(nameBackCommand);
        return menuScreen;
    }

    public static MenuScreen createAboutForm(ScreenListener listener, boolean clickable) {
        MenuScreen menuScreen = new MenuScreen(listener);
        menuScreen.reset();
        menuScreen.addItem(FormItem.createImage(menuScreen, 1118976, "", true));
        menuScreen.addItem(FormItem.createSpacer(menuScreen, 14, true));
        menuScreen.addItem(FormItem.createImage(menuScreen, 1114368, "", true));
        StringBuffer versionBuf = new StringBuffer(Localizer.getString(110));
        versionBuf.append(AccountManager.appVersion);
        menuScreen.refreshItem(FormItem.createText(menuScreen, versionBuf.toString(), false, true, -1, false, 0, false), true);
        menuScreen.appendCommand(MenuScreen.confirmCommand);
        return menuScreen;
    }

    private void showList(Object mailAccount, int action, int scrollX, String name) {
        MenuScreen menuScreen = new MenuScreen(this);
        this.mailAccount = mailAccount;
        menuScreen.setSoftkeysVisible(false);
        this.currentAction = action;
        this.actionCommand = MenuScreen.selectCommand;
        menuScreen.setBackCommand(MenuScreen.saveCommand);
        String[] displayItems = new String[]{Localizer.getString(177), Localizer.getString(176)};
        String[] itemValues = null;
        String[][] optionsFull = null;
        int length = 0;
        if (action == 1) {
            FolderList optionsList;
            if ((optionsList = ((Account) mailAccount).getFlagList()) == null) {
                return;
            }
            Object optionsObj;
            if (!((optionsObj = optionsList.getSelectedObject()) instanceof String[][])) {
                return;
            }
            length = (optionsFull = (String[][]) optionsObj) != null ? optionsFull.length : 0;
            String[] selectorValues = optionsList.getKeys();
            short selectedIndex = (short) optionsList.getSelectedIndex();
            if (this.flagSelector == null) {
                this.flagSelector = FormItem.createChoice(menuScreen, selectorValues, 1116705, 1116704);
            }
            menuScreen.addItem(this.flagSelector);
            menuScreen.setFocusedItem(this.flagSelector);
            this.flagSelector.setSelection(selectedIndex);
        } else if (action == 3) {
            FolderList foldersList = ((Account) mailAccount).getFolders();
            displayItems = foldersList.getLocalizedKeys();
            itemValues = foldersList.getKeys();
        }
        FormItem lastItem = null;
        FormItem firstItem = null;
        FormItem firstOptionsItem = null;
        if (action == 1) {
            int items = length;
            if (length <= 0) {
                String noAutoReplyKey = Localizer.getString(142);
                menuScreen.addItem(FormItem.createLabel(menuScreen, noAutoReplyKey, false, false));
            }
            int[] icons1 = new int[]{-1};
            int[] icons2 = new int[]{0};
            for (int i = 0; i < items; i++) {
                String optionValue = optionsFull[i][FolderList.COL_KEY];
                lastItem = FormItem.createListItem(menuScreen, new String[]{optionValue}, icons1, icons2, true, false, (short) 4);
                lastItem.setValue(optionsFull[i][FolderList.COL_KEY]);
                menuScreen.addItem(lastItem);
            }
            menuScreen.setFocusedItem(lastItem);
        } else {
            for (int f2Index = 0; displayItems != null && f2Index < displayItems.length; f2Index++) {
                Item folderItem = FormItem.createListItem(menuScreen, new String[]{displayItems[f2Index]}, new int[]{-1}, new int[]{0}, true, false, (short) 4);
                if (action == 3 && itemValues != null && itemValues.length == displayItems.length) {
                    folderItem.setValue(itemValues[f2Index]);
                } else if (action == 4) {
                    folderItem.setValue(String.valueOf(f2Index));
                } else {
                    folderItem.setValue(displayItems[f2Index]);
                }
                if (f2Index == 0) {
                    firstItem = (FormItem) folderItem;
                }
                if (f2Index == 0) {
                    firstOptionsItem = (FormItem) folderItem;
                }
                menuScreen.addItem(folderItem);
            }
            if (firstOptionsItem != null) {
                menuScreen.setFocusedItem(firstOptionsItem);
            } else if (firstItem != null) {
                menuScreen.setFocusedItem(firstItem);
            }
        }
        AppController.backend.showScreen(menuScreen);
    }

    public final void showEntry(Object mailAccount) {
        showList(mailAccount, 1, 0, null);
    }

    public final void showChoice(Object mailAccount, boolean defaultOn) {
        MenuScreen menuScreen = new MenuScreen(this, (byte) 0);
        this.mailAccount = mailAccount;
        this.currentAction = 2;
        menuScreen.setSoftkeysVisible(false);
        String[] options = new String[]{Localizer.getString(177), Localizer.getString(176)};
        int[] icons = new int[]{1117250, 1117251};
        String key = Localizer.getString(130);
        this.statusChoice = FormItem.createChoice(menuScreen, key, 1, options, icons);
        this.statusChoice.setSelected(defaultOn ? 0 : 1, true);
        menuScreen.addItem(this.statusChoice);
        this.statusConfirmCommand = menuScreen.newScreenCommand(Localizer.getString(191));
        menuScreen.appendCommand(this.statusConfirmCommand);
        menuScreen.setBackCommand(MenuScreen.saveCommand);
        AppController.backend.showScreen(menuScreen);
    }

    public final void showMenu(Object mailAccount) {
        showList(mailAccount, 3, 0, null);
    }

    public final void showOptions(Object mailAccount, boolean oldStatus, boolean selected) {
        this.mailAccount = mailAccount;
        this.currentAction = 5;
        this.optionBackCommand = new Command(Localizer.getString(190), Command.SCREEN, 1);
        String queueLabel = Localizer.getString(50);
        String[] options = new String[]{Localizer.getString(45)};
        boolean defaultOn = AccountManager.getIntSetting((short) 9) == 1;
        String continueLabel = Localizer.getString(199);
        Object[] selectForm = createSelectForm(queueLabel, options, defaultOn, continueLabel, this.optionBackCommand, this, 1114673, false);
        MenuScreen menuScreen = (MenuScreen) selectForm[0];
        this.optionChoice = (FormItem) selectForm[1];
        this.optionConfirmCommand = (Command) selectForm[2];
        menuScreen.setUserData(new Boolean[]{new Boolean(oldStatus), new Boolean(selected)});
        this.controller.pushScreen(menuScreen);
    }

    public static final MenuScreen createChoiceForm(String labelText, String[] options, String selectedOption, ScreenListener listener) {
        MenuScreen menuScreen = new MenuScreen(listener, (byte) 0);
        menuScreen.setSoftkeysVisible(false);
        menuScreen.clearImage();
        menuScreen.addItem(FormItem.createLabel(menuScreen, labelText, false, false));
        for (int i = 0; i < options.length; i++) {
            String key = options[i];
            String[] keys = new String[]{key};
            int[] icons1 = new int[]{-1};
            int[] icons2 = new int[]{0};
            FormItem optionItem = FormItem.createListItem(menuScreen, keys, icons1, icons2, false, false, (short) 4);
            menuScreen.addItem(optionItem);
            if (options[i].equals(selectedOption) || StringUtil.isEmpty(selectedOption) && i == 0) {
                menuScreen.setFocusedItem(optionItem);
            }
        }
        menuScreen.appendCommand(MenuScreen.selectCommand);
        menuScreen.setBackCommand(MenuScreen.closeCommand);
        return menuScreen;
    }

    public final void onCommand(Command command, Item item, MenuScreen screen) {
        if (command == codeConfirmCommand) {
            String userCode;
            if ((userCode = codeField.getText()).length() != CODE_LENGTH) {
                return;
            }
            if (codeAccountIndex != -1) {
                AccountManager.setAccountField(codeAccountIndex, 18, "0", true);
            }
            if (codeAccount != null) {
                codeAccount.setCredentials(null, userCode);
                codeAccount.sessionBuf = "";
                String connectLabel = Localizer.getString(Localizer.KEY_CONNECTING);
                int accountIdx = codeAccountIndex == -1 ? -1 : Integer.parseInt(AccountManager.getAccountString(codeAccountIndex, 0));
                this.controller.mailView.showStatus(connectLabel, accountIdx);
                return;
            }
            String staticUser = AccountManager.getAccountString(codeAccountIndex, 6);
            String destAddr = new StringBuffer().append(staticUser).append("/").append(userCode).toString();
            this.controller.mailView.showError(codeAccountIndex, destAddr, Localizer.getString(Localizer.KEY_CONNECTING), null);
            return;
        }
        if (command == codeBackCommand) {
            AccountManager.setAccountField(codeAccountIndex, 18, "0", true);
            AppController.backend.sendRequest(this.returnRequest);
            return;
        }
        if (command == nameSaveCommand) {
            if (nameField.getText().length() > 0) {
                AccountManager.setDisplayName(((Account) mailAccount).getId(), nameModeChoice.getSelectedIndex(), nameField.getText());
            } else {
                AccountManager.setDisplayName(((Account) mailAccount).getId(), 1, nameField.getText());
            }
            this.controller.handleResult(mailAccount);
            return;
        }
        if (command == nameBackCommand) {
            this.controller.handleResult(mailAccount);
            return;
        }
        if (command == this.closeCommand) {
            switch (this.currentAction) {
                case 0:
                    AppController.backend.sendRequest(AppController.buildSimpleRequest(null));
                    return;
                case 1:
                    this.controller.applyMessageFlags((String[]) null, false);
                    return;
                default:
                    this.controller.handleResult(mailAccount);
                    return;
            }
        }
        switch (this.currentAction) {
            case 0:
                if (command == this.forwardCommand) {
                    AppController.backend.sendRequest(AppController.buildRequest((short) 4098, null,
                            AppController.buildNestedRequest((short) 0, AppController.buildSimpleRequest(null)), false));
                    return;
                }
                if (command == this.moveCommand) {
                    AppController.backend.sendRequest(AppController.buildRequest((short) 4100, null,
                            AppController.buildNestedRequest((short) 0, AppController.buildSimpleRequest(null)), false));
                    return;
                }
                if (command == this.toggleRecipientsCommand) {
                    if (this.viewMode == 2) {
                        this.viewMode = 1;
                    } else {
                        this.viewMode = 2;
                    }
                    this.bodyBuilt = false;
                    AppController.backend.sendRequest(AppController.buildNestedRequest((short) 0, AppController.buildSimpleRequest(null)));
                    return;
                }
                if (command == this.deleteCommand) {
                    AppController.backend.sendRequest(AppController.buildRequest((short) 4099, null,
                            AppController.buildNestedRequest((short) 0, AppController.buildSimpleRequest(null)), false));
                    return;
                }
                if (command == this.replyCommand) {
                    if (AccountManager.getIntSetting((short) 2) == 1) {
                        this.controller.replyToSender(true, true);
                        return;
                    }
                    this.optionBackCommand = new Command(Localizer.getString(180), Command.SCREEN, 1);
                    String sendLaterLabel = Localizer.getString(49);
                    String[] sendLaterOptions = new String[]{Localizer.getString(45)};
                    boolean isSendLater = AccountManager.getIntSetting((short) 2) == 1;
                    String cancelLabel = Localizer.getString(191);
                    Object[] sendLaterForm = createSelectForm(sendLaterLabel, sendLaterOptions, isSendLater, cancelLabel, this.optionBackCommand, this, 1114673, true);
                    MenuScreen optionsScreen = (MenuScreen) sendLaterForm[0];
                    this.optionChoice = (FormItem) sendLaterForm[1];
                    this.optionConfirmCommand = (Command) sendLaterForm[2];
                    this.controller.pushScreen(optionsScreen);
                    return;
                }
                if (command == this.listCommand) {
                    this.controller.loadCurrentMessage();
                    return;
                }
                if (command == this.nextCommand) {
                    this.anchorItem = this.nextItem;
                    AppController.backend.sendRequest(AppController.buildNestedRequest((short) 1, AppController.buildSimpleRequest(null)));
                    return;
                }
                if (command == this.previousCommand) {
                    this.anchorItem = this.previousItem;
                    AppController.backend.sendRequest(AppController.buildNestedRequest((short) -1, AppController.buildSimpleRequest(null)));
                    return;
                }
                if (command == this.optionConfirmCommand) {
                    AccountManager.setIntSetting((short) 2, this.optionChoice.getSelectedIndex() >= 0 ? 1 : 0);
                    AccountManager.flushConfig();
                    this.controller.replyToSender(true, true);
                    return;
                }
                if (command == this.optionBackCommand) {
                    AccountManager.setIntSetting((short) 2, this.optionChoice.getSelectedIndex() >= 0 ? 1 : 0);
                    AccountManager.flushConfig();
                    this.controller.handleResult(mailAccount);
                    return;
                }
                break;
            case 1:
            case 3:
                if (command != this.actionCommand && command != MenuScreen.selectCommand) {
                    if (command == MenuScreen.saveCommand) {
                        if (this.currentAction == 1) {
                            this.controller.applyMessageFlags((String[]) null, false);
                            return;
                        }
                        if (this.currentAction == 3) {
                            AppController.backend.sendRequest(AppController.buildSimpleRequest(null));
                            return;
                        }
                    }
                    break;
                }
                if (this.currentAction == 1) {
                    String mailPath = item.getValue() != null ? item.getValue() : "";
                    this.controller.applyMessageFlags(new String[]{mailPath}, false);
                    return;
                }
                if (this.currentAction == 3) {
                    FolderList menuItemList = ((Account) mailAccount).getFolders();
                    int diff = menuItemList.indexOfKey(screen.getFocusItem().getValue()) - menuItemList.getSelectedIndex();
                    menuItemList.moveSelection(diff);
                    String folderPath = menuItemList.getLocalizedKeys()[(short) menuItemList.getSelectedIndex()];
                    AppController.backend.sendRequest(AppController.buildSimpleRequest(Localizer.getFormattedString(209, new String[]{folderPath})));
                    return;
                }
                break;
            case 2: {
                boolean oldStatusOff = this.statusChoice.getSelectedIndex() == 0;
                if (command == this.statusConfirmCommand) {
                    this.controller.showBusyStatus(oldStatusOff);
                    return;
                }
                if (command == MenuScreen.saveCommand) {
                    AppController.backend.sendRequest(AppController.buildSimpleRequest(null));
                }
                break;
            }
            case 5: {
                boolean sendLaterStatus = this.optionChoice.getSelectedIndex() >= 0;
                AccountManager.setIntSetting((short) 9, sendLaterStatus ? 1 : 0);
                AccountManager.flushConfig();
                if (command == this.optionConfirmCommand) {
                    Boolean[] params = (Boolean[]) screen.getData();
                    this.controller.mailView.applyRefresh(params[0].booleanValue(), params[1].booleanValue());
                    return;
                }
                if (command == this.optionBackCommand) {
                    this.controller.handleResult(mailAccount);
                    return;
                }
                break;
            }
            default:
                break;
        }
    }

    public final Command[] getItemCommands(Item item) {
        Vector ar = new Vector();
        if (this.currentAction == 0) {
            if (item == this.previousItem) {
                ar.addElement(this.previousCommand);
            } else if (item == this.nextItem) {
                ar.addElement(this.nextCommand);
            }
        } else if (this.currentAction == 1 || this.currentAction == 3) {
            ar.addElement(this.actionCommand);
        }
        if (ar.size() == 0) {
            return new Command[0];
        }
        Command[] cmds = new Command[ar.size()];
        ar.copyInto(cmds);
        return cmds;
    }

    public final void onItemClick(Item item) {
        if (item == this.flagSelector) {
            short selectedIndex;
            if ((selectedIndex = this.flagSelector.getSelection()) < ((Account) mailAccount).getFlagList().getKeys().length) {
                FolderList list = ((Account) mailAccount).getFlagList();
                int diff = selectedIndex - list.getSelectedIndex();
                list.moveSelection(diff);
            }
            showEntry(mailAccount);
        }
    }
}
