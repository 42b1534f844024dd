/*
 * Runs the account start screen as three list views: the configured accounts (state 0), the
 * providers that can be set up (state 1), and a further list loaded from
 * AccountManager.getEnabledAccounts (state 2), which is reached from the entry at the end of state
 * 1. setState loads the rows for a state, clears the previous screen, and builds a new MenuScreen
 * whose item keys hold a row index or a provider id. It then creates that state's commands and
 * calls show. getItemCommands picks the commands each focused item offers, and onCommand acts on
 * them by switching state, asking for confirmation or handing off to MainController. Because
 * onCommand unregisters the listener, the next show that finds a screen registers it again and
 * rebuilds it, so account changes are redrawn.
 */
package emailapp.compose;

import emailapp.account.AccountManager;
import emailapp.core.AccountListener;
import emailapp.core.AppController;
import emailapp.lang.Localizer;
import emailapp.mailbox.MainController;
import emailapp.ui.FormItem;
import emailapp.ui.Item;
import emailapp.ui.MenuScreen;
import emailapp.ui.ScreenHelper;
import emailapp.ui.ScreenListener;
import emailapp.util.StringUtil;

import java.util.Vector;

import javax.microedition.lcdui.Command;

public final class MailBrowser implements ScreenListener, AccountListener
{
    private Command cmdNew;
    private Command cmdEdit;
    private Command cmdDelete;
    private Command cmdRename;
    /**
     * cmdYes and cmdNo are created only when a delete dialog is built, so they stay null until the
     * first delete.
     */
    private Command cmdYes;
    private Command cmdNo;
    private Command cmdAbout;
    private Command cmdOpen;
    private Command cmdInfo;
    private Command cmdSettings;
    private Command cmdDetail;
    private MainController mailController;
    /**
     * Screen of the current state; show treats null as nothing to display.
     */
    private MenuScreen activeScreen;
    /**
     * Index into messageRows of the focused account row, taken from item keys in state 0; -1 when
     * no row is focused.
     */
    private int selectedRow;
    /**
     * Number parsed from the field-8 key of a row in states 1 and 2; AccountManager receives it as
     * an id, never as a row index.
     */
    private int selectedId;
    private MenuScreen subScreen;
    /**
     * Holds only the too-many-accounts notice; any command from it just redisplays the list.
     */
    private MenuScreen confirmDialog;
    /**
     * True from the moment the delete dialog is pushed until its Yes or No is handled; a Yes or No
     * arriving while it is false does nothing.
     */
    private boolean confirmPending;
    /**
     * Last item of the account list, compared by identity so that focusing it offers no
     * per-account commands.
     */
    private FormItem footerItem;
    /**
     * Entry at the end of the provider list that leads to state 2; it is the only item that offers
     * cmdDetail.
     */
    private FormItem sectionItem;
    /**
     * 0 is the account list, 1 the provider list, 2 the detail list; -1 only during construction,
     * before the first setState.
     */
    private short state;
    /**
     * One record per account from getAccountRecord; field 4 is the display name, 3 a kind, and 11
     * a count shown in brackets.
     */
    private String[][] messageRows;
    /**
     * Records from copyAccounts; field 8 supplies both the item key and the name lookup, and field
     * 2 the kind used for colour.
     */
    private String[][] folderRows;
    /**
     * Records from getEnabledAccounts; state 1 shows folderRows.length minus this length, and the
     * remaining rows are left to state 2.
     */
    private String[][] detailRows;
    /**
     * Static, so screen building and row loading are serialised across every MailBrowser instance;
     * setState takes it again while holding it, which Java monitors allow.
     */
    private static Object LOCK = new Object();
    /**
     * Cleared by the first constructor, so only the first instance may open straight into the
     * provider list.
     */
    private static boolean firstRun = true;
    private MenuScreen detailScreen;
    /**
     * Set by markDirty and onEvent; show rebuilds the current screen once and clears it.
     */
    private boolean dirty;
    private MenuScreen listScreen;

