/*
 * Builds and runs the mail screen for one account. The screen holds a folder selector at the top,
 * the current folder's message rows with optional previous and next paging rows, and a set of item
 * and screen commands. showFolder replaces the MenuScreen with a fresh one on every call.
 * populateList, reached through openMessage, fills that form from currentEntry's current Folder,
 * so each rebuild rereads mailbox state instead of patching the old form. The mode field switches
 * onCommand between normal dispatch and the open-folder, delete and move prompts, which showPrompt
 * draws on the same kind of fresh form. Row commands act on mailbox.selectedIndex, which
 * getItemCommands sets by parsing the row key back to a mailbox index; the app object is cast to
 * Account throughout.
 */
package emailapp.compose;

import emailapp.account.AccountManager;
import emailapp.account.Folder;
import emailapp.account.FolderList;
import emailapp.account.Mailbox;
import emailapp.core.AppController;
import emailapp.lang.Localizer;
import emailapp.mailbox.MainController;
import emailapp.sync.Account;
import emailapp.ui.FormItem;
import emailapp.ui.Item;
import emailapp.ui.MenuScreen;
import emailapp.ui.ScreenListener;
import emailapp.util.StringUtil;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;

/**
 * Registered as the listener of every MenuScreen it creates, so the form's item, command and
 * context-menu callbacks come back here and read the fields left by the last rebuild.
 */
final public class MessageListScreen implements ScreenListener {
    /*
     *	UI components
     */
    private Object app = null;
    /**
     * Screen changes and message actions are delegated to this navigator; close drops it.
     */
    private MainController navigator = null;
    /**
     * Current Folder of currentEntry, assigned and refreshed in populateList; the flag, mark,
     * paging and bounds checks all read its arrays.
     */
    private Folder mailbox;
    /**
     * Folder selector choice, created once and reattached to each new form by showFolder, so its
     * selection carries over between rebuilds.
     */
    public FormItem messageList;
    /**
     * One-option choice shown in the delete and move prompts; any selection in it stores setting 2
     * as 1, which later skips those prompts. Every new form resets it to null.
     */
    private FormItem statusList;
    public FormItem pendingItem;
    /**
     * Paging rows that exist only when getMarkers reports more messages before or after; select on
     * them seeks the mailbox.
     */
    private Item previousMarker = null;
    private Item nextMarker = null;
    /**
     * Rows and prompt items added to the current form, kept so clearItems can remove them; their
     * order follows the build order, not the mailbox index.
     */
    private Vector items = null;
    /*
     *	UI flags and state
     */
    public MenuScreen form = null;
    private MenuScreen spareForm1 = null;
    private MenuScreen spareForm2 = null;
    /**
     * Mailbox entry last passed to showFolder; its current Folder is read again on each rebuild.
     */
    public Mailbox currentEntry;
    /**
     * Account field 9 when it is longer than one character, else null; it enables the link command
     * and is the link's target.
     */
    private String titleText = null;
    /*
     *	Operation mode (0=message list, 1=folder open prompt,
     *	2=delete confirmation, 3=move confirmation)
     */
    public short mode = 0;
    /**
     * Copied from getMarkers during population and used only to decide whether the paging rows are
     * added.
     */
    private boolean hasPrevious;
    private boolean hasNext;
    /**
     * False for flagged providers, which then get no exitCommand.
     */
    private boolean showFlags = true;
    /*
     *	Commands attached to the form
     */
    private Command markReadCommand;
    private Command markUnreadCommand;
    private Command detailsCommand;
    private Command folderCommand;
    private Command deleteCommand;
    private Command flagCommand;
    private Command unflagCommand;
    private Command moveCommand;
    private Command discardCommand;
    private Command searchCommand;
    private Command exitCommand;
    private Command backCommand;
    private Command closeCommand;
    private Command openLinkCommand;
    private Command composeCommand;
    /**
     * Static, so one value is shared by all instances; it serves as the back command of both the
     * list and the open-folder prompt, and close nulls it for every instance.
     */
    private static Command helpCommand;
    /**
     * Bold variant of the medium font, applied to rows whose state is 0 or 2.
     */
    private Font font;

