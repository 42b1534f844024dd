package emailapp.mailbox;

import emailapp.account.AccountManager;
import emailapp.account.Folder;
import emailapp.account.FolderList;
import emailapp.account.Mailbox;
import emailapp.account.PageInfo;
import emailapp.core.AccountListener;
import emailapp.core.AppController;
import emailapp.app.StartupLoader;
import emailapp.compose.ComposeScreen;
import emailapp.compose.MailBrowser;
import emailapp.compose.MessageComposer;
import emailapp.compose.MessageListScreen;
import emailapp.compose.MessageViewScreen;
import emailapp.lang.Localizer;
import emailapp.sync.Account;
import emailapp.net.NetClient;
import emailapp.net.NetConfig;
import emailapp.net.PushWorker;
import emailapp.platform.DefaultConnectionFactory;
import emailapp.protocol.StatusSource;
import emailapp.ui.FormItem;
import emailapp.ui.MenuScreen;
import emailapp.ui.ScreenAction;
import emailapp.ui.ScreenHelper;
import emailapp.ui.Item;
import emailapp.ui.ScreenListener;
import emailapp.util.StringUtil;

import javax.microedition.io.PushRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MainController extends AppController implements ScreenListener, Runnable, StatusSource {
    public ViewController mailView;
    /**
     * Controller state codes, as used by this class: 256 is the main screen, 257 opening an
     * account, 258 compose or setup, 259 to 262 and 272 the send modes, 264 the message view, 265
     * a pushed screen, 268 the message list, 270 the push setup dialog, 273 the confirmation
     * dialog, 274 a reconnect task, 277 the folder picker, and 278 a status screen.
     */
    private int state = 256;
    /**
     * The state to return to when leaving a pushed screen (265) or a status screen (278). -1 means
     * none has been recorded yet.
     */
    private int previousState = -1;
    private MenuScreen pendingScreen;
    private MenuScreen currentScreen;
    private String pendingText;
    private FormItem footer;
    private boolean paused;
    private Displayable savedDisplayable;
    private MenuScreen connectionErrorScreen;
    private PushWorker pushWorker = null;
    private Thread pushWorkerThread = null;
    public boolean hasPendingPush = false;
    public static MainController instance;
    private String pendingUrl;
    private MenuScreen urlConfirmScreen;
    private boolean overlayShown = false;
    private ComposeScreen sendTask;
    private MenuScreen popupScreen;
    private MessageViewScreen messageView;
    private MessageListScreen listScreen;
    private MenuScreen dialogScreen;
    private FormItem bannerOverlay;
    private AccountListener listener;
    private MessageComposer activeTask;
    private MailBrowser progressTask;
    private Command yesCommand;
    private Command noCommand;
    private int pendingAccountId;
    private boolean openAfterConfirm;
    private Command acceptCommand;
    private Command declineCommand;
    private MenuScreen confirmScreen;
    private boolean composerConfirm = false;
    private int savedState;
    private Command setupCommand;
    private String pushAccountKey;
    private boolean pushDialogShown;
    private static boolean firstStart = true;
    private final Object initLock = new Object();
    private boolean initialized = false;

    public MainController(Display display, MIDlet midlet, boolean z) {
        AppController.backend = this;
        this.display = display;
        instance = this;
        AppController.midlet = midlet;
        AccountManager.initResources();
        AccountManager.selectProvider(-1, true);
        Font font;
        MenuScreen.setFonts(font = StringUtil.defaultFont(), font, font, font, font, font, font, font, font);
    }

    public final void requestExit(boolean z, boolean z2, boolean skipPrompt) {
        if (!skipPrompt && AccountManager.getIntSetting((short) 9) != 1 && !AppController.isTimedOut()) {
            new MessageViewScreen(this).showOptions(mailView.getAccount(), true, z2);
            return;
        }
        mailView.applyRefresh(true, z2);
    }

    public final FormItem getBannerOverlay() {
        return bannerOverlay;
    }

    public final void setListener(AccountListener listener) {
        this.listener = listener;
        if (overlayShown && listener != null) {
            this.listener.onEvent("NEWMAIL_ADD_OVERLAY");
        }
    }

    private void setOverlayVisible(boolean overlayShown) {
        this.overlayShown = overlayShown;
        if (overlayShown) {
            MenuScreen.addOverlay(bannerOverlay);
            if (listener != null) {
                listener.onEvent("NEWMAIL_ADD_OVERLAY");
                return;
            }
        } else {
            MenuScreen.removeOverlay(bannerOverlay);
            if (listener != null) {
                listener.onEvent("NEWMAIL_REMOVE_OVERLAY");
            }
        }
    }

    public final int getState2() {
        return state;
    }

    public final int getPreviousState() {
        return previousState;
    }

    public final void restorePreviousState() {
        if (state == 265) {
            state = previousState;
        }
    }

    /**
     * Records the state to return to only when the current state is a real screen, never a 265 or
     * 278 overlay, so stacked overlays still lead back to the underlying screen. State becomes 265
     * even if the screen could not be shown yet, and sendRequest shows it later on resume.
     */
    public final boolean pushScreen(MenuScreen pendingScreen) {
        if (state != 265 && state != 278) {
            previousState = state;
        }
        this.pendingScreen = pendingScreen;
        boolean shown = tryShowPending();
        state = 265;
        return shown;
    }

    // Shows the pending screen unless a modal event (flag 0x4000) is in progress.
    private boolean tryShowPending() {
        // Bit 0x4000 in the saved event type marks an event during which screens must not be
        // switched. The screen stays pending until the event is resumed.
        boolean canShow = savedArgs == null || (((Short) savedArgs[0]).shortValue() & 0x4000) == 0;
        if (canShow) {
            // The send events 4097 to 4100 keep their saved arguments, because the resume path in
            // sendRequest needs them to restart the send. Any other event's arguments are dropped
            // once a screen is shown.
            if (savedArgs != null && ((Short) savedArgs[0]).shortValue() != 4097 && ((Short) savedArgs[0]).shortValue() != 4098
                    && ((Short) savedArgs[0]).shortValue() != 4099 && ((Short) savedArgs[0]).shortValue() != 4100) {
                savedArgs = null;
            }
            AppController.backend.show(pendingScreen);
            return true;
        }
        return false;
    }

    public final void showMessage(String text, int n, boolean busy) {
        showMessage(text, -1, busy, false);
    }

    /**
     * Uses the same previousState rule as pushScreen. The n argument is not used. Every overload
     * except this one passes false for newScreen, which lets the status screen reuse the message
     * list or message view layout.
     */
    public final void showMessage(String pendingText, int n, boolean busy, boolean newScreen) {
        if (state != 265 && state != 278) {
            previousState = state;
        }
        this.pendingText = pendingText;
        showStatusScreen(newScreen);
        footer.setBusy(busy);
        state = 278;
    }

    private void showStatusScreen(boolean newScreen) {
        boolean canShow = savedArgs == null || (((Short) savedArgs[0]).shortValue() & 0x4000) == 0;
        if (canShow) {
            // The list (or the message view) is reused when it is on screen, or under the status
            // screen, and still exists.
            if ((!newScreen && state == 268 || state == 278 && previousState == 268) && listScreen != null) {
                MessageListScreen list = listScreen;
                list.showFolder(list.currentEntry);
                list.form.setFullScreenMode(true);
                list.form.reset();
                list.form.allowScrollbar = false;
                if (list.messageList != null) {
                    list.messageList.setBusy(true);
                }
                list.form.addItem(FormItem.createImage(list.form, 1049344, null, true));
                if (list.pendingItem != null) {
                    list.form.removeItem(list.pendingItem);
                }
                list.pendingItem = FormItem.create(list.form, (short) 0, pendingText);
                list.form.addItem(list.pendingItem);
                list.showForm();
                currentScreen = list.form;
                footer = listScreen.pendingItem;
                return;
            }
            if ((!newScreen && state == 264 || state == 278 && previousState == 264) && messageView != null) {
                currentScreen = messageView.showTitleItem(pendingText, popupScreen);
                footer = messageView.getTitleItem();
                return;
            }
            Account account;
            boolean plainLayout;
            // A compact account always gets a header. Otherwise the plain layout is used, except
            // in simple layout mode, where it is used only while in state 258.
            if ((account = mailView.getAccount()) == null || !account.compactView) {
                if (ViewController.isOnline()) {
                    plainLayout = state == 258;
                } else {
                    plainLayout = true;
                }
            } else {
                plainLayout = false;
            }
            currentScreen = new MenuScreen(this);
            currentScreen.setFullScreenMode(true);
            currentScreen.reset();
            currentScreen.allowScrollbar = false;
            if (!plainLayout) {
                currentScreen.addHeader();
                currentScreen.addItem(FormItem.createImage(currentScreen, 1115136, "", false));
            }
            if (plainLayout) {
                currentScreen.addItem(FormItem.createImage(currentScreen, 1049344, "", true));
            }
            // Removes the old footer before a new one is created, so the status text never shows
            // twice on a screen that is being reused.
            if (footer != null) {
                currentScreen.removeItem(footer);
            }
            footer = FormItem.create(currentScreen, (short) 0, pendingText);
            currentScreen.addItem(footer);
            AppController.backend.show(currentScreen);
        }
    }

    public final void saveState() {
        previousState = state;
    }

    public final void storeState() {
        previousState = state;
    }

    /**
     * -1 means "current screen": the state itself, or previousState while a 265 or 278 overlay is
     * on top.
     */
    public final void navigate(short n) {
        if (n == -1) {
            if (state != 265 && state != 278) {
                n = (short) state;
            } else {
                n = (short) previousState;
            }
        }
        dispatchCommand(n, mailView.getAccount());
    }

    /**
     * Ignores its argument and always falls back to the main screen (257 opens the current
     * account).
     */
    public final void setFallbackState(int n) {
        previousState = 257;
    }

    public final void handleResult(Object o) {
        // Resumes the screen that was active before the current overlay. If none was recorded, the
        // current state is used.
        dispatchCommand(previousState == -1 ? state : previousState, (Account) o);
    }

    private void dispatchCommand(int n, Account account) {
        switch (n) {
            case 256:
                resetToMain();
                return;
            case 257:
                // A task that already exists is restarted instead of rebuilt, which keeps its
                // progress. Without one, openMessage runs with the credential check skipped.
                if (activeTask != null) {
                    state = 257;
                    activeTask.start();
                    break;
                }
                openMessage(true, true, true);
                return;
            case 258:
                retrySend();
                return;
            case 259:
            case 260:
            case 261:
            case 262:
            case 272:
                applyMessageFlags((String[]) null, false);
                return;
            case 264:
                if (popupScreen != null && messageView != null) {
                    state = 264;
                    // A stale message view is not shown again; the message list is reloaded
                    // instead.
                    if (messageView.isStale()) {
                        AppController.backend.sendRequest(AppController.buildSimpleRequest(""));
                        break;
                    }
                    AppController.backend.show(popupScreen);
                }
                return;
            case 268:
                // With folders already loaded, the list is reopened with the default title.
                // Without folders, the only option is a return to the main screen.
                if (account != null && account.getFolders() != null) {
                    AppController.backend.sendRequest(AppController.buildSimpleRequest(Localizer.getString(210)));
                    return;
                }
                resetToMain();
                return;
            case 273:
                if (confirmScreen != null) {
                    pushScreen(confirmScreen);
                }
                return;
            case 274:
                state = 274;
                int index;
                String[] fields;
                // Account fields by index: 0 type, 3 profile, 4 name, 5 user, 7 save-password flag
                // "1", 8, 9 address, 11 unread count, 14 bit flags, 17 domain, 18, 19 sync mode
                // ("all" for all folders), 20 extra recipient.
                int type = Integer.parseInt((fields = AccountManager.getAccountRecord(index = AccountManager.getSelectedIndex()))[0]);
                boolean allFolders = "all".equals(fields[19]);
                activeTask = new MessageComposer(Integer.parseInt(fields[0]), AccountManager.getServer(fields, ScreenHelper.getCurrent()),
                        fields[5], AccountManager.decryptPassword(fields), fields[8], fields[17], fields[7].equals("1"), true, false,
                        false, index, null, null, this, AccountManager.isProviderFlagged(type), allFolders);
                activeTask.start();
                break;
            default:
                break;
        }
    }

    public final void show(Displayable displayable) {
        display.setCurrent(displayable);
    }

    /**
     * Drops every screen, task and overlay listener and then runs the garbage collector, because
     * the main screen is rebuilt from scratch. The existing progress task is shown again if it is
     * still present.
     */
    private void resetToMain() {
        if (mailView != null) {
            mailView.hideLoading();
        }
        activeTask = null;
        messageView = null;
        if (popupScreen != null) {
            popupScreen.clearListener();
            popupScreen.clearItems();
        }
        popupScreen = null;
        listScreen = null;
        dialogScreen = null;
        pendingScreen = null;
        currentScreen = null;
        footer = null;
        pendingText = null;
        setListener((AccountListener) null);
        sendTask = null;
        connectionErrorScreen = null;
        if (AppController.isIdleDisabled()) {
            AppController.backend.enableIdle();
        }
        ScreenHelper.clear();
        System.gc();
        state = 256;
        // progressTask is reset to null when the account is verified or detached. In that case a
        // new MailBrowser is built, which presumably shows itself. Otherwise the existing one is
        // shown again.
        if (progressTask == null) {
            progressTask = new MailBrowser(null, this);
            return;
        }
        progressTask.show();
    }

    public final void showMessageActions(Object o) {
        boolean allFolders = false;
        if (AccountManager.getAccountString(AccountManager.getSelectedIndex(), 19).compareTo("all") == 0) {
            allFolders = true;
        }
        new MessageViewScreen(this).showChoice(o, allFolders);
    }

    /**
     * The yes and no commands are created again on each call. onCommand compares commands by
     * identity, so only the latest dialog's commands are recognised. Passing b resets the state to
     * 256, so pushScreen records the main screen as the place to return to.
     */
    private boolean showAccountDialog(Account account, String s, boolean b) {
        yesCommand = new Command(Localizer.getString(183), Command.SCREEN, 1);
        noCommand = new Command(Localizer.getString(185), Command.SCREEN, 1);
        dialogScreen = MessageViewScreen.createCommandForm(s, noCommand, yesCommand, this, 1049600, false, true, false);
        if (b) {
            state = 256;
        }
        dialogScreen.setUserData(account);
        return pushScreen(dialogScreen);
    }

    /**
     * Blocks until initialize has run. The check and the wait both happen under initLock, so a
     * notify cannot slip in between them. An interrupt returns without waiting further, and
     * mailView may then still be null.
     */
    public final void waitForInit() {
        synchronized (initLock) {
            if (!initialized) {
                try {
                    initLock.wait();
                } catch (InterruptedException e) {}
            }
        }
    }

    /**
     * Returns true when verification or a new open task was started, and false if there is no
     * account or one is already opening (state 257). collect only controls whether the garbage
     * collector runs afterwards.
     */
    private boolean openMessage(boolean collect, boolean b2, boolean skipCheck) {
        int index;
        String[] fields;
        if ((fields = AccountManager.getAccountRecord(index = AccountManager.getSelectedIndex())) == null) {
            return false;
        }
        int type = Integer.parseInt(fields[0]);
        boolean typeFlag = "1".equals(AccountManager.getAccountField(type, (short) 7));
        boolean verified = AccountManager.isAccountLocked(index);
        boolean savePassword = fields[7].equals("1");
        boolean noPassword = StringUtil.isEmpty(AccountManager.decryptPassword(fields));
        boolean settingsFlag = (AccountManager.parseIntOr(fields[14], 0) & 2) != 0;
        // Verification comes first when the password is saved and either the provider stores
        // passwords and one is present, or the provider does not and the account was verified
        // before. skipCheck bypasses this.
        if (!skipCheck && (savePassword && typeFlag && !noPassword || savePassword && !typeFlag && verified)) {
            // Bit 2 of field 14 diverts to the settings screen: field 1 is cleared, and the saved
            // event is queued to run again afterwards.
            if (settingsFlag) {
                AccountManager.setAccountField(index, 1, "", true);
                AppController.backend.sendRequest(AppController.buildPairRequest(savedArgs, AppController.buildLogoutRequest()));
                if (collect) {
                    System.gc();
                }
                return true;
            }
            mailView.showError(index, AccountManager.decryptPassword(fields), Localizer.getString(Localizer.VERIFYING), null);
            return true;
        }
        if (state != 257) {
            boolean allFolders = "all".equals(fields[19]);
            activeTask = new MessageComposer(type, AccountManager.getServer(fields, ScreenHelper.getCurrent()), fields[5],
                    AccountManager.decryptPassword(fields), fields[8], fields[17], fields[7].equals("1"), true, false, false, index,
                    null, null, this, AccountManager.isProviderFlagged(type), allFolders);
            state = 257;
            activeTask.start();
            if (collect) {
                System.gc();
            }
            return true;
        }
        if (collect) {
            System.gc();
        }
        return false;
    }

    public final void openCompose(int n, Object o) {
        // Releases screens for event 4113 before compose starts. That event also detaches the
        // progress task.
        releaseForEvent(state, 4113, true);
        state = 258;
        int index;
        String[] fields;
        // With an existing account, its stored settings are loaded. Otherwise a blank setup runs
        // for provider n, where -1 means no provider was chosen.
        if ((fields = AccountManager.getAccountRecord(index = AccountManager.getSelectedIndex())) != null) {
            int type = Integer.parseInt(fields[0]);
            boolean allFolders = "all".equals(fields[19]);
            AccountManager.selectProvider(Integer.parseInt(fields[3]), false);
            activeTask = new MessageComposer(Integer.parseInt(fields[0]), AccountManager.getServer(fields, ScreenHelper.getCurrent()),
                    fields[4], fields[5], AccountManager.decryptPassword(fields), fields[8], fields[17], fields[9],
                    fields[7].equals("1"), false, false, true, index, null, null, this, AccountManager.isProviderFlagged(type),
                    allFolders);
            activeTask.start();
            return;
        }
        mailView.commitFields(false);
        boolean typeFlag = false;
        boolean allFolders = "all".equals(AccountManager.getOffMarker());
        if (n > -1) {
            typeFlag = AccountManager.isProviderFlagged(n);
        }
        activeTask = new MessageComposer(n, AccountManager.getAccountField(n, (short) 1), "", "", "",
                AccountManager.getDomainByCode((short) n), true, false, false, true, -1, null, null, this, typeFlag, allFolders);
        activeTask.start();
    }

    private void retrySend() {
        if (activeTask != null) {
            state = 258;
            activeTask.start();
            return;
        }
        openCompose(-1, null);
    }

    public final void setListScreen(MessageListScreen listScreen) {
        this.listScreen = listScreen;
    }

    public final void applyMessageFlags(String[] array, boolean b) {
        if (sendTask != null) {
            short mode;
            // Maps send mode to state: 1 is 261, 2 is 262, 3 is 260, 4 to 7 are 272, and anything
            // else is 259. startSend uses the reverse mapping.
            if ((mode = sendTask.getAction()) == 1) {
                state = 261;
            } else if (mode == 2) {
                state = 262;
            } else if (mode == 3) {
                state = 260;
            } else if (mode != 4 && mode != 5 && mode != 6 && mode != 7) {
                state = 259;
            } else {
                state = 272;
            }
            // Once the flags are applied, the task's mode goes back to 0 before it is shown again.
            if (sendTask.insertAddresses(array, false)) {
                sendTask.setState((short) 0);
                sendTask.show();
            }
        }
    }

    public final void showMessageDetail(Object o, boolean b) {
        Mailbox mailbox;
        if ((mailbox = ((Account) o).getMailbox()) != null) {
            if (b) {
                // Refresh mode only updates the list already on screen, and only when it shows the
                // same mailbox and is in mode 0. Otherwise nothing happens.
                if (state == 268 && listScreen != null) {
                    MessageListScreen list = listScreen;
                    if (list.currentEntry.sender.equals(mailbox.sender) && list.mode == 0) {
                        list.openMessage(mailbox, mailbox.getCurrent().size(), mailbox.getCurrent().selectedIndex);
                        list.showForm();
                    }
                    return;
                }
            } else {
                state = 268;
                if (listScreen != null) {
                    listScreen.close();
                }
                listScreen = new MessageListScreen(o, this);
                int selectedIndex = mailbox.getCurrent().selectedIndex;
                listScreen.openMessage(mailbox, mailbox.getCurrent().size(), selectedIndex);
                listScreen.showForm();
            }
        }
    }

    public final synchronized boolean toggleFlag(Object o) {
        FolderList folders;
        if ((folders = ((Account) o).getFolders()) != null && folders.selectionMode) {
            folders.toggleSelection(((Account) o).getMailbox());
            return true;
        }
        Mailbox mailbox;
        if ((mailbox = ((Account) o).getMailbox()) != null && folders != null) {
            folders.select(mailbox);
            AppController.backend.sendRequest(AppController.buildSimpleRequest(null));
        }
        return false;
    }

    private void startSend(Object[] array, Object o, int newState) {
        // Only the send states are accepted. The type passed on is 1 for 261, 2 for 262, 3 for
        // 260, 4 for 272, and 0 for 259.
        if (newState >= 259 && newState <= 262 || newState == 272) {
            int type = 0;
            if (newState == 261) {
                type = 1;
            } else if (newState == 262) {
                type = 2;
            } else if (newState == 260) {
                type = 3;
            } else if (newState == 272) {
                type = 4;
            }
            Account account;
            Mailbox mailbox;
            if ((account = mailView.getAccount()) != null && (mailbox = account.getFolders().getSelected()) != null) {
                Folder folder = mailbox.getCurrent();
                if (folder != null) {
                    String id = folder.getId(folder.selectedIndex);
                    this.state = newState;
                    boolean typeFlag = false;
                    String typeText;
                    if (!StringUtil.isEmpty(typeText = AccountManager.getAccountString(AccountManager.getSelectedIndex(), 0))) {
                        typeFlag = !AccountManager.isProviderFlagged(Integer.parseInt(typeText));
                    }
                    // Slot 4 of the event is a "resumed" flag. When set, it is cleared and the
                    // existing send task is shown again instead of a new one being built. If no
                    // task exists yet, sendTask.show throws.
                    if (((Boolean) array[4]).booleanValue()) {
                        array[4] = new Boolean(false);
                    } else {
                        String forwardTitle = Localizer.getString(122);
                        String replyTitle = Localizer.getString(133);
                        // An earlier send task is cancelled and released before the new one is
                        // built, so two tasks never hold memory at once.
                        if (sendTask != null) {
                            sendTask.dispose();
                            sendTask = null;
                            System.gc();
                        }
                        // Only state 259 starts without a message id. Replies (261, 262) get the
                        // reply title, a forward (260) gets the forward title, and every other
                        // state gets an empty title.
                        sendTask = new ComposeScreen(array, mailbox, newState != 259 ? id : null, (short) type,
                                newState != 261 && newState != 262 ? newState == 260 ? forwardTitle : "" : replyTitle, o,
                                this, typeFlag);
                    }
                    sendTask.show();
                }
            }
        }
    }

    public final void handleUrl(Object o, String s) {
        processOpen(((Account) o).getFolders(), o, StringUtil.isEmpty(s) ? Localizer.getString(210) : s);
    }

    private void processOpen(FolderList folderList, Object o, String title) {
        if (folderList == null) {
            return;
        }
        Mailbox mailbox;
        if ((mailbox = folderList.getSelected()) == null) {
            return;
        }
        // A mailbox that is not loaded and has sort key -23 opens straight into the message view,
        // with no folder load.
        if (!mailbox.loaded && mailbox.sortKey == -23) {
            showMessageDetail(o, false);
            return;
        }
        Folder folder;
        if ((folder = mailbox.getCurrent()) == null) {
            return;
        }
        state = 268;
        // A mailbox that cannot be selected only updates the current list with the folder list.
        // With no list yet (the main screen cleared it), one is made for the mailbox.
        if (!mailbox.selectable) {
            if (listScreen == null) {
                listScreen = new MessageListScreen(o, this);
                listScreen.showFolder(mailbox);
            }
            listScreen.showOpenPrompt(folderList);
            listScreen.showForm();
            return;
        }
        releaseForEvent(state, 268, false);
        if (listScreen != null) {
            listScreen.close();
        }
        listScreen = new MessageListScreen(o, this);
        listScreen.showFolder(mailbox);
        if (!folder.isLoaded()) {
            // The first open of an unloaded folder requests its contents.
            if (folder.loadCount < 1) {
                folder.loadCount++;
                String s = "";
                String l = "";
                // Type 201 pages to older messages, starting after the last id of the next folder.
                // Type 202 pages to newer ones, starting before the first id of the previous
                // folder.
                boolean older = folder.getType() == 201;
                boolean newer = folder.getType() == 202;
                Folder neighbour = older ? folder.next : !newer && folder.prev == null ? folder.next : folder.prev;
                boolean paging = older || newer;
                if (paging && neighbour != null) {
                    folder.selectedName = s = older ? neighbour.getId(neighbour.size() - 1) : neighbour.getId(0);
                    folder.selectedKey = l = neighbour.getKey(s);
                    folder.viewingPrev = newer;
                    folder.setPage(0);
                }
                // A folder with no neighbour is attached to the mailbox, unless it is type 203.
                if (neighbour == null && folder.getType() != 203) {
                    mailbox.attach(folder);
                }
                // With no new messages and no paging, the account's unread count (field 11) is
                // reset to 0.
                if (folderList.getNewCount() == 0 && !paging) {
                    AccountManager.setAccountField(AccountManager.getSelectedIndex(), 11, "0", true);
                }
                if (folder.getType() != 202 && folder.getType() != 201) {
                    mailView.loadFolder(!folder.viewingPrev, 0, mailbox, mailbox.getPath(), folder.selectedName,
                            folder.selectedKey, title);
                    return;
                }
                mailView.loadFolder(paging ? older : true, 0, mailbox, mailbox.getPath(), s, l, title);
                return;
            }
        }
        if (listScreen == null) {
            listScreen = new MessageListScreen(o, this);
        }
        int selectedIndex = mailbox.getCurrent().selectedIndex;
        listScreen.openMessage(mailbox, mailbox.getCurrent().size(), selectedIndex);
        listScreen.showForm();
    }

    public final void sendMailMessage(String[] to, String subject, String body, String[] array2, String[] cc, String[] bcc,
            Object account, boolean resumed, int action, String[] array5, String[] array6, String[] array7,
            boolean notification) {
        Mailbox mailbox = ((Account) account).getMailbox();
        String sendSubject = Localizer.getString(1);
        // State 272 uses a different progress text than the other send states.
        if (state == 272) {
            sendSubject = Localizer.getString(4);
        }
        if (mailbox == null) {
            return;
        }
        Folder folder;
        if ((folder = mailbox.getCurrent()) != null) {
            if (!notification) {
                showMessage(sendSubject, -1, false);
            }
            String id;
            if (resumed) {
                id = folder.getId(folder.selectedIndex);
            } else {
                id = "";
            }
            mailView.addMessage(id, to, subject, body, cc, bcc, action, array5, array6, array7, notification);
        }
    }

    public final void forwardRequest(String s, String s1, String s2, int n, boolean b, String s3, String s4, String s5) {
        mailView.setupAccount(s, s1, s2, n, false, b, s3, s4, s5);
    }

    public final void showBusyStatus(boolean b) {
        showMessage(Localizer.getString(b ? 217 : 216), -1, false);
        mailView.setSyncMode(b);
    }

    // Returns a copy of the recipients with the account's field 20 appended.
    private static String[] appendExtraAddress(String[] recipients) {
        int length;
        // The copy is needed only when recipients is non-null. length 1 means the input was null,
        // since an empty array gives length 1 as well and copying it copies nothing.
        String[] result = new String[length = recipients == null ? 1 : recipients.length + 1];
        if (length > 1) {
            System.arraycopy(recipients, 0, result, 0, recipients.length);
        }
        result[result.length - 1] = AccountManager.getAccountString(AccountManager.getSelectedIndex(), 20).trim();
        return result;
    }

    public final void sendComposed(String[] to, String subject, String body, String[] ss1, String[] cc, String[] bcc,
            String outboxId, boolean confirm) {
        showMessage(Localizer.getString(Localizer.SENDING), -1, false);
        mailView.setSentFolder(outboxId);
        mailView.showAttachments(to, subject, body, cc, confirm ? appendExtraAddress(bcc) : bcc);
    }

    public final void sendForwarded(String[] to, String[] cc, String[] bcc, String subject, String body, String mailbox,
            String id, String[] ss3, String[] ss4, String outboxId, String s5, boolean confirm) {
        showMessage(Localizer.getString(Localizer.SENDING), -1, false);
        mailView.setSentFolder(outboxId);
        mailView.showMessageList(to, cc, confirm ? appendExtraAddress(bcc) : bcc, subject, body, mailbox, id, null, null);
    }

    public final void sendReplied(String[] to, String[] cc, String[] bcc, String subject, String body, String[] ss3,
            String mailbox, String id, String outboxId, String s5, boolean confirm) {
        showMessage(Localizer.getString(Localizer.SENDING), -1, false);
        mailView.setSentFolder(outboxId);
        mailView.showThread(to, cc, confirm ? appendExtraAddress(bcc) : bcc, subject, body, mailbox, id);
    }

    public final void sendRepliedAll(String[] to, String[] cc, String[] bcc, String subject, String body, String[] ss3,
            String mailbox, String id, String outboxId, String s5, boolean confirm) {
        showMessage(Localizer.getString(Localizer.SENDING), -1, false);
        mailView.setSentFolder(outboxId);
        mailView.showRecords(to, cc, confirm ? appendExtraAddress(bcc) : bcc, subject, body, mailbox, id);
    }

    public final void replyToSender(boolean delete, boolean busy) {
        Account account;
        Mailbox mailbox;
        Folder folder;
        if ((account = mailView.getAccount()) != null && (mailbox = account.getFolders().getSelected()) != null
                && (folder = mailbox.getCurrent()) != null) {
            int selectedIndex = folder.selectedIndex;
            String[] ids = folder.getSelectedIds();
            String[] uids;
            if (!delete && ids != null) {
                uids = folder.getSelectedUids();
            } else {
                // Either delete set or no multi-selection means the action applies to the focused
                // message only.
                ids = new String[]{folder.getId(selectedIndex)};
                uids = new String[]{folder.getUid(selectedIndex)};
            }
            // A move (delete not set) files the messages in the mailbox picked in the list's folder
            // selector; with none other picked there is nothing to do.
            String path = delete ? mailbox.getPath() : listScreen.getMoveTarget();
            if (!delete && path.equals(mailbox.getPath())) {
                return;
            }
            showMessage(Localizer.getString(211), -1, busy);
            mailView.showFolder(mailbox, ids, path, uids, folder, true);
            if (folder.anyMarked) {
                folder.anyMarked = false;
            }
            if (bannerOverlay != null) {
                setOverlayVisible(false);
            }
        }
    }

    public final void replyWithText(Object account, String id) {
        Mailbox mailbox;
        if ((mailbox = ((Account) account).getMailbox()) == null) {
            return;
        }
        Folder folder;
        if ((folder = mailbox.getCurrent()) != null) {
            String[] ids = folder.getSelectedIds();
            if (!StringUtil.isEmpty(id)) {
                ids = new String[]{id};
            } else if (ids == null) {
                String[] single = new String[1];
                // Reads the uids array directly, with no bounds check on selectedIndex.
                single[0] = folder.uids[folder.selectedIndex];
                ids = single;
            }
            if (ids != null && ids.length > 0) {
                // Chooses between singular and plural text based on how many ids were found.
                showMessage(Localizer.getString(ids.length > 1 ? 205 : 204), -1, false);
                ((Account) account).runAction(1, ids);
            }
        }
    }

    public final void loadCurrentMessage() {
        Account account;
        Mailbox mailbox;
        Folder folder;
        if ((account = mailView.getAccount()) != null && (mailbox = account.getFolders().getSelected()) != null
                && (folder = mailbox.getCurrent()) != null) {
            String id = folder.getId(folder.selectedIndex);
            // Message state 3 is reset to 2, and the folder is reloaded instead of the message
            // being fetched.
            if (folder.states[folder.indexOf(id)] == 3) {
                folder.states[folder.indexOf(id)] = 2;
                handleUrl(account, Localizer.getString(Localizer.LOADING));
                return;
            }
            fetchMessage(mailbox, id, false, true);
        }
    }

    private void fetchMessage(Mailbox mailbox, String id, boolean seen, boolean showStatus) {
        String text = Localizer.getString(seen ? Localizer.FETCHING : Localizer.LOADING);
        if (showStatus) {
            showMessage(text, -1, false);
        }
        mailView.showFolderInfo(mailbox, id, seen);
    }

    public final void saveAccount(int index, String name, String address, String user, String domain, String password,
            boolean savePassword, Object o, int type, boolean z1, boolean z2) {
        // Saves a new account or edits an existing one, and then either starts verification or
        // goes back to the screen state allows.
        boolean loginChanged = false;
        mailView.commitFields(false);
        if (index == -1) {
            index = AccountManager.getSelectedIndex();
        }
        String[] fields = AccountManager.getAccountRecord(index);
        boolean isNew = false;
        boolean verify = true;
        String oldUser = "";
        if (fields == null) {
            // A new account needs a blank record of 31 fields. Every field read later is filled in
            // below.
            fields = new String[31];
            isNew = true;
        } else {
            "1".equals(fields[18]);
        }
        String[] provider = AccountManager.getProviderRow(type);
        boolean storesPassword = "1".equals(provider[7]);
        // A duplicate (user, type, domain) triple stops the save before anything is written.
        if (AccountManager.isDuplicateAccount(user, type, index, domain)) {
            mailView.showNotice(Localizer.getString(78), false);
            return;
        }
        if (isNew) {
            int at;
            // Cuts the user at the "@" and keeps only the local part, except for type 27, which
            // keeps the full address as the user name.
            if ((at = user.indexOf("@")) != -1 && at < user.length() && type != 27) {
                user = user.substring(0, at);
            }
            String syncMode = AccountManager.getOffMarker();
            fields[4] = StringUtil.isEmpty(name) ? user : name;
            fields[7] = savePassword ? "1" : "0";
            fields[5] = user;
            fields[12] = "";
            fields[20] = "";
            fields[21] = "0";
            fields[22] = "0";
            fields[23] = "0";
            fields[24] = "0";
            fields[25] = provider[14];
            fields[26] = Localizer.getString(Localizer.codeTableUpperD);
            fields[19] = syncMode;
            if (StringUtil.isEmpty(address)) {
                fields[9] = buildAddress(user, domain, type);
            } else {
                fields[9] = address;
            }
            fields[27] = "";
            fields[28] = "";
            fields[1] = "";
            fields[8] = "";
            fields[3] = provider[2];
            fields[2] = provider[1];
            fields[0] = Integer.toString(type);
            fields[17] = domain == null ? "" : domain;
            fields[14] = String.valueOf(1);
            // The password is kept only if the user asked for it and the provider's field 7 is
            // "1". Non-short-circuit & has the same effect as && here.
            AccountManager.encryptPassword(fields, savePassword & storesPassword ? password : "");
            mailView.setPendingFields(fields, index);
        } else {
            if (domain == null) {
                domain = "";
            }
            // Compares user and domain as a single concatenation. "ab"+"c" and "a"+"bc" therefore
            // count as unchanged.
            loginChanged = !new StringBuffer().append(user).append(domain).toString()
                    .equals(new StringBuffer().append(fields[5]).append(fields[17]).toString());
            boolean passwordChanged = !password.equals(AccountManager.decryptPassword(fields));
            "all".equals(fields[19]);
            if (loginChanged) {
                oldUser = fields[5];
            }
            if (loginChanged) {
                AccountManager.setProviderOption(index, 0, true);
            }
            if (passwordChanged || !savePassword) {
                AccountManager.setProviderOption(index, 1, true);
            }
            // Change marker 2 is set only when neither the login (0) nor the password (1) changed.
            if (!AccountManager.getProviderOption(index, 0) && !AccountManager.getProviderOption(index, 1)) {
                AccountManager.setProviderOption(index, 2, true);
            }
            // Both name and address given means an explicit edit. That alone does not trigger
            // verification.
            if (name != null && address != null) {
                if (StringUtil.isEmpty(address)) {
                    address = buildAddress(user, domain, Integer.parseInt(fields[0]));
                }
                if (StringUtil.isEmpty(name)) {
                    name = address;
                }
                AccountManager.setAccountField(index, 4, name, false);
                AccountManager.setAccountField(index, 9, address, false);
                verify = false;
            } else if (AccountManager.hasDomainAt(index)) {
                name = user;
                AccountManager.setAccountField(index, 4, name, false);
                if (StringUtil.isEmpty(address) && type != 0 && type != 4) {
                    address = buildAddress(user, domain, type);
                    AccountManager.setAccountField(index, 9, address, false);
                }
            }
            AccountManager.setAccountField(index, 6, savePassword & storesPassword ? password : "", false);
            AccountManager.setAccountField(index, 7, savePassword ? "1" : "0", false);
            AccountManager.setAccountField(index, 5, user, false);
            AccountManager.setAccountField(index, 17, domain, false);
            if (passwordChanged || !savePassword) {
                AccountManager.setAccountField(index, 18, "0", false);
                // Storing the current time minus one millisecond in field 16 marks the credentials
                // as changed just before now.
                AccountManager.setAccountField(index, 16, String.valueOf(System.currentTimeMillis() - 1L), false);
            }
            if (loginChanged) {
                AccountManager.setAccountField(index, 18, "0", false);
            }
            // A changed login on a bare credential edit, or one with o set, resets the identity
            // fields and forces verification.
            if (loginChanged && (name == null && address == null || o != null)) {
                AccountManager.setAccountField(index, 5, user, false);
                AccountManager.setAccountField(index, 17, domain, false);
                AccountManager.setAccountField(index, 4, user, false);
                address = buildAddress(user, domain, type);
                AccountManager.setAccountField(index, 9, address, false);
                AccountManager.setAccountField(index, 20, "", false);
                AccountManager.setAccountField(index, 27, "", false);
                AccountManager.setAccountField(index, 28, "", false);
                AccountManager.setAccountField(index, 1, "", false);
                verify = true;
            }
            // Field 6 is written a second time using short-circuit &&. Both writes give the same
            // value.
            AccountManager.setAccountField(index, 6, savePassword && storesPassword ? password : "", false);
            AccountManager.saveAccount(index);
        }
        if (verify) {
            AccountManager.removeListener(progressTask);
            progressTask = null;
            AccountManager.isAccountLocked(index);
            String text = isNew ? Localizer.getString(219) : Localizer.getString(Localizer.VERIFYING);
            mailView.showError(index, password, text, oldUser);
            StringUtil.setBusy(false);
            System.gc();
            return;
        }
        // Without verification, the next screen depends on state. From compose or setup (258), it
        // goes to the account list or sets the account up again under the old user. From the
        // message list (268), it applies the new address and reloads the mailbox.
        if (state == 258) {
            if (!loginChanged || isNew) {
                AppController.backend.sendRequest(AppController.buildRefreshRequest());
                return;
            }
            if (fields == null) {
                AppController.backend.sendRequest(AppController.buildRefreshRequest());
                return;
            }
            if (!StringUtil.isEmpty(oldUser)) {
                mailView.setupAccount(fields[10], fields[2], fields[8], Integer.parseInt(fields[0]), true, false, oldUser,
                        fields[13], fields[28]);
                return;
            }
        } else if (state == 268) {
            ((Account) o).folderPath = address;
            AppController.backend.sendRequest(AppController.buildSimpleRequest(null));
        }
    }

    private static String buildAddress(String user, String domain, int type) {
        if (user == null) {
            user = "";
        }
        if (domain == null) {
            domain = "";
        }
        int at;
        if ((at = user.indexOf("@")) > -1) {
            user = user.substring(0, at);
        }
        if (!StringUtil.isEmpty(domain) && domain.indexOf("@") <= -1) {
            domain = new StringBuffer().append("@").append(domain).toString();
        }
        return new StringBuffer().append(user)
                .append(StringUtil.isEmpty(domain) ? AccountManager.getDomainSuffixAt((short) type) : domain).toString();
    }

    public final void updateStatus(String s, int n, StatusSource source, Object o) {
        if (footer != null) {
            short code;
            // When no view exists, the raw status code is translated through
            // ViewController.toShort first.
            if (mailView == null) {
                code = ViewController.toShort(n);
            } else {
                code = (short) n;
            }
            footer.update(code, s);
        }
    }

    /**
     * Restores the state saved by requestComposerConfirmation before the task resumes. Requires
     * activeTask to be non-null.
     */
    private void finishConfirmation(boolean b) {
        state = savedState;
        activeTask.resume(b);
    }

    public final void requestComposerConfirmation(int n, boolean b) {
        savedState = state;
        prepareConfirmation(n, true, true);
    }

    public final void requestConfirmation(int n, boolean b) {
        prepareConfirmation(n, b, false);
    }

    private void prepareConfirmation(int n, boolean b, boolean forComposer) {
        composerConfirm = forComposer;
        openAfterConfirm = b;
        pendingAccountId = n;
        acceptCommand = new Command(Localizer.getString(Localizer.YES), Command.SCREEN, 1);
        declineCommand = new Command(Localizer.getString(Localizer.NO), Command.SCREEN, 1);
        mailView.showProgress(n);
    }

    public final void showConfirmation(String s) {
        // The style value and the fixed 273 state allow onCommand to spot the accept and decline
        // commands created in prepareConfirmation.
        int style = 1114673;
        state = 273;
        confirmScreen = MessageViewScreen.createTitledCommandForm(s, null, acceptCommand, declineCommand, this, style, true, true, true);
        confirmScreen.addItem(FormItem.createSpacer(confirmScreen, 4, true));
        pushScreen(confirmScreen);
    }

    public final void showMessageInfo(Object o) {
        new MessageViewScreen(this).showMenu(o);
    }

    public final void openFolder(Object o) {
        FolderList folders;
        if ((folders = ((Account) o).getFolders()) != null) {
            Mailbox mailbox = folders.getFirst();
            folders.getSelected().pending = true;
            mailView.loadFolder(false, 0, mailbox, mailbox.getPath(), "", "", Localizer.getString(Localizer.OPENING));
            return;
        }
        handleUrl(o, Localizer.getString(210));
    }

    public final int onStart() {
        // When resuming after onPause, this only restores the Displayable saved there. Storage and
        // startup work are not repeated.
        if (paused) {
            show(savedDisplayable);
            paused = false;
            savedDisplayable = null;
            return 0;
        }
        markInitStarted();
        // On a failed load, every store is wiped, the marker is written again, and the load is
        // retried once. A failure on the retry is not caught and propagates out of onStart.
        try {
            AccountManager.initialize();
        } catch (Exception e) {
            if (!clearAllRecordStores()) {
                // Throws on purpose so startup stops instead of running against half-cleared
                // storage.
                throw new NullPointerException("Fatal Error: init failed UIController::clearAllRecordStores() failed!");
            }
            markInitStarted();
            AccountManager.initialize();
        }
        String[] connections;
        // Inbound push connections registered with PushRegistry mean the app was launched by a
        // push. handlePush reads the flag to decide between a dialog and a plain return to the
        // main screen.
        if ((connections = PushRegistry.listConnections(true)) != null && connections.length > 0) {
            hasPendingPush = true;
        }
        AppController.backend.sendRequest(AppController.buildRefreshRequest());
        // firstStart is static, so the StartupLoader handshake runs once per VM even if several
        // controllers are created.
        if (firstStart) {
            firstStart = false;
            // Sets released under the lock before notify, so a loader thread that has not started
            // waiting yet still sees the flag and does not block forever.
            synchronized (StartupLoader.lock) {
                if (!StartupLoader.released) {
                    StartupLoader.released = true;
                    StartupLoader.lock.notify();
                }
            }
            try {
                // Entering the empty synchronized method waits until any thread currently inside a
                // synchronized method of this controller has left it.
                syncPoint();
                // Waits for the loader thread to end before its resources are freed and
                // ScreenHelper loads its own. An interrupt skips cleanup and the thread reset, but
                // resource loading still runs.
                StartupLoader.thread.join();
                StartupLoader.cleanup();
                StartupLoader.thread = null;
            } catch (InterruptedException e) {}
            ScreenHelper.loadResources();
        }
        try {
            // Deleting the marker is the last storage step, so a crash anywhere before this line
            // makes the next start wipe all stores.
            RecordStore.deleteRecordStore("!@$234*@_APP_INIT");
        } catch (Exception e) {}
        syncPoint();
        return 0;
    }

    /**
     * Deliberately empty. Only the lock taken on entry matters, see syncPoint's use in onStart.
     */
    private synchronized void syncPoint() {}

    public final int getMode() {
        AccountManager.flushConfig();
        // This object is also the Runnable for the push worker thread. run tells the two apart by
        // comparing the current thread with pushWorkerThread.
        pushWorkerThread = new Thread(this);
        pushWorkerThread.start();
        savedDisplayable = null;
        paused = false;
        requestExit(true, true, true);
        return 0;
    }

    public final void run() {
        // On the worker thread, this only unregisters the push worker on channel 2, port 3708,
        // which initialize registered, and then clears the thread reference. Any other caller
        // falls through to AppController.run.
        if (Thread.currentThread() == pushWorkerThread) {
            if (pushWorker != null) {
                pushWorker.unregister(2, 3708);
            }
            pushWorkerThread = null;
            return;
        }
        super.run();
    }

    public final int onPause() {
        // Keeps the current screen so onStart can show it again on resume. Setting the current
        // Displayable to null moves the app to the background.
        savedDisplayable = display.getCurrent();
        show((Displayable) null);
        paused = true;
        return 0;
    }

    /**
     * Runs its body at most once; later calls return 0 immediately. The notify wakes a thread
     * blocked in waitForInit.
     */
    public final int initialize() {
        synchronized (initLock) {
            if (initialized) {
                return 0;
            }
            initialized = true;
            this.mailView = new MailboxController(this);
            NetConfig.factory = new DefaultConnectionFactory();
            if (AppController.netClient == null) {
                AppController.netClient = new NetClient();
            }
            pushWorker = new PushWorker(this, AppController.netClient);
            // The port 3708 used here must match the one passed to unregister in run.
            pushWorker.register(2, "", "", 3708);
            initLock.notify();
            return 0;
        }
    }

    /**
     * The whole dispatcher is synchronized with this object, and every event clears the overlay
     * listener first.
     */
    public final synchronized int sendRequest(Object[] args) {
        setListener((AccountListener) null);
        short type = ((Short) args[0]).shortValue();
        // When the unread count field is "0", the new-mail overlay is removed. For event 4096, it
        // is removed only if the selected mailbox still has unread messages.
        if ("0".equals(AccountManager.getAccountString(AccountManager.getSelectedIndex(), 11))) {
            if (type == 4096) {
                boolean unread = false;
                Account account;
                Mailbox mailbox;
                if ((account = mailView.getAccount()) != null && account.getFolders() != null
                        && (mailbox = account.getFolders().getSelected()) != null) {
                    unread = mailbox.hasUnread;
                }
                if (unread) {
                    setOverlayVisible(false);
                }
            } else {
                setOverlayVisible(false);
            }
        }
        // When resuming, whatever was interrupted is redone, in this order: a pending pushed
        // screen, a status screen, a send (restarted from savedArgs with the resumed flag set),
        // then compose.
        if (AppController.backend.isResuming()) {
            if (state == 265 && pendingScreen != null) {
                tryShowPending();
                return 0;
            }
            if (state == 278 && !StringUtil.isEmpty(pendingText)) {
                showStatusScreen(false);
                return 0;
            }
            if (state != 259 && state != 261 && state != 262 && state != 260) {
                if (state == 258) {
                    retrySend();
                    return 0;
                }
            } else {
                this.savedArgs[4] = new Boolean(true);
                Account account;
                if ((account = mailView.getAccount()) != null) {
                    switch (((Short) this.savedArgs[0]).shortValue()) {
                        case 4097:
                            startSend(this.savedArgs, account, 259);
                            break;
                        case 4098:
                            startSend(this.savedArgs, account, 261);
                            break;
                        case 4099:
                            startSend(this.savedArgs, account, 262);
                            break;
                        case 4100:
                            startSend(this.savedArgs, account, 260);
                            break;
                        default:
                            break;
                    }
                    return 0;
                }
            }
        }
        // Events from here on are saved, so they can be replayed on resume or after a connection
        // error.
        this.savedArgs = args;
        if (type == 4108) {
            requestExit(true, false, false);
            return 0;
        }
        if (type == 4112) {
            setOverlayVisible(false);
            releaseForEvent(state, type, true);
            if (progressTask != null) {
                progressTask.markDirty();
            }
            resetToMain();
            return 0;
        }
        if (type == 4115) {
            pushScreen(MessageViewScreen.createAboutForm(this, true));
            return 0;
        }
        // Every event below this point needs mailView, so it waits for initialize.
        waitForInit();
        Account account = mailView.getAccount();
        if (type == 4103) {
            boolean savePassword = ((Boolean) args[4]).booleanValue();
            String user = (String) args[1];
            String domain = "";
            int at;
            if ((at = user.indexOf("@")) > -1) {
                domain = user.substring(at, user.length());
                user = user.substring(0, at);
            }
            AccountManager.removeListener(progressTask);
            // The account is saved only when openMessage did not take over, either by verifying or
            // by starting a task.
            if (!openMessage(true, true, false)) {
                int accountType = ((Integer) args[3]).intValue();
                saveAccount(((Integer) args[7]).intValue(), null, null, user, domain, (String) args[2], savePassword, null,
                        accountType, true, true);
            }
            releaseForEvent(state, type, false);
        } else if (type == 4096) {
            if (account != null) {
                releaseForEvent(state, type, true);
                String title = (String) args[1];
                if (account.hasNewMail()) {
                    setOverlayVisible(true);
                }
                processOpen(account.getFolders(), account, StringUtil.isEmpty(title) ? Localizer.getString(210) : title);
            }
        } else if (type >= 4097 && type <= 4100) {
            releaseForEvent(state, type, true);
            if (account != null) {
                switch (((Short) args[0]).shortValue()) {
                    case 4097:
                        startSend(args, account, 259);
                        break;
                    case 4098:
                        startSend(args, account, 261);
                        break;
                    case 4099:
                        startSend(args, account, 262);
                        break;
                    case 4100:
                        startSend(args, account, 260);
                        break;
                    default:
                        break;
                }
            }
        } else if (type == 4101) {
            if (account != null) {
                releaseForEvent(state, type, true);
                startSend(args, account, 272);
            }
        } else if (type == 4107) {
            Account current = mailView.getAccount();
            Object[] first = (Object[]) args[1];
            Object[] second = (Object[]) args[2];
            state = 277;
            int index = AccountManager.getSelectedIndex();
            MessageViewScreen screen = new MessageViewScreen(this);
            pushScreen(screen.createCodeForm(screen, index, current, null, first, second));
        } else if (type == 4102) {
            try {
                releaseForEvent(state, type, true);
                short direction = ((Short) args[1]).shortValue();
                Account viewAccount = mailView.getAccount();
                Account selectedAccount = mailView.getAccount();
                FolderList folders = null;
                if (selectedAccount != null) {
                    folders = selectedAccount.getFolders();
                }
                Mailbox mailbox;
                Folder folder;
                if (folders != null && (mailbox = folders.getSelected()) != null && (folder = mailbox.getCurrent()) != null) {
                    if (!folder.isLoaded()) {
                        AppController.backend.sendRequest(AppController.buildSimpleRequest(null));
                    } else {
                        String id = folder.getId(folder.selectedIndex);
                        PageInfo page = folder.getPage(id);
                        boolean loading = false;
                        if (page == null) {
                            if (!mailView.loadPage(0, 1024, mailbox, mailbox.getPath(), id, folder.getKey(id), null, true)) {
                                loading = true;
                            } else {
                                page = folder.getPage(id);
                            }
                        } else if (direction == 1) {
                            page.direction = 1;
                            // Paging forward starts at the offset just past the last message of
                            // the current page. Paging back starts at the first message's
                            // predecessor, or at 0 when offsets hold two entries or fewer.
                            mailView.loadPage(page.offsets[page.count - 1 + page.first + 1], 1024, mailbox, mailbox.getPath(),
                                    id, folder.getKey(id), null, false);
                            loading = true;
                        } else if (direction == -1) {
                            int length = page.offsets.length;
                            page.direction = -1;
                            mailView.loadPage(length > 2 ? page.offsets[page.first - 1] : 0, 1024, mailbox, mailbox.getPath(),
                                    id, folder.getKey(id), null, false);
                            loading = true;
                        }
                        boolean needsBody;
                        // State 0 means the body has not been fetched. It is fetched here unless a
                        // page load is already running.
                        if ((needsBody = folder.states[folder.indexOf(id)] == 0) && !loading) {
                            fetchMessage(mailbox, id, true, false);
                        }
                        // Message state 2 becomes 3 after viewing, which loadCurrentMessage checks
                        // for.
                        if (folder.states[folder.indexOf(id)] == 2) {
                            folder.states[folder.indexOf(id)] = 3;
                        }
                        state = 264;
                        String title = folder.getSubject(id);
                        String date = folder.getDate(id);
                        boolean sameMessage;
                        if (sameMessage = popupScreen != null && messageView != null) {
                            sameMessage = messageView.getFolderName().equals(id);
                        }
                        // The view is rebuilt when a different message opens or when the old view
                        // is stale or unloaded. Image memory is freed first, and the previous view
                        // mode is kept.
                        if (!sameMessage || messageView.isStale() || !messageView.isLoaded()) {
                            short viewMode = messageView != null ? messageView.viewMode : (short) 0;
                            messageView = null;
                            popupScreen = null;
                            StringUtil.reset();
                            System.gc();
                            messageView = new MessageViewScreen(this);
                            messageView.viewMode = viewMode;
                            popupScreen = messageView.showMessage(id, title, date, viewAccount, loading, folder);
                            System.gc();
                        }
                        if (loading) {
                            showMessage(Localizer.getString(212), -1, false);
                        } else if (needsBody) {
                            showMessage(Localizer.getString(Localizer.FETCHING), -1, false);
                        } else if (sameMessage && messageView.isLoaded()) {
                            AppController.backend.show(popupScreen);
                        } else {
                            // page is null here only if loadPage returned true but getPage still
                            // found nothing.
                            int size = page.size;
                            int index = AccountManager.getSelectedIndex();
                            int accountType = 0;
                            String typeText;
                            if (!StringUtil.isEmpty(typeText = AccountManager.getAccountString(index, 0))) {
                                accountType = Integer.parseInt(typeText);
                            }
                            popupScreen = messageView.buildBody(page.first == 0, page.direction, page.limit,
                                    page.count - 1 + page.first == page.total - 1, size, accountType, mailbox.sortKey,
                                    popupScreen);
                            AppController.backend.show(popupScreen);
                        }
                    }
                }
            } catch (Throwable e) {
                if (e instanceof OutOfMemoryError) {
                    pushScreen(MessageViewScreen.createOptionForm(1114674, Localizer.getString(96), this, AppController.buildSimpleRequest("")));
                    System.gc();
                }
            }
        } else if (type == 4109) {
            Account current = mailView.getAccount();
            showMessageDetail(current, false);
        } else if (type == 4105) {
            navigate((short) ((Integer) args[1]).intValue());
        } else if (type == 4116) {
            // Restores a saved controller state.
            state = ((Integer) args[1]).intValue();
            previousState = ((Integer) args[2]).intValue();
            pendingScreen = (MenuScreen) args[3];
            savedArgs = (Object[]) args[4];
            ScreenHelper.run((ScreenAction) args[5]);
        } else if (type == 4106) {
            navigate((short) 257);
        }
        return 0;
    }

    // Drops the screens and tasks that the given event makes obsolete.
    private void releaseForEvent(int oldState, int event, boolean busy) {
        // The busy flag toggles only when moving between the main screen and other screens: a
        // non-4112 event leaving main, 4112 (back to main) arriving from elsewhere, or 4113 from a
        // confirmation dialog.
        if ((oldState == 256 || oldState == 278 && previousState == 256) && event != 4112
                || (oldState != 256 && oldState != 278 || oldState == 278 && previousState != 256) && event == 4112
                || oldState == 265 && previousState == 273 && event == 4113) {
            StringUtil.setBusy(busy);
            System.gc();
        }
        // Both branches clear pendingScreen whenever the event is not 4111.
        if (oldState != 265 && event != 4111) {
            pendingScreen = null;
        } else if (event != 4111) {
            pendingScreen = null;
        }
        // A status screen survives only while in state 278 or for event 4110.
        if (oldState != 278 && event != 4110) {
            currentScreen = null;
            footer = null;
            pendingText = null;
        }
        setListener((AccountListener) null);
        switch (event) {
            case 4096:
                activeTask = null;
                AccountManager.removeListener(progressTask);
                setListener((AccountListener) null);
                sendTask = null;
                messageView = null;
                if (popupScreen != null) {
                    popupScreen.clearListener();
                    popupScreen.clearItems();
                }
                popupScreen = null;
                break;
            case 4102:
                if (sendTask != null) {
                    sendTask.dispose();
                }
                sendTask = null;
                break;
            case 4103:
            case 4113:
                AccountManager.removeListener(progressTask);
                progressTask = null;
                break;
            case 4112:
                if (this.listScreen != null) {
                    this.listScreen.close();
                }
                this.listScreen = null;
                activeTask = null;
                if (sendTask != null) {
                    sendTask.dispose();
                }
                sendTask = null;
                messageView = null;
                if (popupScreen != null) {
                    popupScreen.clearListener();
                    popupScreen.clearItems();
                }
                popupScreen = null;
                dialogScreen = null;
                bannerOverlay = null;
                break;
            default:
                break;
        }
        if (AppController.isIdleDisabled()) {
            AppController.backend.enableIdle();
        }
        System.gc();
    }

    private static final synchronized int updateUnreadCount(String key, int count) {
        int index;
        if ((index = AccountManager.findAccountIndex(key)) < 0) {
            return -1;
        }
        return storeUnreadCount(index, count);
    }

    private static final synchronized int storeUnreadCount(int index, int count) {
        String[] fields;
        // Field 11 holds the unread count. Types 2 and 3 store the pushed count as the new total,
        // while all other types add it to the current count. A count of 0 or less resets the field
        // to 0.
        int current = AccountManager.parseIntOr((fields = AccountManager.getAccountRecord(index))[11], 0);
        if ((short) Integer.parseInt(fields[0]) != 2 && (short) Integer.parseInt(fields[0]) != 3) {
            AccountManager.setAccountField(index, 11, Integer.toString(count > 0 ? current + count : 0), true);
        } else {
            AccountManager.setAccountField(index, 11, Integer.toString(count > 0 ? count : 0), true);
        }
        AccountManager.notifyListeners("");
        return index;
    }

    public final void handlePush(String s) {
        if (AppController.isTimedOut()) {
            return;
        }
        // A push launch with no payload simply returns to the main screen.
        if (this.hasPendingPush && StringUtil.isEmpty(s)) {
            this.hasPendingPush = false;
            resetToMain();
            return;
        }
        try {
            if (!StringUtil.isEmpty(s)) {
                String[] fields = new String[0];
                try {
                    // Message format: OZMAIL CI=<account> MC=<count> SE=<sender> SB=<subject>
                    String[] parts = new String[4];
                    for (int i = 0; i < parts.length; i++) {
                        parts[i] = "";
                    }
                    if (!StringUtil.isEmpty(s)) {
                        int tagIndex = s.indexOf("OZMAIL");
                        int ciIndex;
                        if ((ciIndex = s.indexOf(" CI=", tagIndex + "OZMAIL".length())) > -1) {
                            int ciStart = ciIndex + " CI=".length();
                            int mcIndex = s.indexOf(" MC=", ciStart);
                            if (mcIndex > -1) {
                                String accountKey;
                                parts[0] = accountKey = s.substring(ciStart, mcIndex);
                                int mcStart = mcIndex + " MC=".length();
                                int seIndex;
                                if ((seIndex = s.indexOf(" SE=", mcStart)) <= -1) {
                                    parts[1] = s.substring(mcStart, s.length());
                                } else {
                                    String count = s.substring(mcStart, seIndex);
                                    int seStart = seIndex + " SE=".length();
                                    int sbIndex;
                                    if ((sbIndex = s.indexOf(" SB=", seStart)) <= -1) {
                                        parts[1] = count;
                                        parts[2] = s.substring(seStart, s.length());
                                    } else {
                                        String sender = s.substring(seStart, sbIndex);
                                        String subject = s.substring(sbIndex + " SB=".length(), s.length());
                                        parts[0] = accountKey;
                                        parts[1] = count;
                                        parts[2] = sender;
                                        parts[3] = subject;
                                    }
                                }
                            }
                        }
                    }
                    fields = parts;
                } catch (Exception e) {}
                // Both the account key and the count must be present. An unknown account returns
                // -1, which leads to the setup dialog if this was a push launch.
                if (fields.length == 4 && !StringUtil.isEmpty(fields[0]) && !StringUtil.isEmpty(fields[1])) {
                    int newCount = AccountManager.parseIntOr(fields[1], 0);
                    int accountIndex = -1;
                    if (newCount >= 0) {
                        accountIndex = updateUnreadCount(fields[0], newCount);
                    }
                    if (accountIndex > -1) {
                        Account account = null;
                        if (mailView.getAccount() != null && mailView.getAccount().accountId.equals(fields[0])) {
                            account = mailView.getAccount();
                        }
                        boolean fromPush = hasPendingPush;
                        String[] accountFields = AccountManager.getAccountRecord(accountIndex);
                        int unread = 0;
                        String accountName = "";
                        if (accountFields != null) {
                            unread = AccountManager.parseIntOr(accountFields[11], 0);
                            if (StringUtil.isEmpty(accountName = accountFields[5])) {
                                accountName = accountFields[9];
                            }
                        }
                        String countText = Localizer.getFormattedString(unread == 1 ? 170 : 171,
                                new String[]{"\n", Integer.toString(unread)});
                        String message = Localizer.getFormattedString(127, new String[]{accountName, countText});
                        String badge = unread > 0 ? new StringBuffer().append("(").append(unread).append(")").toString() : null;
                        boolean shown = false;
                        int profile = Integer.parseInt(AccountManager.getAccountString(accountIndex, 3));
                        if (fromPush) {
                            AccountManager.setSelectedIndex(accountIndex);
                            AccountManager.selectProvider(profile, false);
                            shown = showAccountDialog(null, message, fromPush);
                        } else {
                            // Outside a push launch, a dialog appears only on a plain screen.
                            // During task, send and status states, the count is updated silently.
                            switch (state) {
                                case 256:
                                    if (AccountManager.hasListener(progressTask)) {
                                        resetToMain();
                                    }
                                    break;
                                case 257:
                                case 258:
                                case 259:
                                case 260:
                                case 261:
                                case 262:
                                case 272:
                                case 274:
                                case 278:
                                    break;
                                case 265:
                                    if (account != null && pendingScreen == dialogScreen) {
                                        AccountManager.setSelectedIndex(accountIndex);
                                        AccountManager.selectProvider(profile, false);
                                        shown = showAccountDialog(account, message, fromPush);
                                    }
                                    break;
                                default:
                                    if (account != null) {
                                        shown = showAccountDialog(account, message, fromPush);
                                    }
                                    break;
                            }
                        }
                        // The badge overlay is shown only for the account on screen, and only past
                        // the setup states. If the dialog did not show, the badge is added and the
                        // screen redrawn.
                        if (badge != null && account != null && mailView.getAccount().getId().compareTo(account.getId()) == 0
                                && state > 258 && (state != 265 || previousState > 258)) {
                            setOverlayVisible(false);
                            bannerOverlay = FormItem.create(null, AccountManager.getIconIndex(profile), badge, 1, 2, true);
                            if (!shown) {
                                setOverlayVisible(true);
                                AppController.backend.show(ScreenHelper.getCurrentScreen());
                            }
                        }
                        hasPendingPush = false;
                    } else if (hasPendingPush) {
                        pushAccountKey = fields[0];
                        AccountManager.selectProvider(1, true);
                        setupCommand = new Command(Localizer.getString(191), Command.OK, 1);
                        MenuScreen screen = MessageViewScreen.createCommandForm(Localizer.getString(57), setupCommand, null, this, 1114672,
                                false, false, false);
                        previousState = state;
                        state = 270;
                        screen.reset();
                        pushDialogShown = pushScreen(screen);
                        hasPendingPush = false;
                    }
                }
            }
        } catch (Exception e) {}
        // A push launch that reached no dialog still ends on the main screen.
        if (this.hasPendingPush) {
            this.hasPendingPush = false;
            resetToMain();
        }
    }

    public final void openAccount(int index, String s) {
        AccountManager.setSelectedIndex(index);
        String[] fields;
        AccountManager.selectProvider(Integer.parseInt((fields = AccountManager.getAccountRecord(index))[3]), false);
        int type;
        if (AccountManager.isProviderEnabled(type = Integer.parseInt(fields[0]))) {
            MenuScreen.setTheme((short) 2);
            MenuScreen.setTheme(AccountManager.providerNameFor(fields[0]));
        } else {
            MenuScreen.setTheme((short) 0);
        }
        if (AccountManager.isFeatureEnabled(type, true)) {
            StringUtil.reset();
            prepareConfirmation(type, true, false);
            return;
        }
        Object[] next;
        // The condition is always true, so next is always the mailbox event.
        if (StringUtil.isEmpty(null)) {
            next = AppController.buildSimpleRequest("");
        } else {
            next = AppController.buildRequest((short) 4097, null, AppController.buildSimpleRequest(""), false);
        }
        AppController backend = AppController.backend;
        String user = fields[5];
        String password = AccountManager.decryptPassword(fields);
        int accountType = Integer.parseInt(fields[0]);
        boolean savePassword = fields[7].equals("1");
        int currentIndex = AccountManager.getSelectedIndex();
        Object[] fallback = AppController.buildRefreshRequest();
        Object[] event;
        (event = new Object[9])[0] = new Short((short) 4103);
        event[1] = user;
        event[2] = password;
        event[3] = new Integer(accountType);
        event[4] = new Boolean(savePassword);
        event[7] = new Integer(currentIndex);
        event[8] = new Boolean(false);
        event[5] = next;
        event[6] = fallback;
        backend.sendRequest(event);
    }

    public final void runScreenAction(ScreenAction action) {
        ScreenHelper.run(action);
    }

    public final void onCommand(Command command, Item item, MenuScreen screen) {
        if (command == acceptCommand) {
            int flags;
            // Sets the bit for pendingAccountId in setting 5. ids above 31 shift modulo 32.
            AccountManager.setIntSetting((short) 5, (flags = AccountManager.getIntSetting((short) 5)) | 1 << pendingAccountId);
            AccountManager.setProviderFlag(pendingAccountId, 0, true);
            AccountManager.flushConfig();
            if (composerConfirm) {
                finishConfirmation(true);
            } else if (openAfterConfirm) {
                openMessage(false, true, false);
            } else {
                openCompose(pendingAccountId, null);
            }
            confirmScreen = null;
            return;
        }
        if (command == declineCommand) {
            if (composerConfirm) {
                finishConfirmation(false);
            } else {
                resetToMain();
            }
            confirmScreen = null;
            return;
        }
        if (command == setupCommand) {
            short providerType = AccountManager.getDefaultProvider();
            mailView.setupAccount(pushAccountKey, AccountManager.getAccountField((int) providerType, (short) 1), "1234567890",
                    providerType, true, false, "", pushAccountKey, "");
            return;
        }
        if (command == yesCommand) {
            if (dialogScreen.getData() == null) {
                resetToMain();
                return;
            }
            if (bannerOverlay != null) {
                setOverlayVisible(true);
                AppController.backend.show(ScreenHelper.getCurrentScreen());
            }
            handleResult(dialogScreen.getData());
            return;
        }
        if (command == noCommand) {
            if (dialogScreen.getData() == null) {
                openMessage(false, true, false);
                return;
            }
            openFolder(dialogScreen.getData());
            return;
        }
        // Default handling of dialogs on pushed screens: confirming a link, closing a connection
        // error after a push, or running the event or screen held in the screen's data.
        if (state == 265) {
            if (urlConfirmScreen != null) {
                if (command == MenuScreen.OK) {
                    try {
                        AppController.platformOpen(pendingUrl);
                        instance.requestExit(true, false, true);
                    } catch (Exception e) {}
                }
                pendingUrl = null;
                urlConfirmScreen = null;
                handleResult(mailView.getAccount());
                return;
            }
            AppController.markActive(false);
            Object data = screen.getData();
            if (pushDialogShown && command == MenuScreen.OK && screen == connectionErrorScreen) {
                pushDialogShown = false;
                resetToMain();
                return;
            }
            pushDialogShown = false;
            if (data == null) {
                handleResult(mailView.getAccount());
                return;
            }
            if (data instanceof MenuScreen) {
                pushScreen((MenuScreen) data);
                return;
            }
            Object[] event = (Object[]) data;
            AppController.backend.sendRequest(event);
        }
    }

    public final Command[] getItemCommands(Item item) {
        return new Command[0];
    }

    public final void onItemClick(Item item) {}

    /**
     * Type 12 is handed off as an event. All other links require confirmation before
     * platformRequest is called.
     */
    public final void openLink(String pendingUrl, int n) {
        if (n == 12) {
            AppController.backend.sendRequest(AppController.buildRequest((short) 4097, pendingUrl,
                    AppController.buildNestedRequest((short) 0, AppController.buildSimpleRequest(null)), false));
            return;
        }
        this.pendingUrl = pendingUrl;
        urlConfirmScreen = MessageViewScreen.createCommandForm(Localizer.getString(10), MenuScreen.OK, MenuScreen.CANCEL, this, 1114673,
                false, false, false);
        pushScreen(urlConfirmScreen);
    }

    public final long readTimeout() {
        return 600000L;
    }

    public final void onIdle(boolean warning) {
        if (warning) {
            if (display.getCurrent() != null) {
                AppController.flashScreen(true);
                connectionErrorScreen = MessageViewScreen.createCommandForm(Localizer.getString(46), MenuScreen.OK, null, this, 1114673,
                        false, false, false);
                // Marks a saved send event as resumed, so retrying it shows the same task again.
                if (savedArgs != null && ((Short) savedArgs[0]).shortValue() == 4097) {
                    savedArgs[4] = new Boolean(true);
                }
                connectionErrorScreen.setUserData(savedArgs);
                pushScreen(connectionErrorScreen);
                return;
            }
        } else {
            AppController.backend.sendRequest(AppController.buildCloseRequest((short) 4108, null));
        }
    }

    public final void onActivity() {
        System.currentTimeMillis();
    }

    public final void appendKey(char c) {
        AccountManager.keyBuffer = AppController.normalizeSuffix(AccountManager.keyBuffer, c);
        AccountManager.setSetting((short) 13, AccountManager.keyBuffer);
    }

    public final String getTitle() {
        if (StringUtil.isEmpty(AccountManager.keyBuffer)) {
            AccountManager.keyBuffer = AccountManager.getSetting((short) 13);
        }
        return AccountManager.keyBuffer;
    }

    // A leftover marker store means the previous start did not finish, so all stores are wiped.
    private static void markInitStarted() {
        boolean found = false;
        String[] stores;
        if ((stores = RecordStore.listRecordStores()) != null) {
            for (int i = 0; i < stores.length; i++) {
                if (stores[i].equals("!@$234*@_APP_INIT")) {
                    found = true;
                }
            }
        }
        if (found) {
            // The return value is ignored here. If wiping fails, AccountManager.initialize in onStart can
            // still throw, and that path checks the result itself.
            clearAllRecordStores();
        }
        // Failing to create the marker is silently ignored. In that case the next launch cannot
        // tell that this one was interrupted.
        try {
            RecordStore store;
            (store = RecordStore.openRecordStore("!@$234*@_APP_INIT", true)).closeRecordStore();
            return;
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Deletes every record store of the suite, the marker included. Returns false if at least one
     * store could not be removed.
     */
    private static boolean clearAllRecordStores() {
        String[] stores = RecordStore.listRecordStores();
        boolean cleared = true;
        // listRecordStores returns null when the suite owns no stores.
        for (int i = 0; stores != null && i < stores.length; i++) {
            try {
                RecordStore.deleteRecordStore(stores[i]);
            } catch (RecordStoreException e) {
                // A store that refuses deletion, typically because it is still open, is opened and
                // closed once and then deleted again. Any failure on this second attempt is
                // reported through the return value instead of being thrown.
                try {
                    RecordStore.openRecordStore(stores[i], true).closeRecordStore();
                    RecordStore.deleteRecordStore(stores[i]);
                } catch (Exception e2) {
                    cleared = false;
                }
            } catch (Exception e) {
                cleared = false;
            }
        }
        return cleared;
    }
}