    public MailBrowser(final Object[] args, final MainController ctrl)
    {
        this.selectedRow = -1;
        this.confirmPending = false;
        this.mailController = ctrl;
        this.dirty = false;
        // Same theme and provider reset that show repeats on every display, so a provider theme
        // set in states 1 and 2 does not carry over.
        MenuScreen.setTheme((short)0);
        AccountManager.selectProvider(-1, true);
        this.state = -1;
        // Provider and detail rows are loaded here because the provider screen needs both arrays,
        // while setState loads only its own state's array and only when that array is null.
        this.loadRows(1);
        this.loadRows(2);
        MenuScreen.clearArrowPressed(false);
        // On the very first start without any account, go straight to the provider list
        if (MailBrowser.firstRun && AccountManager.getAccountCount() <= 0)
        {
            this.setState((short)1);
        }
        else
        {
            this.setState((short)0);
        }
        MailBrowser.firstRun = false;
    }
    
    /**
     * Displays the current screen and rebuilds it first when dirty. dirty is cleared before
     * setState, whose own call back into show then finds it false and only displays, so the
     * recursion stops after one level.
     */
    public final void show() {
        MenuScreen.setTheme((short)0);
        AccountManager.selectProvider(-1, true);
        final boolean hasScreen = this.activeScreen != null && !this.mailController.hasPendingPush;
        // After onCommand has removed the listener, the next show that has a screen registers
        // again and forces a rebuild, so data changed while away is redrawn.
        if (hasScreen && !AccountManager.hasListener(this)) {
            AccountManager.addListener(this);
            this.dirty = true;
        }
        if (this.dirty) {
            this.dirty = false;
            // Puts the remembered row back as AccountManager's selection so the rebuilt list
            // focuses it; for example, selectedRow 2 with selection 0 makes row 2 the focused
            // item.
            if (this.activeScreen == this.listScreen && this.selectedRow > -1 && AccountManager.getSelectedIndex() != this.selectedRow) {
                AccountManager.setSelectedIndex(this.selectedRow);
            }
            ScreenHelper.flushScreen();
            this.setState(this.state);
        }
        else if (hasScreen) {
            AppController.backend.showScreen(this.activeScreen);
        }
    }
    
    public final void markDirty() {
        this.dirty = true;
    }
    