    /*
     *	Constructor
     */
    public MessageListScreen(Object app, MainController navigator) {
        this.app = app;
        this.navigator = navigator;
        this.font = MenuScreen.fontMedium;
        // Adds bold to the medium font's style and keeps its face and size.
        int style = this.font.getStyle();
        style |= Font.STYLE_BOLD;
        this.font = Font.getFont(font.getFace(), style, font.getSize());
        String[] accountRecord;
        // When no account record is selected, nothing is read: titleText stays null and showFlags
        // stays true.
        if ((accountRecord = AccountManager.getAccountRecord(AccountManager.getSelectedIndex())) != null) {
            String urlPattern;
            int selectedAccountId;
            // The record's first field is parsed as the numeric account id, and parseInt throws if
            // it is not a number. A field 9 of length 0 or 1 leaves titleText null.
            if ((urlPattern = AccountManager.getAccountField(selectedAccountId = Integer.parseInt(accountRecord[0]), (short) 9)).length() > 1)
                titleText = urlPattern;
            this.showFlags = !AccountManager.isProviderFlagged(selectedAccountId);
        }
        if (items != null) {
            items.removeAllElements();
            items = null;
        }
        // The vector must exist before the first showFolder call, because that call iterates it
        // through clearItems; later rebuilds replace it there.
        items = new Vector();
    }

    /**
     * Tears the screen down: it detaches the form's listener, commands and items, then drops every
     * reference. The instance must not be rebuilt afterwards, since app and items are null.
     */
    public final void close() {
        spareForm1 = null;
        spareForm2 = null;
        statusList = null;
        pendingItem = null;
        if (form != null) {
            form.clearListener();
            form.resetCommands(false);
            form.clearItems();
        }
        form = null;
        currentEntry = null;
        mailbox = null;
        titleText = null;
        app = null;
        navigator = null;
        items = null;
        previousMarker = null;
        nextMarker = null;
        messageList = null;
        font = null;
        markReadCommand = null;
        markUnreadCommand = null;
        detailsCommand = null;
        folderCommand = null;
        deleteCommand = null;
        flagCommand = null;
        unflagCommand = null;
        discardCommand = null;
        moveCommand = null;
        searchCommand = null;
        exitCommand = null;
        backCommand = null;
        closeCommand = null;
        openLinkCommand = null;
        composeCommand = null;
        // helpCommand is static, so this clears it for every other instance too.
        helpCommand = null;
    }

    /**
     * Swaps in a fresh, left-aligned form and, for a non-null entry, adds the folder selector set
     * to the account's selected folder. populateList and showPrompt then append their own items to
     * that form.
     */
    public final void showFolder(Mailbox entry) {
        if (form != null) {
            form.resetCommands(false);
            form.clearItems();
        }
        spareForm1 = null;
        spareForm2 = null;
        statusList = null;
        pendingItem = null;
        form = null;
        // The new form reports its events to this listener.
        form = new MenuScreen(this, (byte) 0);
        form.setCentered(false);
        form.setScrollbarMode((short) 1);
        // only an empty form without a folder
        if (entry == null)
            return;

        // Resets items and both paging-row references before any new rows are built.
        clearItems();
        currentEntry = entry;
        FolderList folderTree;
        // The selector's labels are the folder list's keys and its selection is the folder list's
        // selected index, so selector index n and folder n refer to the same folder.
        String[] selectorValues = (folderTree = ((Account) app).getFolders()).getKeys();
        short selectedValue = (short) folderTree.getSelectedIndex();
        int managerMode = 1116705;
        int renderingMode = 1116704;
        // The choice is created only on the first call, so its labels come from that call; later
        // calls just move it onto the new form.
        if (messageList == null)
            messageList = FormItem.createChoice(form, selectorValues, managerMode, renderingMode);
        else
            messageList.setForm(form);
        form.addItem(messageList);
        form.addHandler(messageList);
        messageList.setSelection(selectedValue);
    }


    /**
     * Displays whichever form the most recent rebuild or prompt created.
     */
    public final void showForm() {
        AppController.backend.showScreen(form);
    }

    /**
     * Rebuilds the list for the current entry and shows it. The position argument is not used by
     * openMessage; focus comes from the folder's own selectedIndex.
     */
    private synchronized void refreshSelection(int position) {
        openMessage(currentEntry, currentEntry.getCurrent().size(), position);
        showForm();
    }

    /**
     * Rebuilds the list for mailFolder from other screens and from commands, always in list mode
     * 0.
     */
    public final synchronized void openMessage(Mailbox mailFolder, int totalItems, int itemIndex) {
        populateList((short) 0, mailFolder);
    }