    /**
     * Rebuilds the screen for the given state, makes it active and shows it. Account rows are
     * reloaded on every call, provider and detail rows only when not yet loaded.
     */
    private void setState(final short state) {
        synchronized (MailBrowser.LOCK) {
            this.state = state;
            if (this.state == 0) {
                this.loadRows(0);
            }
            else if (this.state == 1 && this.folderRows == null) {
                this.loadRows(1);
            }
            else if (this.state == 2 && this.detailRows == null) {
                this.loadRows(2);
            }
            // The outgoing screen's commands and items are cleared before the new screen is built,
            // and activeScreen stays null until the switch below assigns it.
            if (this.activeScreen != null) {
                ScreenHelper.flushScreen();
                this.activeScreen.resetCommands(false);
                this.activeScreen.clearItems();
            }
            this.activeScreen = null;
            System.gc();
            synchronized (MailBrowser.LOCK) {
                // The new MenuScreen is discarded at once, so it is built only for what its
                // constructor does while selectCommand is still null.
                if (MenuScreen.selectCommand == null) {
                    new MenuScreen(this);
                }
                FormItem item = null;
                switch (this.state) {
                    case 0: {
                        // An earlier list screen is cleared too, because it can still hold items
                        // from a visit made before another state became active.
                        if (this.listScreen != null) {
                            this.listScreen.resetCommands(false);
                            this.listScreen.clearItems();
                            this.listScreen = null;
                        }
                        this.listScreen = new MenuScreen(this);
                        this.listScreen.reset();
                        this.listScreen.setCentered(false);
                        this.listScreen.setImageIndex(1115392);
                        this.listScreen.addItem(FormItem.createImage(this.listScreen, 1119232, "", false));
                        if (this.messageRows != null) {
                            // An empty account list shows a localized notice in place of rows.
                            if (this.messageRows.length <= 0) {
                                this.listScreen.addItem(FormItem.create(this.listScreen, Localizer.getString(129), false, false, MenuScreen.colorExtra3, StringUtil.defaultFont()));
                            }
                            else {
                                // Focus goes to the row whose index equals AccountManager's
                                // selected index; if no row matches, focus is left as the screen
                                // sets it.
                                final int selectedIndex = AccountManager.getSelectedIndex();
                                for (int i = 0; i < this.messageRows.length; ++i) {
                                    // Fields 3 and 11 must be numeric; otherwise
                                    // NumberFormatException escapes and the screen is not
                                    // finished.
                                    final int kind = Integer.parseInt(this.messageRows[i][3]);
                                    final int count = Integer.parseInt(this.messageRows[i][11]);
                                    final String s = this.messageRows[i][4];
                                    String[] texts;
                                    int[] colors;
                                    int[] format;
                                    // Rows with a positive count show it in brackets after the name
                                    if (count > 0) {
                                        final String countText = "(" + count + ")";
                                        texts = new String[] { s, countText };
                                        colors = new int[] { StringUtil.colorFor(1050112, kind), AccountManager.getIconIndex(kind) };
                                        // Example: an account named Work with count 3 gives the
                                        // texts Work and (3), the second coloured with the kind's
                                        // icon index.
                                        format = new int[] { 2, 1, 2, 0 };
                                    }
                                    else {
                                        texts = new String[] { s };
                                        colors = new int[] { StringUtil.colorFor(1050112, kind) };
                                        format = new int[] { 2, 0 };
                                    }
                                    final FormItem row = FormItem.create(this.listScreen, texts, colors, format, false, false, (short)4, MenuScreen.colorExtra3);
                                    final FormItem formItem = row;
                                    formItem.setLayout(6);
                                    // In the account list the key is the row index, so
                                    // onCommand and getItemCommands can turn it back into a
                                    // messageRows index.
                                    formItem.setKey(Integer.toString(i));
                                    this.listScreen.addItem(formItem);
                                    if (selectedIndex == i) {
                                        item = formItem;
                                    }
                                }
                                if (item != null) {
                                    this.listScreen.setFocusedItem(item);
                                }
                            }
                        }
                        this.footerItem = FormItem.create(this.listScreen, new String[] { Localizer.getString(145) }, new int[] { 1117440 }, new int[] { 2, 0 }, false, false, (short)4, MenuScreen.colorExtra3);
                        this.listScreen.addItem(this.footerItem);
                        // Runs after the screen exists, because the commands are created on that
                        // screen.
                        this.buildCommands();
                        break;
                    }
                    case 1: {
                        if (this.subScreen != null) {
                            this.subScreen.resetCommands(false);
                            this.subScreen.clearItems();
                            this.subScreen = null;
                        }
                        this.subScreen = new MenuScreen(this);
                        this.subScreen.reset();
                        this.subScreen.setCentered(false);
                        this.subScreen.setImageIndex(1115392);
                        this.subScreen.addItem(FormItem.createImage(this.subScreen, 1119232, "", false));
                        if (this.folderRows != null) {
                            // Example: 12 provider rows and 4 detail rows show rows 0 to 7 here;
                            // if detailRows were longer than folderRows the count would go
                            // negative and no rows would appear.
                            int length = this.folderRows.length;
                            if (length > 0) {
                                this.subScreen.refreshItem(FormItem.createText(this.subScreen, Localizer.getString(135), false, true, MenuScreen.colorExtra3, false, 0, false), true);
                            }
                            // The trailing rows are listed on the separate detail screen
                            if (this.detailRows != null) {
                                length -= this.detailRows.length;
                            }
                            for (int j = 0; j < length; ++j) {
                                final int kind = Integer.parseInt(this.folderRows[j][2]);
                                // The name comes from field 8, the same text that becomes the key.
                                final String providerName = AccountManager.providerNameFor(this.folderRows[j][8]);
                                final FormItem row = FormItem.create(this.subScreen, new String[] { providerName }, new int[] { StringUtil.colorFor(1050112, kind) }, new int[] { 2, 0 }, false, false, (short)4, MenuScreen.colorExtra3);
                                final FormItem rowItem = row;
                                // In the provider and detail lists the key is field 8, not the row
                                // index, so the number parsed from it in onCommand ends up in
                                // selectedId, not selectedRow.
                                rowItem.setKey(this.folderRows[j][8]);
                                this.subScreen.addItem(rowItem);
                            }
                        }
                        // The entry that leads to the detail screen is shown only when there are
                        // detail rows; getItemCommands tells it apart from the other rows by identity.
                        if (this.detailRows != null && this.detailRows.length > 0) {
                            this.sectionItem = FormItem.create(this.subScreen, new String[] { Localizer.getString(172) }, new int[] { 1119488 }, new int[] { 2, 0 }, false, false, (short)4, MenuScreen.colorExtra3);
                            this.subScreen.addItem(this.sectionItem);
                        }
                        this.buildCommands();
                        break;
                    }
                    case 2: {
                        if (this.detailScreen != null) {
                            this.detailScreen.resetCommands(false);
                            this.detailScreen.clearItems();
                            this.detailScreen = null;
                        }
                        this.detailScreen = new MenuScreen(this);
                        this.detailScreen.reset();
                        this.detailScreen.setCentered(false);
                        this.detailScreen.setImageIndex(1115392);
                        this.detailScreen.addItem(FormItem.createImage(this.detailScreen, 1115136, "", false));
                        if (this.detailRows != null) {
                            if (this.detailRows.length > 0) {
                                this.detailScreen.refreshItem(FormItem.createText(this.detailScreen, Localizer.getString(111), false, true, MenuScreen.colorExtra3, false, 0, false), true);
                            }
                            for (int k = 0; k < this.detailRows.length; ++k) {
                                Integer.parseInt(this.detailRows[k][2]);
                                // Each detail row shows field 0 as its text and keeps field 8 as
                                // its key, as the provider rows do.
                                final FormItem row = FormItem.create(this.detailScreen, MenuScreen.colorExtra3, this.detailRows[k][0]);
                                final FormItem rowItem = row;
                                rowItem.setKey(this.detailRows[k][8]);
                                this.detailScreen.addItem(rowItem);
                            }
                        }
                        this.buildCommands();
                        break;
                    }
                }
            }
            // activeScreen is assigned only after building succeeds, so an exception while
            // building leaves it null.
            switch (this.state) {
                case 0: {
                    this.activeScreen = this.listScreen;
                    break;
                }
                case 1: {
                    this.activeScreen = this.subScreen;
                    break;
                }
                case 2: {
                    this.activeScreen = this.detailScreen;
                    break;
                }
            }
        }
        // show runs outside the lock and may display the screen or, if dirty was set meanwhile,
        // rebuild it once more.
        this.show();
    }
    
    /**
     * Fills the array for 0 (accounts), 1 (providers) or 2 (detail). For 0 the array is sized by
     * the account count and filled record by record; for 1 and 2 the array sized in the first
     * switch is replaced by whatever AccountManager returns, so setState sees the returned length,
     * not the computed count.
     */
    private void loadRows(final int n) {
        synchronized (MailBrowser.LOCK) {
            int accountCount = -1;
            String[][] messageRows = null;
            switch (n) {
                case 0: {
                    accountCount = AccountManager.getAccountCount();
                    this.messageRows = new String[accountCount][];
                    messageRows = this.messageRows;
                    break;
                }
                case 1: {
                    accountCount = AccountManager.getProviderCount();
                    messageRows = (this.folderRows = new String[accountCount][]);
                    break;
                }
                case 2: {
                    // Example: 12 providers give 12 - 9 + 1 = 4, and 8 or fewer give 0 after the
                    // clamp.
                    accountCount = AccountManager.getProviderCount() - 9 + 1;
                    if (accountCount < 0) {
                        accountCount = 0;
                    }
                    this.detailRows = new String[accountCount][];
                    messageRows = this.detailRows;
                    break;
                }
            }
            if (accountCount < 0) {
                accountCount = 0;
            }
            switch (n) {
                case 0: {
                    for (int i = 0; i < accountCount; ++i) {
                        messageRows[i] = AccountManager.getAccountRecord(i);
                    }
                    break;
                }
                case 1: {
                    this.folderRows = AccountManager.copyAccounts();
                    break;
                }
                case 2: {
                    this.detailRows = AccountManager.getEnabledAccounts();
                    break;
                }
            }
        }
    }
    
    /**
     * Releases the screen for the given state before control passes to MainController; the next
     * setState for that state builds it again.
     */
    private void disposeList(final int n) {
        synchronized (MailBrowser.LOCK) {
            switch (n) {
                case 0: {
                    if (this.listScreen != null) {
                        this.listScreen.resetCommands(false);
                        this.listScreen.clearItems();
                    }
                    this.listScreen = null;
                    break;
                }
                case 1: {
                    if (this.subScreen != null) {
                        this.subScreen.resetCommands(false);
                        this.subScreen.clearItems();
                    }
                    this.subScreen = null;
                    break;
                }
                case 2: {
                    if (this.detailScreen != null) {
                        this.detailScreen.resetCommands(false);
                        this.detailScreen.clearItems();
                    }
                    this.detailScreen = null;
                    break;
                }
            }
        }
    }
    