    /**
     * Rebuilds the whole list form in this order: selector, optional previous row, message rows,
     * optional next row, then the commands. It sets mode to 0 first, which ends any prompt state.
     */
    private synchronized void populateList(short folderMode, Mailbox mailFolder) {
        mode = 0;
        showFolder(mailFolder);
        // The count is read before refreshState and clamped to the size after it, so a folder that
        // shrank cannot make buildItem index past its arrays. Example: 12 before and 10 after
        // gives 10 rows.
        int totalItems = mailFolder.getCurrent().size();
        int selectedIndex = mailFolder.getCurrent().selectedIndex;
        /*
         *	Prepare main list
         */
        int visibleItems = totalItems;
        MessageListScreen source = this;
        // source is this object; mailbox becomes the Folder that the rest of the screen reads.
        source.mailbox = source.currentEntry.getCurrent();
        source.mailbox.refreshState();
        if (visibleItems > source.mailbox.size())
            visibleItems = source.mailbox.size();
        // use empty view
        if (visibleItems < 1) {
            source.form.addItem(FormItem.createLabel(source.form, Localizer.getString(142), false, false));
        }// use message list
        else {
            // Index 0 reports whether earlier messages exist, and index 1 whether later ones do.
            boolean[] markers = source.mailbox.getMarkers();
            source.hasPrevious = markers[0];
            source.hasNext = markers[1];
            // make scroll item available
            if (source.mode != 7 && source.mode != 8 && source.hasPrevious) {
                source.previousMarker = FormItem.createListItem(source.form, new String[]{Localizer.getString(132)}, new int[]{-1}, new int[]{1}, false, false, (short) 1);
                source.form.addItem(source.previousMarker);
            }
            // refresh contents
            int i = 0;
            // When the entry is loading, items are built in reverse, so the stored focus index is
            // mirrored: with 10 visible items and focus 2, the focused row becomes 10 - 1 - 2 = 7,
            // and the mailbox selects that row's message, its key.
            // An obsolete entry instead resets focus to the top and clears its obsolete flag, so
            // the reset happens once.
            if (source.currentEntry.loading) {
                // buildItem adds each row to the form as it is built, so descending indices put
                // the last message first on screen.
                for (int j = visibleItems - 1; j >= 0; j--)
                    source.items.addElement(source.buildItem(j));
                // remember scrolling state
                if (source.currentEntry.obsolete) {
                    source.currentEntry.obsolete = false;
                    selectedIndex = 0;
                } else {
                    selectedIndex = (visibleItems - 1) - selectedIndex;
                }
            } else {
                // In ascending order row i is message i, so the stored selectedIndex is used
                // unchanged.
                for (i = 0; i < visibleItems; i++)
                    source.items.addElement(source.buildItem(i));
            }
            // make scroll item available
            if (source.mode != 7 && source.mode != 8 && source.hasNext) {
                source.nextMarker = FormItem.createListItem(source.form, new String[]{Localizer.getString(128)}, new int[]{-1}, new int[]{1}, false, false, (short) 1);
                source.form.addItem(source.nextMarker);
            }
            int currentIndex = 0;
            currentIndex = selectedIndex;
            // Focus is applied only when the index falls inside the built items; a negative or
            // stale selectedIndex leaves the form without a focused message. The mailbox selection is
            // bounded separately against the mailbox size.
            if (currentIndex >= 0 && currentIndex < source.items.size()) {
                // currentIndex is a position among the built rows; the row's key, not this
                // position, gives the mailbox index that gets selected.
                Item targetItem = (Item) source.items.elementAt(currentIndex);
                source.form.setFocusedItem(targetItem);
                if (targetItem instanceof FormItem) {
                    ((FormItem) targetItem).setHighlighted(true);
                }
                if (currentIndex >= 0 && currentIndex < source.mailbox.size())
                    source.mailbox.select(Integer.parseInt(targetItem.getKey()));
            }
        }
        MessageListScreen e = this;
        // Item commands feed the per-row context menus that getItemCommands assembles; screen
        // commands are inserted into the form at the given positions.
        e.markReadCommand = e.form.newItemCommand(Localizer.getString(149));
        e.markUnreadCommand = e.form.newItemCommand(Localizer.getString(160));
        e.detailsCommand = e.form.newItemCommand(Localizer.getString(163));
        // The accounts command has both a short and a long label.
        e.folderCommand = e.form.insertCommand(e.form.newScreenCommandWithLong(Localizer.getString(Localizer.codeActionAccountsAbbr), Localizer.getString(Localizer.codeActionAccounts)), 0);
        e.deleteCommand = e.form.newItemCommand(Localizer.getString(Localizer.codeActionDelete));
        e.flagCommand = e.form.newItemCommand(Localizer.getString(Localizer.codeActionFlag));
        e.unflagCommand = e.form.newItemCommand(Localizer.getString(Localizer.codeCommonUnflag));
        e.moveCommand = e.form.newItemCommand(Localizer.getString(157));
        e.backCommand = e.form.insertCommand(e.form.newScreenCommand(Localizer.getString(Localizer.codeCommonReturn)), 1);
        if (e.showFlags) {
            e.exitCommand = e.form.insertCommand(e.form.newScreenCommand(Localizer.getString(159)), 2);
        }
        e.closeCommand = e.form.insertCommand(e.form.newScreenCommand(Localizer.getString(Localizer.codeActionClose)), 3);
        // Discard is offered only for an active entry that is not dirty.
        if (!e.currentEntry.dirty && e.currentEntry.active) {
            e.discardCommand = e.form.insertCommand(e.form.newScreenCommand(Localizer.getString(165)), 4);
        }
        short selectedFolder = (short) ((Account) e.app).getFolders().getSelectedIndex();
        e.composeCommand = e.form.insertCommand(e.form.newScreenCommand(Localizer.getString(44)), 99);
        e.searchCommand = e.form.insertCommand(e.form.newScreenCommand(Localizer.getString(Localizer.codeActionSearch)), 99);
        // the link entry is offered for the first folder only
        if (e.titleText != null && selectedFolder == 0) {
            e.openLinkCommand = e.form.insertCommand(e.form.newItemCommand(Localizer.getString(Localizer.codeActionLink)), 99);
        }
        // The help command becomes the form's back command and is stored in the shared static
        // field.
        helpCommand = e.form.setBackCommand(e.form.newBackCommand(Localizer.getString(Localizer.codeActionHelp)));
        // Runs once all commands are in place, before the form is switched to item level.
        e.form.compactCommands();
        e.form.setMode(MenuScreen.LEVEL_ITEM);
    }