    public final void onEvent(final String s) {
        // Any event only marks the screen stale; nothing is rebuilt until show runs.
        this.markDirty();
    }
    
    /**
     * Creates the commands for the current state on the screen just built; the fields are replaced
     * each time, so identity checks in onCommand always match the current screen.
     */
    private void buildCommands() {
        switch (this.state) {
            case 0: {
                // cmdOpen and cmdNew share the short label 194 and differ only in their long
                // labels.
                this.cmdOpen = this.listScreen.newItemCommandWithLong(Localizer.getString(194), Localizer.getString(168));
                this.cmdNew = this.listScreen.newItemCommandWithLong(Localizer.getString(194), Localizer.getString(145));
                this.cmdEdit = this.listScreen.newItemCommand(Localizer.getString(144));
                this.cmdDelete = this.listScreen.newItemCommand(Localizer.getString(147));
                this.cmdRename = this.listScreen.newItemCommand(Localizer.getString(146));
                this.cmdAbout = this.listScreen.newItemCommand(Localizer.getString(256));
                this.cmdInfo = this.listScreen.newItemCommand(Localizer.getString(143));
                this.cmdSettings = this.listScreen.newItemCommand(Localizer.getString(148));
                // Back from the account list leaves the application.
                this.listScreen.setBackCommand(MenuScreen.exitCommand);
                break;
            }
            case 1: {
                this.cmdOpen = this.subScreen.newItemCommand(Localizer.getString(194));
                // With no accounts the provider list is the first screen, so back exits instead of
                // returning to an empty account list.
                if (AccountManager.getAccountCount() > 0) {
                    this.subScreen.setBackCommand(MenuScreen.closeCommand);
                }
                else {
                    this.subScreen.setBackCommand(MenuScreen.exitCommand);
                }
                // cmdDetail has the same label as cmdOpen; getItemCommands offers only one of them
                // per item, and onCommand tells them apart by identity.
                this.cmdDetail = this.subScreen.newItemCommand(Localizer.getString(194));
                break;
            }
            case 2: {
                this.cmdOpen = this.detailScreen.newItemCommand(Localizer.getString(194));
                this.detailScreen.setBackCommand(MenuScreen.closeCommand);
                break;
            }
        }
    }
    
    /**
     * Reads whether account n is locked and removes it, then reads its fields from messageRows
     * (after the removal, index n names the next account). The array is not reloaded here,
     * so it still holds the removed account's row. A blank field 10 leads to a plain refresh;
     * otherwise fields 5 and 17 are joined and the request is forwarded. The value -1 always means
     * a plain refresh.
     */
    private void openItem(final int n) {
        if (n != -1) {
            // The lock flag must be read first, because after removal index n refers to another
            // account.
            final boolean locked = AccountManager.isAccountLocked(n);
            AccountManager.removeAccount(n);
            if (StringUtil.isBlank(this.messageRows[this.selectedRow][10])) {
                AppController.backend.sendRequest(AppController.buildRefreshRequest());
            }
            else {
                String s = this.messageRows[this.selectedRow][5];
                final String suffix = this.messageRows[this.selectedRow][17];
                // Example: field 5 "ab" and field 17 "cd" give "abcd"; a null or empty field 17
                // leaves field 5 unchanged.
                if (suffix != null && suffix.length() > 0) {
                    s = s + suffix;
                }
                // Field 0 must parse as an int; fields 10, 2, 8, 13 and 28 are passed through
                // unchanged.
                this.mailController.forwardRequest(this.messageRows[this.selectedRow][10], this.messageRows[this.selectedRow][2], this.messageRows[this.selectedRow][8], Integer.parseInt(this.messageRows[this.selectedRow][0]), locked, s, this.messageRows[this.selectedRow][13], this.messageRows[this.selectedRow][28]);
            }
        }
        else {
            AppController.backend.sendRequest(AppController.buildRefreshRequest());
        }
    }
    
    /**
     * Receives a provider id from states 1 and 2. When AccountManager reports the feature enabled
     * for that id, MainController is asked for a confirmation first; otherwise compose opens
     * directly with the id.
     */
    private void selectItem(final int n) {
        if (AccountManager.isFeatureEnabled(n, false)) {
            this.mailController.requestConfirmation(n, false);
        }
        else {
            this.mailController.openCompose(n, null);
        }
    }
    
    public final Command[] getItemCommands(final Item item) {
        final Vector vector = new Vector();
        switch (this.state) {
            case 0: {
                int index = -1;
                String s = null;
                if (item != null) {
                    s = item.getKey();
                }
                // A null, blank or non-numeric key leaves index at -1, so focusing an item without
                // a numeric key sets selectedRow to -1.
                if (!StringUtil.isBlank(s)) {
                    try {
                        index = Integer.parseInt(s);
                    }
                    catch (NumberFormatException ex) {}
                }
                // Recording the row here lets the delete dialog and openItem use it later, when
                // commands arrive from a dialog whose items carry no account key.
                this.selectedRow = index;
                // Open, Delete and Rename need an account row, so they are left out when the list
                // is empty or the footer is focused; New, Settings, Info and About are always
                // offered.
                if (this.messageRows.length > 0 && item != this.footerItem) {
                    vector.addElement(this.cmdOpen);
                }
                if (this.messageRows.length > 0 && item != this.footerItem) {
                    vector.addElement(this.cmdDelete);
                    vector.addElement(this.cmdRename);
                }
                vector.addElement(this.cmdNew);
                vector.addElement(this.cmdSettings);
                vector.addElement(this.cmdInfo);
                vector.addElement(this.cmdAbout);
                break;
            }
            case 1: {
                // The section entry offers only cmdDetail and must not fall through to cmdOpen.
                if (item == this.sectionItem) {
                    vector.addElement(this.cmdDetail);
                    break;
                }
            }
            // any other row on the provider list falls through to the open command
            case 2: {
                vector.addElement(this.cmdOpen);
                break;
            }
        }
        final Command[] commands = new Command[vector.size()];
        vector.copyInto(commands);
        return commands;
    }
    