    /*
     *	Events
     */
    public final void onItemClick(Item item) {
        // Only the folder selector reacts to clicks; every other item is handled through
        // onCommand.
        if (item == messageList) {
            // while a move is confirmed, the selector picks where the messages go
            if (mode == 3)
                return;
            short folderIndex = messageList.getSelection();
            FolderList folderList = ((Account) app).getFolders();
            // A difference of zero means the selector still shows the current folder, so nothing
            // is reloaded.
            if (folderIndex - folderList.getSelectedIndex() == 0)
                return;
            // The folder list moves by the difference from its current index. Example: current 1
            // and selector 4 moves it by 3, onto folder 4.
            folderList.moveSelection(folderIndex - folderList.getSelectedIndex());
            Mailbox folder;
            if ((folder = folderList.getSelected()) != null) {
                Folder folderContent;
                // A folder whose content is missing or not yet loaded gets a confirmation prompt
                // first, which puts the screen in mode 1.
                if ((folderContent = folder.getCurrent()) == null || !folderContent.isLoaded()) {
                    showOpenPrompt(folderList);
                } else {
                    // For sort keys 4 and -23 on a connected account, this sets the account's
                    // queued and aborted flags, registers this screen with setListScreen and shows
                    // message 209 with the folder name, instead of rebuilding here.
                    if ((folder.sortKey == 4 || folder.sortKey == -23) && ((Account) app).isConnected()) {
                        ((Account) app).queued = true;
                        ((Account) app).aborted = true;
                        String folderName = folderList.getKeys()[(short) folderList.getSelectedIndex()];
                        String currentFolder = Localizer.getFormattedString(209, new String[]{folderName});
                        navigator.setListScreen(this);
                        navigator.showMessage(currentFolder, -1, false, false);
                    } else {
                        // The rebuild and its display happen while Account.lock is held, so no
                        // other holder of that lock runs in between.
                        synchronized (Account.lock) {
                            openMessage(folder, folderContent.size(), folderContent.selectedIndex);
                            showForm();
                        }
                    }
                }
            }
        }
    }

    /** The path of the mailbox picked in the folder selector: a move files the messages there. */
    public final String getMoveTarget() {
        FolderList folderList = ((Account) app).getFolders();
        int selected = folderList.getSelectedIndex();
        // Moves the folder list onto the selector's pick just long enough to read its path.
        // Example: selected 2 and selector 5 moves by 3 and reads folder 5's path, then moves by 2
        // - 5 = -3 back to 2, so the account's selection is unchanged afterwards.
        folderList.moveSelection(messageList.getSelection() - selected);
        String path = folderList.getSelected().getPath();
        folderList.moveSelection(selected - folderList.getSelectedIndex());
        return path;
    }

    /**
     * Asks whether to open the selected folder, whose content is not loaded yet.
     */
    public final void showOpenPrompt(FolderList folderList) {

        String folderName = folderList.getKeys()[(short) folderList.getSelectedIndex()];
        String currentFolder = Localizer.getFormattedString(52, new String[]{folderName});
        // Action code -1 adds no choice, and showBusy true adds no title image; help serves as the
        // back command.
        showPrompt(MenuScreen.confirmCommand, helpCommand, currentFolder, (short) -1, true);
        // mode is set after the prompt is built, so showPrompt still sees the earlier mode;
        // onCommand then treats the answer as an open-folder decision.
        mode = 1;

    }

    /**
     * Builds a modal prompt on a fresh form that keeps the folder selector. The prompt has an
     * optional title image, the message as centered items and an optional one-option choice
     * labelled by actionCode. Callers set mode themselves.
     */
    private void showPrompt(Command confirmCommand, Command secondCommand, String message, short actionCode, boolean showBusy) {

        showFolder(currentEntry);
        // Without the busy state, the form's image is cleared and an image item is added as the
        // title instead.
        if (!showBusy)
            form.clearImage();
        form.setCentered(true);
        FormItem titleItem = null;
        if (!showBusy) {
            titleItem = FormItem.createImage(form, 1114673, null, true);
            items.addElement(titleItem);
            form.addItem(titleItem);
        }
        // make items accessible
        Item[] asyncItems;
        // The message becomes one or more items; each gets layout 3 and is tracked in items so the
        // next rebuild removes it.
        asyncItems = FormItem.createItems(form, message, false, false, -1, false, 0, false);
        for (int i = 0; i < asyncItems.length; i++)
            asyncItems[i].setLayout((short) 3);
        form.addItems(asyncItems, true);
        for (int i = 0; i < asyncItems.length; i++)
            items.addElement(asyncItems[i]);
        // A negative action code adds no choice, so statusList stays null as showFolder left it.
        if (actionCode >= 0) {
            int[] asyncActions = new int[]{1117248, 1117249};
            statusList = FormItem.createChoice(form, null, 2, new String[]{Localizer.getString(actionCode)}, asyncActions);
            form.addItem(statusList);
            items.addElement(statusList);
        }
        if (titleItem != null)
            form.showItem(titleItem);
        // Only whether confirmCommand is null matters here: the command appended is always the
        // shared MenuScreen.confirmCommand.
        if (confirmCommand != null)
            form.appendCommand(MenuScreen.confirmCommand);
        // A null second command removes the back command altogether.
        if (secondCommand != null)
            form.setBackCommand(secondCommand);
        else
            form.setBackCommand((Command) null);

        // Focus goes to the choice when there is one; without a choice the argument is null.
        form.setFocusedItem(statusList);
        // In the delete and move prompts the folder selector stays active, so a folder can still
        // be picked; onCommand deactivates it again.
        if ((mode == 2 || mode == 3) && messageList != null)
            messageList.setActive(true);
        showForm();
    }