    /**
     * Dispatches a command according to the current state. The listener is removed first, so the
     * next show that finds a screen registers it again and rebuilds, which redraws whatever this
     * command changed.
     */
    public final void onCommand(final Command command, final Item item, final MenuScreen menuScreen) {
        AccountManager.removeListener(this);
        int n = -1;
        String s = null;
        if (item != null) {
            s = item.getKey();
        }
        // The key is parsed by the same rule as in getItemCommands: a null, blank or non-numeric
        // key leaves n at -1.
        if (!StringUtil.isBlank(s)) {
            try {
                n = Integer.parseInt(s);
            }
            catch (NumberFormatException ex) {}
        }
        // No command is acted on until MainController has finished initialising.
        this.mailController.waitForInit();
        switch (this.state) {
            case 0: {
                if (n > -1) {
                    this.selectedRow = n;
                }
                // Only the too-many-accounts notice is kept in confirmDialog; the delete dialog
                // lives in a local below, so its Yes and No skip this check.
                if (menuScreen == this.confirmDialog) {
                    this.show();
                    break;
                }
                if (command == MenuScreen.exitCommand) {
                    // The focused row is saved as the selection before exiting, so it can be
                    // restored on the next start.
                    AccountManager.setSelectedIndex(this.selectedRow);
                    this.mailController.requestExit(true, false, false);
                    break;
                }
                if (command == this.cmdSettings) {
                    StringUtil.reset();
                    this.mailController.mailView.setLoading(true);
                    break;
                }
                if (command == this.cmdInfo) {
                    StringUtil.reset();
                    AppController.backend.sendRequest(AppController.buildWrapRequest((short)4115, AppController.buildRefreshRequest()));
                    break;
                }
                if (command == this.cmdAbout) {
                    StringUtil.reset();
                    this.mailController.saveState();
                    new SettingsForm(this.mailController, null, false, Localizer.getString(256)).showForm();
                    break;
                }
                if (command == this.cmdNew || command == this.cmdEdit) {
                    // At most 10 accounts can be set up
                    if (AccountManager.getAccountCount() >= 10) {
                        // Example: with 10 accounts already set up, message 77 is shown with 10
                        // filled in, and the provider list is not opened.
                        this.confirmDialog = MessageViewScreen.createPlainForm(1114674, Localizer.getFormattedString(77, new String[] { String.valueOf(10) }), this, null);
                        AppController.backend.showScreen(this.confirmDialog);
                        break;
                    }
                    StringUtil.reset();
                    this.setState((short)1);
                    break;
                }
                else {
                    if (command == this.cmdOpen) {
                        // The list screen is released before the controller takes over; returning
                        // later rebuilds it through show.
                        this.disposeList(this.state);
                        this.mailController.openAccount(this.selectedRow, null);
                        break;
                    }
                    if (command == this.cmdRename) {
                        this.disposeList(this.state);
                        // Rename stores the row as the selection and flushes the config before
                        // compose opens with -1.
                        AccountManager.setSelectedIndex(this.selectedRow);
                        AccountManager.flushConfig();
                        this.mailController.openCompose(-1, null);
                        break;
                    }
                    if (command == this.cmdDelete) {
                        StringUtil.reset();
                        // Set before the dialog is pushed, so the Yes or No that follows is
                        // accepted.
                        this.confirmPending = true;
                        // New Yes and No commands are made for each dialog, so a command from an
                        // older dialog no longer matches by identity; the question names the
                        // account from field 4.
                        final MenuScreen confirmDialog = MessageViewScreen.createCommandForm(Localizer.getFormattedString(47, new String[] { this.messageRows[this.selectedRow][4] }), this.cmdYes = new Command(Localizer.getString(Localizer.YES), Command.SCREEN, 1), this.cmdNo = new Command(Localizer.getString(Localizer.NO), Command.SCREEN, 1), this, 1114673, false, false, false);
                        confirmDialog.setMode((short)0);
                        this.mailController.pushScreen(confirmDialog);
                        break;
                    }
                    if (command == this.cmdYes) {
                        if (this.confirmPending) {
                            this.confirmPending = false;
                            // Yes removes the account through openItem, while No below calls
                            // openItem(-1), which only sends a refresh.
                            this.openItem(this.selectedRow);
                            break;
                        }
                        break;
                    }
                    else {
                        if (command == this.cmdNo && this.confirmPending) {
                            this.confirmPending = false;
                            this.openItem(-1);
                            break;
                        }
                        break;
                    }
                }
            }
            case 1: {
                if (n > -1) {
                    // In states 1 and 2 the key is a provider id, so it updates selectedId and
                    // leaves selectedRow alone.
                    this.selectedId = n;
                }
                if (command == MenuScreen.closeCommand) {
                    this.setState((short)0);
                    break;
                }
                if (command == this.cmdDetail) {
                    StringUtil.reset();
                    this.setState((short)2);
                    break;
                }
                if (command == MenuScreen.exitCommand) {
                    this.mailController.requestExit(true, false, false);
                    break;
                }
                if (command == this.cmdOpen) {
                    StringUtil.reset();
                    final int selectedId = this.selectedId;
                    // The account selection is cleared before a provider is chosen.
                    AccountManager.setSelectedIndex(-1);
                    // An enabled provider gets its own theme, looked up by turning the id back
                    // into text as setState did with field 8; any other provider gets the default
                    // theme.
                    if (AccountManager.isProviderEnabled(selectedId)) {
                        MenuScreen.setTheme((short)2);
                        MenuScreen.setTheme(AccountManager.providerNameFor(new StringBuffer().append("").append(selectedId).toString()));
                    }
                    else {
                        MenuScreen.setTheme((short)0);
                    }
                    // getProviderIndex turns the id back into the position AccountManager expects.
                    AccountManager.selectProvider(AccountManager.getProviderIndex(selectedId), false);
                    this.selectItem(selectedId);
                    break;
                }
                break;
            }
            case 2: {
                if (n > -1) {
                    this.selectedId = n;
                }
                if (command == MenuScreen.closeCommand) {
                    // Close returns to the provider list, not to the account list.
                    this.setState((short)1);
                    break;
                }
                if (command == this.cmdOpen) {
                    StringUtil.reset();
                    final int selectedId = this.selectedId;
                    // Unlike state 1, the provider theme is applied without checking
                    // isProviderEnabled.
                    MenuScreen.setTheme((short)2);
                    MenuScreen.setTheme(AccountManager.providerNameFor(new StringBuffer().append("").append(selectedId).toString()));
                    AccountManager.setSelectedIndex(-1);
                    AccountManager.selectProvider(AccountManager.getProviderIndex(selectedId), false);
                    this.selectItem(selectedId);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Item clicks do nothing; every action arrives through onCommand.
     */
    public final void onItemClick(final Item item) {
    }
}