    /**
     * Dispatches first by mode: the open-folder prompt (1), then the delete or move prompt (2 or
     * 3), then the ordinary list commands.
     */
    public final void onCommand(Command command, Item item, MenuScreen menu) {
        // The empty block waits until Account.lock is free before a command is handled, but does
        // no work while holding it.
        synchronized (Account.lock) {
        }
        // handle modal states
        if (mode == 1) {
            FolderList folderTree;
            Mailbox folder = (folderTree = ((Account) app).getFolders()).getSelected();
            // commit change
            if (command == MenuScreen.confirmCommand) {
                String folderName = folderTree.getKeys()[(short) folderTree.getSelectedIndex()];
                folder.selectable = true;
                navigator.handleUrl(app, Localizer.getFormattedString(209, new String[]{folderName}));
                return;
            } else if (command == MenuScreen.cancelCommand) {
                // Cancel marks the folder not selectable and, with no return, continues into the
                // general dispatch below while mode stays 1.
                folder.selectable = false;
            }
        }// delete or move confirmation
        else if (mode == 2 || mode == 3) {
            if (messageList != null)
                messageList.setActive(false);
            // remember that the confirmation is no longer wanted
            if (statusList != null && statusList.getSelectedIndex() >= 0) {
                // Setting 2 at 1 is what makes the delete and move commands skip their prompt
                // later; flushConfig writes the setting out.
                AccountManager.setIntSetting((short) 2, 1);
                AccountManager.flushConfig();
            }
            // continue
            if (command == MenuScreen.confirmCommand) {
                // For an active entry, delete passes true and move passes false to replyToSender;
                // an inactive entry goes through replyWithText in both cases.
                if (currentEntry.active) {
                    navigator.replyToSender((mode == 2), false);
                    return;
                }
                navigator.replyWithText(app, null);
                return;
            }// go back
            // Both back paths rebuild through openMessage, which puts mode back to 0.
            if (mode == 3) {
                int focusIndex = currentEntry.getCurrent().selectedIndex;
                refreshSelection(focusIndex);
                return;
            }// go back & reset selection
            Folder currentFolderState;
            openMessage(currentEntry, currentEntry.getCurrent().size(), (currentFolderState = currentEntry.getCurrent()).selectedIndex);
            showForm();
            return;
        }
        // The static help command sends a refresh request.
        if (command == helpCommand) {
            AppController.backend.sendRequest(AppController.buildRefreshRequest());
            return;
        } else if (command == exitCommand) {
            navigator.showMessageActions(app);
            return;
        } else if (command == backCommand) {
            navigator.showMessageInfo(app);
            return;
        } else if (command == MenuScreen.selectCommand && item != null) {
            // The paging rows seek the mailbox forward (true) or back (false) and send a request
            // with text 214; select on any other item does nothing.
            if (item == nextMarker) {
                mailbox.seek(true);
                AppController.backend.sendRequest(AppController.buildSimpleRequest(Localizer.getString(214)));
                return;
            } else if (item == previousMarker) {
                mailbox.seek(false);
                AppController.backend.sendRequest(AppController.buildSimpleRequest(Localizer.getString(214)));
                return;
            }
        } else {
            // go back to account list
            if (command == closeCommand) {
                // No return follows openFolder, so the remaining checks still run, and none of
                // them match closeCommand.
                navigator.openFolder(app);
            }
            // reset current account
            if (command == discardCommand) {
                // Calls markRange(false, true, false) on the folder and then sends a request with
                // text 213.
                mailbox.markRange(false, true, false);
                AppController.backend.sendRequest(AppController.buildSimpleRequest(Localizer.getString(213)));
                return;
            }
            // search
            if (command == searchCommand) {
                // The navigator saves its state before the search form takes over the display.
                navigator.saveState();
                new SettingsForm(navigator, app, true, Localizer.getString(Localizer.codeActionSearch)).showForm();
                return;
            }
            // compose
            if (command == composeCommand) {
                navigator.saveState();
                MessageViewScreen viewScreen = new MessageViewScreen(navigator);
                navigator.showScreen(viewScreen.createNameForm(viewScreen, app, true));
                return;
            }
            if (command == openLinkCommand) {
                // The link target is titleText, which is field 9 of the account.
                navigator.openLink(titleText, 10);
                return;
            }
            // select account list
            if (command == folderCommand) {
                AppController.backend.sendRequest(AppController.buildRequest((short) 4097, null, AppController.buildSimpleRequest(null), false));
                return;
            }
            int itemIndex;
            Folder currentFolderState;
            // The remaining commands act on mailbox.selectedIndex, set when getItemCommands or
            // populateList selected a row; it can be -1 when no message row was selected.
            itemIndex = (currentFolderState = mailbox).selectedIndex;
            // Details sends a nested request for an active entry and request 4101 otherwise.
            if (command == detailsCommand) {
                if (currentEntry.active) {
                    AppController.backend.sendRequest(AppController.buildNestedRequest((short) 0, AppController.buildSimpleRequest(null)));
                    return;
                }
                AppController.backend.sendRequest(AppController.buildRequest((short) 4101, null, AppController.buildSimpleRequest(null), true));
                return;
            } else if (command == deleteCommand) {
                // delete without asking
                if (AccountManager.getIntSetting((short) 2) == 1) {
                    if (currentEntry.active) {
                        navigator.replyToSender(true, false);
                        return;
                    }
                    navigator.replyWithText(app, null);
                    return;
                }
                // mode 2 must be set before showPrompt, so that the folder selector is activated
                // and onCommand treats the answer as a delete confirmation.
                mode = 2;
                showPrompt(MenuScreen.confirmCommand, MenuScreen.saveCommand, Localizer.getString(49), (short) 45, false);
                return;
            } else if (command == moveCommand) {
                int markedItems;
                // The number of marked messages fills in message 48.
                markedItems = mailbox.countMarked();
                if (AccountManager.getIntSetting((short) 2) == 1) {
                    if (currentEntry.active) {
                        navigator.replyToSender(false, false);
                        return;
                    }
                    navigator.replyWithText(app, null);
                    return;
                }
                mode = 3;
                // confirm or cancel move
                showPrompt(MenuScreen.confirmCommand, MenuScreen.saveCommand, Localizer.getFormattedString(48, new String[]{Integer.toString(markedItems)}), (short) 45, false);
                return;
            } else if (command == flagCommand || command == unflagCommand) {
                // The bounds check guards the read and the write of the flag, and an out-of-range
                // index only triggers a refresh.
                try {
                    mailbox.checkIndex(itemIndex);
                } catch (IndexOutOfBoundsException e) {
                    refreshSelection(mailbox.selectedIndex);
                    return;
                }
                // Inverts the marked flag of the selected message.
                boolean newFlag = !mailbox.markedFlags[itemIndex];
                mailbox.markedFlags[itemIndex] = newFlag;
                // anyMarked is kept in step with markedFlags. Setting a flag turns it on; clearing
                // one rescans all count entries and turns it off only when no flag is left
                // set.
                if (newFlag)
                    mailbox.anyMarked = true;
                else {
                    // Example: count 3 with flags false, true, false. Clearing index 1 leaves no
                    // flag set, the loop ends at 3, which equals count, so anyMarked turns off.
                    int counter = 0;
                    for (; counter < mailbox.count; counter++)
                        if (mailbox.markedFlags[counter])
                            break;

                    // no marked item left
                    if (counter == mailbox.count)
                        mailbox.anyMarked = false;
                }
                // A full rebuild is needed because anyMarked decides whether every row carries a
                // marker icon.
                refreshSelection(mailbox.selectedIndex);
                return;
            } else if (command == markReadCommand || command == markUnreadCommand) {
                // A read-state change updates only the focused row in place, without rebuilding
                // the list.
                synchronized (this) {
                    // Inverts the read toggle of the selected message.
                    mailbox.setToggle(mailbox.toggleFlags, itemIndex, !mailbox.toggleFlags[itemIndex]);
                    Item focusItem;
                    if ((focusItem = form.getFocusItem()) != null && focusItem instanceof FormItem) {
                        FormItem focusItemObj = (FormItem) focusItem;
                        String labelText;
                        if (command == markUnreadCommand) {
                            // Marking a row unread restores the second detail text, or text 202
                            // when it is empty, together with the date as the row's lines.
                            if (StringUtil.isEmpty(labelText = getItemDetail(false, itemIndex)))
                                labelText = Localizer.getString(202);
                            focusItemObj.setLines(new String[]{labelText, mailbox.dates[itemIndex]});
                            focusItemObj.setUnread(true, true);
                        } else {
                            focusItemObj.setUnread(false, true);
                        }
                        showForm();
                    }
                }
                return;
            }
        }
    }

    /**
     * Builds the context menu for one item and, in list mode, selects the matching message so that
     * later commands act on it.
     */
    public final Command[] getItemCommands(Item item) {
        String itemKey;
        int itemIndex;
        // An item with an empty key yields -1; message rows carry their mailbox index as the key.
        itemIndex = StringUtil.isEmpty(itemKey = item.getKey()) ? -1 : Integer.parseInt(itemKey);
        if (mode == 0 || mode == 7 || mode == 8) {
            // Indices outside the mailbox clear the selection with -1.
            if (itemIndex < 0 || itemIndex >= mailbox.size())
                mailbox.select(-1);
            else
                mailbox.select(itemIndex);
        }
        // Prompts, meaning any non-zero mode, get no context commands.
        if (mode != 0)
            return null;
        Vector contextCommands = new Vector();
        if (itemIndex > -1 && !currentEntry.hidden)
            contextCommands.addElement(detailsCommand);
        if (nextMarker == item)
            contextCommands.addElement(MenuScreen.selectCommand);
        else if (previousMarker == item)
            contextCommands.addElement(MenuScreen.selectCommand);
        // State is refreshed before anyMarked and the flags are read.
        mailbox.refreshState();
        if (itemIndex > -1) {
            // Example: a flagged row gets unflag, plus move while anything is marked. An unflagged
            // row gets delete and flag, plus move when another message is marked. Details comes
            // first unless the entry is hidden.
            if (mailbox.anyMarked)
                contextCommands.addElement(moveCommand);
            // check marked state
            if (mailbox.markedFlags[itemIndex]) {
                contextCommands.addElement(unflagCommand);
            } else {
                contextCommands.addElement(deleteCommand);
                contextCommands.addElement(flagCommand);
            }
        }
        // With setting 3 at 0, read or unread is offered according to the row's current state. At
        // 1, buildItem makes the rows two-line and neither command is offered.
        if (AccountManager.getIntSetting((short) 3) == 0) {
            if (itemIndex > -1 && item instanceof FormItem) {
                if (((FormItem) item).isUnread())
                    contextCommands.addElement(markReadCommand);
                else
                    contextCommands.addElement(markUnreadCommand);
            }
        }
        Command[] result = new Command[contextCommands.size()];
        contextCommands.copyInto(result);
        return result;
    }

    /**
     * Setting 1 picks which text leads. At 0 the first line is the getItemLabel text and the
     * second is the title; any other value swaps them.
     */
    private String getItemDetail(boolean first, int index) {
        if (AccountManager.getIntSetting((short) 1) == 0) {
            if (first)
                return getItemLabel(index);
            return mailbox.titles[index];
        }
        if (first)
            return mailbox.titles[index];
        return getItemLabel(index);
    }

    /**
     * For an inactive entry, or sort key 3, the text comes from per-message data chosen by the
     * message's mode; otherwise it is the sender name or address.
     */
    private String getItemLabel(int index) {
        String content = null;
        if (!currentEntry.active || currentEntry.sortKey == 3) {
            content = "";
            // one account only
            if (mailbox.modes[index] == 1 && AccountManager.getProtocol() == 1)
                content = mailbox.primaryTexts[index];
            // combine primary text with both entry lists
            else if (mailbox.modes[index] == 2) {
                StringBuffer buffer = new StringBuffer();
                Vector[] groups = new Vector[]{mailbox.toRecipients[index], mailbox.ccRecipients[index]};
                for (int g = 0; g < 2; g++) {
                    if (groups[g] == null)
                        continue;
                    boolean appended = false;
                    // separate entries once the first one was written
                    for (int m = 0; m < groups[g].size(); m++) {
                        String entry;
                        if (!StringUtil.isEmpty(entry = (String) groups[g].elementAt(m))) {
                            buffer.append(entry);
                            appended = true;
                        }
                        // After the first non-empty entry, a separator follows every later entry
                        // of that group, empty ones included; each group starts over.
                        if (appended)
                            buffer.append(';');
                    }
                }
                // Example: to holds a and b, cc is null and the primary text is p, giving buffer
                // a;b; and content p;a;b;. With an empty primary text, content starts from the
                // empty string and becomes ;a;b;.
                if (!StringUtil.isEmpty(mailbox.primaryTexts[index]))
                    content = mailbox.primaryTexts[index];
                if (buffer.length() > 0)
                    content = new StringBuffer().append(content).append(';').append(buffer.toString()).toString();
            }// fall back to account field
            else {
                // Otherwise the text is an account field, chosen by the message's account id and
                // field index.
                content = AccountManager.getAccountField(mailbox.accountIds[index], mailbox.accountFields[index]);
            }
            // use fallback texts instead
            if (StringUtil.isEmpty(content))
                content = getItemTitle(index);
        }// fall back to title
        else
            content = getItemTitle(index);
        return content;
    }

    /**
     * Returns the sender's display name, or the sender address when the name is empty.
     */
    private String getItemTitle(int index) {
        String text;
        text = StringUtil.isEmpty(mailbox.fromNames[index]) ? mailbox.fromAddrs[index] : mailbox.fromNames[index];
        return text;
    }

    /**
     * Creates the row for mailbox index itemIndex, adds it to the form itself and returns it so
     * the caller can track it.
     */
    private FormItem buildItem(int itemIndex) {
        FormItem item = null;
        // A row gets one status icon, plus a leading marker icon when any message is marked;
        // aligns has one slot more than icons and ends with 0. Example: with anyMarked true, icons
        // are marker and status and aligns are 2, 2, 0.
        int iconCount = 1 + (mailbox.anyMarked ? 1 : 0);
        int[] icons = new int[iconCount];
        int[] aligns = new int[iconCount + 1];
        // marker icon followed by status icon
        if (mailbox.anyMarked) {
            icons[0] = (mailbox.markedFlags[itemIndex] ? 1049283 : 1049284);
            // States 1 and 3 use one icon pair and all other states use another; iconFlags picks
            // within the pair.
            if (mailbox.states[itemIndex] == 1 || mailbox.states[itemIndex] == 3) {
                icons[1] = mailbox.iconFlags[itemIndex] ? 1049285 : 1049280;
            } else {
                icons[1] = mailbox.iconFlags[itemIndex] ? 1049286 : 1049281;
            }
            aligns[0] = 2;
            aligns[1] = 2;
            aligns[2] = 0;
        }// status icon only
        else {
            if (mailbox.states[itemIndex] == 1 || mailbox.states[itemIndex] == 3) {
                icons[0] = mailbox.iconFlags[itemIndex] ? 1049285 : 1049280;
            } else {
                icons[0] = mailbox.iconFlags[itemIndex] ? 1049286 : 1049281;
            }
            aligns[0] = 2;
            aligns[1] = 0;
        }// make item accessible
        String body;
        if (StringUtil.isEmpty(body = getItemDetail(true, itemIndex)))
            body = Localizer.getString(202);
        // An empty first detail text is shown as text 202.
        item = FormItem.createListItem(form, new String[]{body}, icons, aligns, false, false, (short) 4);
        // States 0 and 2 get the bold font.
        if (mailbox.states[itemIndex] == 0 || mailbox.states[itemIndex] == 2) {
            item.setFont(font);
        }
        // show a second line with details
        if (AccountManager.getIntSetting((short) 3) == 1) {
            item.setTwoLine(true);
            String secondText;
            if (StringUtil.isEmpty(secondText = getItemDetail(false, itemIndex)))
                secondText = Localizer.getString(202);
            item.setLines(new String[]{secondText, mailbox.dates[itemIndex]});
        }
        // The key stores the mailbox index, and getItemCommands parses it back; rows built in
        // reverse still carry their true index.
        item.setKey(Integer.toString(itemIndex));
        form.addItem(item);
        return item;
    }

    /**
     * Removes every tracked item and both paging rows from the form and starts an empty list, so a
     * new build does not stack on earlier rows.
     */
    private synchronized void clearItems() {
        for (int i = 0; i < items.size(); i++) {
            Item item = (Item) items.elementAt(i);
            form.removeItem(item);
        }
        items = new Vector();
        // remove scroll items
        if (previousMarker != null) {
            form.removeItem(previousMarker);
            previousMarker = null;
        }
        if (nextMarker != null) {
            form.removeItem(nextMarker);
            nextMarker = null;
        }
    }

}
