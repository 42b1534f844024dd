/*
 * Builds mail sync requests for the current account and turns the server's XML replies into
 * account fields, folder lists, message pages and screens. The public request methods create or
 * reuse a SyncClient as currentAccount, pack MessageItem objects into an array and send it through
 * sendSyncRequest with a SyncClient tag that names the request kind. showDialog later receives the
 * reply together with that tag and branches on it. It writes account data either into lastFields,
 * for an account not yet committed, or through AccountManager, parses folders and messages into
 * the account's FolderList, and pushes result screens. The upgrade prompt and onCommand share
 * linkCommand, upgradeCommand, backCommand and the reply saved on the SyncClient; setupAccount and
 * showDialog share the static ViewController.online flag.
 */
package emailapp.mailbox;

import emailapp.account.AccountManager;
import emailapp.account.Attachment;
import emailapp.account.Folder;
import emailapp.account.FolderList;
import emailapp.account.Mailbox;
import emailapp.account.MessageRecord;
import emailapp.command.CommandHolder;
import emailapp.compose.MessageViewScreen;
import emailapp.config.AccountSettings;
import emailapp.core.AppController;
import emailapp.lang.Localizer;
import emailapp.protocol.Response;
import emailapp.sync.MessageItem;
import emailapp.sync.SyncClient;
import emailapp.ui.FormItem;
import emailapp.ui.Item;
import emailapp.ui.MenuScreen;
import emailapp.util.StringUtil;
import emailapp.xml.XmlCursor;
import emailapp.xml.XmlDocument;

import java.util.Date;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Command;

/**
 * Request tags are Short objects compared with ==, so every sender must pass the SyncClient
 * constants themselves; an equal but separate Short would match no branch in showDialog.
 */
public final class MailboxController extends ViewController {

    /**
     * Created in the UPGRADE_CHECK branch of showDialog and matched by identity in onCommand to
     * follow or open the upgrade link.
     */
    private Command linkCommand = null;
    /**
     * Set in showDialog to a cancel command when the upgrade status is 205, or to
     * MenuScreen.exitCommand when it is 405; onCommand compares against it to decide between
     * exiting and confirming.
     */
    private Command upgradeCommand = null;
    /**
     * Set by onCommand to MenuScreen.confirmCommand before the confirmation form is shown;
     * choosing it replays the reply saved during the version check.
     */
    private Command backCommand = null;
    private static boolean busy = false;
    /**
     * showProgress resets this to 0; showDialog treats only the value 3 specially, adding a
     * default account after a REGISTER reply.
     */
    private short requestState = -1;

    public MailboxController(MainController controller) {
        super(controller);
    }

    /**
     * Reads field 20 of the account whose index is s, widening the short to an int for
     * AccountManager.
     */
    public static String lookupString(short s) {
        return AccountManager.getAccountField((int) s, (short) 20);
    }

    /**
     * Starts a sign-in for an account that already has a record: builds a SyncClient from the
     * record's fields and hands off to showStatus, which sends the LOGIN batch. The stored record
     * for provider is preferred; lastFields, the account still being set up, is the fallback, and
     * with neither a notice is shown and nothing is sent. text is kept in selectedId and passed on
     * to the client.
     */
    public final void showError(int provider, String text, String localizedStr, String password) {
        String[] fields = AccountManager.getAccountRecord(provider);
        if (fields == null) fields = this.lastFields;
        if (fields == null) {
            showNotice(Localizer.getString(Localizer.MISSING_ACCOUNT), false);
            return;
        }
        // Field 0 holds the provider number; a non-numeric value throws NumberFormatException here
        // before any request is built.
        int providerId = Integer.parseInt(fields[0]);

        String subject = ViewController.buildSubject(fields);
        String note = "";
        this.selectedId = text;
        String selectedId = this.selectedId;
        String server = fields[2];
        String user = fields[8];
        String pass = fields[9];
        String key = fields[12];
        String vendor = fields[15];
        String serverUrl = "mailclient:MC2.8.2$Carrier@SE.Device.Prld";
        boolean locked = AccountManager.isAccountLocked(provider);

        // The digest covers the subject built from the fields plus the provider number, so it
        // changes whenever either changes and is written back only then.
        String hashInput = subject + fields[0];
        String digest = AccountManager.md5Hex(hashInput);
        String currentDigest = StringUtil.isEmpty(fields[10]) ? "" : fields[10];
        if (digest.compareTo(currentDigest) != 0) {
            // An account still being set up lives only in lastFields, so the digest is updated
            // there; otherwise it is persisted to field 10 of the stored record.
            if (this.lastFields == null) {
                AccountManager.setAccountField(provider, 10, digest, true);
            } else {
                this.lastFields[10] = digest;
            }
        }

        // The new client replaces currentAccount, so every later request in this class uses these
        // credentials until another client is set.
        this.setCurrentAccount(new SyncClient(server, digest, (short) providerId, user, note,
                subject, key, pass, selectedId, serverUrl, vendor,
                (short) 3, this, this.owner, locked, password,
                AppController.store));
        this.showStatus(localizedStr, providerId);
    }

    /**
     * Sends the LOGIN batch and shows text as progress. Items are added in a fixed order and the
     * array keeps it: an optional request when the provider is not flagged, an optional request
     * when the account is unlocked and has no address in field 20, an optional contacts item when
     * provider has flag 0, then the inbox request and inbox header request that are always
     * present. The reply arrives in showDialog's LOGIN branch.
     */
    public final void showStatus(String text, int provider) {
        Vector items = new Vector(3);

        // lastFields wins when present and locked then stays false; only a stored account's lock
        // state is read, from the selected index.
        String[] fields = this.lastFields;
        boolean locked = false;
        if (fields == null) {
            fields = AccountManager.getAccountRecord(AccountManager.getSelectedIndex());
            locked = AccountManager.isAccountLocked(AccountManager.getSelectedIndex());
        }

        int providerId = Integer.parseInt(fields[0]);
        // A flagged provider skips the first request; the LOGIN reply branch later fills address,
        // name and notification defaults for such providers.
        boolean providerFlagged = AccountManager.isProviderFlagged(providerId);

        if (!providerFlagged) {
            MessageItem catReq = MessageItem.newRequest(null, this.currentAccount.getAuthParams());
            catReq.settings.setOption((short) 300, false, 1, null);
            items.addElement(catReq);
        }

        // Field 20 receives the address from the LOGIN or REGISTER reply, so this request is only
        // needed until an address is known.
        if (!locked && (fields == null || fields[20].length() == 0)) {
            MessageItem fwdReq = MessageItem.newRequest(null, this.currentAccount.getAuthParams());
            fwdReq.settings.setOption((short) 300, false, 3, null);
            items.addElement(fwdReq);
        }

        // Note that this flag is read for the provider argument, while the fields above come from
        // lastFields or the selected account.
        if (AccountManager.hasProviderFlag(provider, 0)) {
            MessageItem contactsSyncItem = MessageItem.newItem(null,
                    this.currentAccount.getAuthParams(), 0);
            contactsSyncItem.settings.status[0] = AccountSettings.statusValues[0];
            items.addElement(contactsSyncItem);
        }
        // Options 3 and 0 are both set to 0 on the inbox request.
        MessageItem inboxReq = MessageItem.newItem((MessageItem) null,
                this.currentAccount.getAuthParams());
        inboxReq.settings.setOption((short) 3, false, 0, null);
        inboxReq.settings.setOption((short) 0, false, 0, null);
        items.addElement(inboxReq);

        // sync true makes buildMessageItem set option 201 to 0, and the final flag marks this
        // header request as the inbox one.
        MessageItem inboxHeaders = this.buildMessageItem(true, -1, "Inbox", "", "", "", true);
        items.addElement(inboxHeaders);

        this.owner.showMessage(text, -1, false);

        // copyInto keeps the Vector's insertion order, so the server sees the items in the order
        // they were added above.
        MessageItem[] reqArray = new MessageItem[items.size()];
        items.copyInto(reqArray);
        ((SyncClient) this.currentAccount).sendSyncRequest(reqArray, SyncClient.LOGIN, this.owner);
    }

    /**
     * Creates a client for a new account and either saves it right away or asks the server to turn
     * notifications off. With server null the first queued entry in entries supplies server, user,
     * password, port and sync key, and is removed; an empty queue returns with nothing changed.
     * Explicit data with a non-empty sync key and server is stored and runs action 5; any other
     * call ends with showSetting of type 1 in setup mode.
     */
    public final void setupAccount(String server, String user, String pass, int port,
                                   boolean enabled, boolean useEmail,
                                   String syncKey, String ozKey, String colData) {
        boolean hadLastFields = true;

        // Without explicit account data the next queued entry is used
        if (server == null) {
            hadLastFields = false;
            if (this.entries.size() == 0) return;
            String[] accountFields = (String[]) this.entries.firstElement();
            server = accountFields[0]; user = accountFields[1]; pass = accountFields[2];
            // entries hold String arrays whose index 3 must be a decimal port; anything else
            // throws before the entry is removed, so the same entry stays queued.
            port = Integer.parseInt(accountFields[3]);
            syncKey = accountFields[4];
            this.entries.removeElementAt(0);
        }

        // Set before sending so that showDialog treats the next reply only as a cue to refresh,
        // whatever it contains.
        ViewController.online = true;
        this.setCurrentAccount(new SyncClient(user, server, (short) port, pass, "",
                syncKey, "", "", "", "mailclient:MC2.8.2$Carrier@SE.Device.Prld", "",
                (short) 3, this, this.owner, useEmail, null, AppController.store));

        // Only explicitly passed account data is stored; a queued entry never reaches storeAccount
        // even with a sync key.
        if (hadLastFields
                && !StringUtil.isEmpty(syncKey)
                && !StringUtil.isEmpty(server)) {
            this.storeAccount(server, user, pass, Integer.toString(port), syncKey, ozKey, colData);
            this.owner.showMessage(Localizer.getString(8), -1, true, false);
            this.currentAccount.runAction(5, new String[]{""});
            return;
        }
        String msgType = enabled ? Localizer.getString(9) : Localizer.getString(8);
        this.owner.showMessage(msgType, -1, false);
        // Type 1 with status true selects the NOTIFICATIONS_OFF_SETUP tag, whose failures show
        // plain forms in showDialog.
        this.showSetting(null, null, null, false, 1, true);
    }

    /**
     * Sends a single command item tagged UPGRADE_CHECK and records loading in
     * currentAccount.upgrading. With loading true a fresh client for the default provider is built
     * first; with false the current client is reused, which is how showDialog restarts the check
     * after a version mismatch or a 405 reply.
     */
    public final void setLoading(boolean loading) {
        short provider = AccountManager.getDefaultProvider();
        Date now = new Date(System.currentTimeMillis());
        // The millisecond clock is cast to int, so only its low 32 bits survive and the text may
        // be negative; for example 4294967396 ms becomes "100".
        String timestamp = Integer.toString((int) now.getTime());

        if (loading) {
            // If construction throws, the previous currentAccount stays in place and the request
            // below goes out through it.
            try {
                this.setCurrentAccount(new SyncClient(
                    AccountManager.getAccountField((int) provider, (short) 1),
                    timestamp, provider, "15555550100", null, null, "",
                    "user@mail.example", null,
                    "mailclient:MC2.8.2$Carrier@SE.Device.Prld", "",
                    (short) 3, this, this.owner, false, null,
                    AppController.store));
            } catch (Exception e) {
                new StringBuffer().append("Exception caught creating upgrade request").append(e.toString()).toString();
            }
        }

        MessageItem commandItem = MessageItem.newCommand(null,
                this.currentAccount.getAuthParams());

        String localizedStr = Localizer.getString(218);
        MessageItem[] reqArray = new MessageItem[1];
        reqArray[0] = commandItem;
        Short tag = SyncClient.UPGRADE_CHECK;
        // The upgrading flag decides later whether failures use plain or option forms, whether an
        // up-to-date notice is shown, and how onCommand reacts to the cancel command.
        this.currentAccount.upgrading = loading;

        this.owner.showMessage(localizedStr, -1, false);
        ((SyncClient) this.currentAccount).sendSyncRequest(reqArray, tag, this.owner);
    }

    /**
     * Sends a single registration request tagged REGISTER through a new client for the default
     * provider, after resetting requestState to 0. The progress text depends on the new client's
     * upgrading flag: string 218 when set, otherwise 215; the initial string 5 is always replaced
     * before use.
     */
    public final void showProgress(int provider) {
        this.requestState = 0;

        short providerId = (short) provider;
        Date now = new Date(System.currentTimeMillis());
        String timestamp = Integer.toString((int) now.getTime());

        this.setCurrentAccount(new SyncClient(
            AccountManager.getAccountField((int) providerId, (short) 1),
            timestamp, providerId, "15555550100", null, null, "",
            "user@mail.example", null,
            "mailclient:MC2.8.2$Carrier@SE.Device.Prld", "",
            (short) 3, this, this.owner, false, null,
            AppController.store));

        String localizedStr = Localizer.getString(5);
        MessageItem requestItem = MessageItem.newRequest(null,
                this.currentAccount.getAuthParams());
        // Option 300 is set to 0 here; showStatus uses 1 and 3 for its optional requests.
        requestItem.settings.setOption((short) 300, false, 0, null);

        if (this.currentAccount.upgrading) {
            localizedStr = Localizer.getString(218);
        } else {
            localizedStr = Localizer.getString(215);
        }

        MessageItem[] reqArray = new MessageItem[1];
        reqArray[0] = requestItem;
        Short tag = SyncClient.REGISTER;

        boolean upgrading = this.currentAccount.upgrading;
        this.owner.showMessage(localizedStr, -1, false);
        ((SyncClient) this.currentAccount).sendSyncRequest(reqArray, tag, this.owner);
    }

    /**
     * true maps to type 0 and the NOTIFICATIONS_ALL tag, false to type 1 and the NOTIFICATIONS_OFF
     * tag.
     */
    public final void setSyncMode(boolean enabled) {
        this.showSetting(null, null, null, false, enabled ? 0 : 1, false);
    }

    /**
     * Sends one category item whose mode is categoryModes[type]. Tag choice: type 0 gives
     * NOTIFICATIONS_ALL, type 1 with status gives NOTIFICATIONS_OFF_SETUP, and every other
     * combination gives NOTIFICATIONS_OFF. The reply branch in showDialog writes "all" or "off"
     * into field 19 to match.
     */
    private void showSetting(String text, String host, String pass, boolean enabled, int type, boolean status) {
        MessageItem categoryItem = MessageItem.newItem(
            null,
            this.currentAccount.getAuthParams(),
            null,
            null,
            null,
            type
        );

        // type indexes categoryModes directly, so it must be within that array's bounds.
        categoryItem.settings.categoryMode[0] = AccountSettings.categoryModes[type];
        Short tag = SyncClient.NOTIFICATIONS_OFF;

        if (type == 1 && status) {
            tag = SyncClient.NOTIFICATIONS_OFF_SETUP;
        }

        if (type == 0) {
            tag = SyncClient.NOTIFICATIONS_ALL;
        }

        MessageItem[] reqArray = new MessageItem[1];
        reqArray[0] = categoryItem;
        ((SyncClient) this.currentAccount).sendSyncRequest(reqArray, tag, this.owner);
    }

    /**
     * Sends one outgoing message item tagged ATTACHMENTS. The sender name is accountName, or
     * fallbackName when accountName is empty. The to array is passed in two argument positions.
     * showDialog reads the result code at index 5 and, on success, shows a timed form whose next
     * step may come from the saved screen arguments.
     */
    public final void showAttachments(String[] to, String subject, String body, String[] cc, String[] bcc) {
        MessageItem requestItem = MessageItem.newRequest(
            null,
            this.currentAccount.getAuthParams(),
            "", "", "", "",
            subject,
            StringUtil.isEmpty(this.currentAccount.accountName)
                ? this.currentAccount.fallbackName
                : this.currentAccount.accountName,
            this.currentAccount.folderPath,
            to,
            to,
            cc,
            bcc,
            AccountManager.getCurrentDateString(),
            body
        );

        MessageItem[] reqArray = new MessageItem[1];
        reqArray[0] = requestItem;
        ((SyncClient) this.currentAccount).sendSyncRequest(reqArray, SyncClient.ATTACHMENTS, this.owner);
    }

    /**
     * Sends one message item tagged MESSAGE_LIST, carrying the mailbox, message id and the two
     * extra arrays besides the usual header fields. In the reply, result code 274 is not treated
     * as an error but as a refresh state, which changes the confirmation text from string 6 to
     * string 7.
     */
    public final void showMessageList(String[] to, String[] cc,
                                       String[] bcc, String subject, String body,
                                       String mailbox, String id, String[] flash, String[] presubmitPlainInfo) {
        MessageItem requestItem = MessageItem.newItem(
            null,
            this.currentAccount.getAuthParams(),
            mailbox,
            id,
            "",
            "",
            subject,
            StringUtil.isEmpty(this.currentAccount.accountName)
                ? this.currentAccount.fallbackName
                : this.currentAccount.accountName,
            this.currentAccount.folderPath,
            null,
            to,
            cc,
            bcc,
            AccountManager.getCurrentDateString(),
            body,
            flash,
            presubmitPlainInfo
        );

        MessageItem[] reqArray = new MessageItem[1];
        reqArray[0] = requestItem;
        ((SyncClient) this.currentAccount).sendSyncRequest(reqArray, SyncClient.MESSAGE_LIST, this.owner);
    }

    /**
     * Sends one message item tagged THREAD; the reply's result code is read at index 4, and
     * success leads to screen command 4098.
     */
    public final void showThread(String[] to, String[] cc, String[] bcc,
                                  String subject, String body, String mailbox, String id) {
        MessageItem requestItem = MessageItem.newItem(
            null,
            this.currentAccount.getAuthParams(),
            mailbox,
            id,
            "", "",
            subject,
            StringUtil.isEmpty(this.currentAccount.accountName)
                ? this.currentAccount.fallbackName
                : this.currentAccount.accountName,
            this.currentAccount.folderPath,
            null,
            to,
            cc,
            bcc,
            AccountManager.getCurrentDateString(),
            body
        );

        MessageItem[] reqArray = new MessageItem[1];
        reqArray[0] = requestItem;
        ((SyncClient) this.currentAccount).sendSyncRequest(reqArray, SyncClient.THREAD, this.owner);
    }

    /**
     * Same fields as showThread, but built as a command item and tagged RECORDS; the reply's
     * result code is read at index 12, and success leads to screen command 4099.
     */
    public final void showRecords(String[] to, String[] cc, String[] bcc,
                                   String subject, String body, String mailbox, String id) {
        MessageItem requestItem = MessageItem.newCommand(
            null,
            this.currentAccount.getAuthParams(),
            mailbox,
            id,
            "",
            "",
            subject,
            StringUtil.isEmpty(this.currentAccount.accountName)
                ? this.currentAccount.fallbackName
                : this.currentAccount.accountName,
            this.currentAccount.folderPath,
            null,
            to,
            cc,
            bcc,
            AccountManager.getCurrentDateString(),
            body
        );

        MessageItem[] reqArray = new MessageItem[1];
        reqArray[0] = requestItem;
        ((SyncClient) this.currentAccount).sendSyncRequest(reqArray, SyncClient.RECORDS, this.owner);
    }

    public final void showFolder(Mailbox mailbox, String[] ids, String path,
                                  String[] uids, Folder preloadedFolder, boolean hasSelection) {
        // One request is built per pair of id and uid, using the shorter array.
        // For example, 3 uids and 5 ids give 3 requests plus the trailing header
        // item, 4 in all.
        int reqCount = uids.length < ids.length ? uids.length : ids.length;
        // A full page means the request count equals the number of messages already in the
        // preloaded page; for example 20 ids against a 20-message page.
        boolean fullPage = (reqCount == preloadedFolder.size());

        // The extra slot at the end always holds the header request, so an empty id list still
        // sends one item.
        MessageItem[] reqArray = new MessageItem[reqCount + 1];
        Folder current = preloadedFolder;

        for (int i = 0; i < reqCount; i++) {
            reqArray[i] = MessageItem.newRequest(
                null,
                this.currentAccount.getAuthParams(),
                mailbox.displayName,
                ids[i],
                path,
                uids[i]
            );
        }

        // A full page moves on to the next page of the folder
        if (fullPage && !current.ready) {
            if (current.next == null) {
                current.update(false, true, false);
            } else {
                current = current.next;
                current.reload();
            }
        } else {
            current.reload();
        }

        // The header request takes its state from current, which may by now be the next page; sync
        // is on unless that page is viewing earlier messages.
        reqArray[reqCount] = this.buildMessageItem(
            !current.viewingPrev, 0,
            mailbox.displayName, path, current.selectedName, current.selectedKey, false);

        ((SyncClient) this.currentAccount).sendSyncRequest(reqArray, SyncClient.FOLDER, this.owner);
    }

    /**
     * Sends one item that sets status flag 3 to seen for the message actionId in folder, tagged
     * FOLDER_INFO_ON or FOLDER_INFO_OFF. On success showDialog writes 1 or 0 into the selected
     * message's state.
     */
    public final void showFolderInfo(Mailbox folder, String actionId, boolean seen) {
        short[] statusFlags = new short[1];
        statusFlags[0] = 3;

        MessageItem requestItem = MessageItem.newItem(
            null,
            this.currentAccount.getAuthParams(),
            folder.displayName,
            actionId,
            "", "",
            statusFlags,
            new boolean[]{seen}
        );

        MessageItem[] reqArray = new MessageItem[1];
        reqArray[0] = requestItem;

        Short tag = seen ? SyncClient.FOLDER_INFO_ON : SyncClient.FOLDER_INFO_OFF;
        ((SyncClient) this.currentAccount).sendSyncRequest(reqArray, tag, this.owner);
    }

    /**
     * Returns true, sending nothing, only when checkPending is set and the client reports that
     * folder already matches currentTime. Otherwise one item tagged CHANGE is sent with option 109
     * set to changeCode and option 110 set to 1024, and false is returned; the reply is parsed
     * with message content in showDialog's CHANGE branch.
     */
    public final boolean loadPage(int changeCode, int changeIndex, Mailbox folder, String actionId, String currentTime, String authParams, Vector absMoveInfo, boolean checkPending) {
        boolean ok = true;
        if (!checkPending || !this.currentAccount.matchesFolder(folder, currentTime)) {
            MessageItem requestItem = MessageItem.newItem(
                null,
                this.currentAccount.getAuthParams(),
                folder.displayName,
                currentTime,
                actionId,
                authParams
            );
            requestItem.settings.setOption((short) 109, false, changeCode, "");
            requestItem.settings.setOption((short) 110, false, 1024, "");

            MessageItem[] reqArray = new MessageItem[1];
            reqArray[0] = requestItem;
            ((SyncClient) this.currentAccount).sendSyncRequest(reqArray, SyncClient.CHANGE, this.owner);
            ok = false;
        }
        return ok;
    }

    /**
     * Shows message and then sends one header request tagged HEADERS for folder; sync picks the
     * value of option 201 in buildMessageItem.
     */
    public final void loadFolder(boolean sync, int reason, Mailbox folder, String actionId, String title, String footer, String message) {
        MessageItem requestItem = this.buildMessageItem(sync, 0, folder.displayName, actionId, title, footer, false);
        this.owner.showMessage(message, -1, false);

        MessageItem[] reqArray = new MessageItem[1];
        reqArray[0] = requestItem;
        ((SyncClient) this.currentAccount).sendSyncRequest(reqArray, SyncClient.HEADERS, this.owner);
    }

    /**
     * Builds the header request shared by showStatus, showFolder and loadFolder. It always sets
     * option 205 to -1 and option 200 to 1, and sets option 201 to 0 when sync is true or 1 when
     * it is false.
     */
    private MessageItem buildMessageItem(boolean sync, int reason, String mailboxName,
                                          String actionId, String currentTime, String authParams, boolean inbox) {
        MessageItem requestItem = MessageItem.newItem(
            null,
            this.currentAccount.getAuthParams(),
            reason,
            mailboxName,
            actionId,
            currentTime,
            authParams,
            inbox
        );
        requestItem.settings.setOption((short) 205, false, -1, "");
        requestItem.settings.setOption((short) 200, false, 1, "");
        requestItem.settings.setOption((short) 201, false, sync ? 0 : 1, "");
        return requestItem;
    }

    /**
     * Central reply handler. actionId carries a result or error code and requestType carries the
     * tag sent with the request. The method first checks the online flag, then special codes 205
     * and 405, then any other positive code as an error. Only codes of 0 or below, and a 205 that
     * passes the version check, reach the per-tag branches. Most paths end by pushing a screen or
     * sending the next request, and most return early.
     */
    public final void showDialog(int actionId, String text, Response response, Object requestType, CommandHolder sourceCommand) {
        Short reqState = (Short) requestType;
        // response must be an XmlDocument; any other Response type throws ClassCastException here.
        XmlDocument doc = (XmlDocument) response;
        // setupAccount sets online before sending. The first response after that only triggers a
        // refresh and clears the flag; the response itself is not examined.
        if (ViewController.online) {
            ViewController.online = false;
            this.owner.sendRequest(AppController.buildRefreshRequest());
            return;
        }

        // A 205 that arrives while neither retryAllowed nor upgrading is set is not taken here and
        // goes through the error path below, because 205 is positive.
        if (actionId == 205 && (SyncClient.retryAllowed || this.currentAccount.upgrading)) {
            String payload = doc.getPayload();
            String deviceInfo = XmlDocument.getChildText(payload, "DevInf");
            String reportedVersion = XmlDocument.getChildText(deviceInfo, "SwV");
            // Setting 10 holds the last client version the user acknowledged; onCommand stores it
            // when an upgrade prompt with status 205 is answered.
            String storedVersion = AccountManager.getSetting((short) 10);
            // Unknown or changed client version: check for an upgrade first
            if (StringUtil.isEmpty(storedVersion)
                    || !StringUtil.isEmpty(storedVersion) && !storedVersion.equals(reportedVersion)) {
                ((SyncClient) this.currentAccount).lastResponse = doc;
                ((SyncClient) this.currentAccount).lastRequest = requestType;
                this.setLoading(false);
                return;
            }
            // Versions match, so further checks stop, and the reply continues to the per-tag
            // handling below rather than the error path.
            SyncClient.retryAllowed = false;
        } else if (actionId == 405) {
            // Any 405 starts an upgrade check with the current client; the DevID read is not kept.
            String deviceInfo = XmlDocument.getChildText(doc.getRoot(), "Devinf");
            XmlDocument.getChildText(deviceInfo, "DevID");
            this.setLoading(false);
            return;
        } else if (actionId > 0) {
            // A valid 407 reply sets bit 2 in field 14 and then sends a pair request wrapping a
            // logout request. For example a stored value "5" becomes "7", while "6" already has
            // the bit and is not rewritten. An unsaved account keeps the change in lastFields.
            if (actionId == 407 && doc != null && doc.valid) {
                int index = AccountManager.getSelectedIndex();
                if (index != -1) {
                    String flagText = AccountManager.getAccountString(index, 14);
                    int flags = 0;
                    if (!StringUtil.isEmpty(flagText)) {
                        flags = AccountManager.parseIntOr(flagText, 0);
                    }
                    if ((flags & 2) == 0) {
                        AccountManager.setAccountField(index, 14, String.valueOf(flags | 2), true);
                    }
                } else if (this.lastFields != null) {
                    int flags = AccountManager.parseIntOr(this.lastFields[14], 0);
                    this.lastFields[14] = String.valueOf(flags | 2);
                }
                AppController.backend.sendRequest(
                    AppController.buildPairRequest(this.owner.getSavedArgs(),
                        AppController.buildLogoutRequest()));
                return;
            }

            // A valid 401 leads to a retry screen and keeps the pending account fields; every
            // other error commits them with false before anything is shown.
            boolean retryCredentials = (actionId == 401) && doc.valid;
            if (!retryCredentials) {
                this.commitFields(false);
            }

            if (!StringUtil.isEmpty(this.currentAccount.pendingText)) {
                this.currentAccount.pendingText = "";
            }

            int index = AccountManager.getSelectedIndex();
            // REGISTER can only arrive here with requestState 3 if it was changed after
            // showProgress; in that case a default account entry is added under the selected
            // index.
            if (this.requestState == 3 && requestType == SyncClient.REGISTER
                    && index >= 0) {
                AccountManager.addAccount(0,
                    AccountManager.getAccountField(0, (short) 0),
                    "", "", false, "", "", index, "", "off", "");
            }

            // Any 407 reaching this point had no valid document. It is retried only when both the
            // provider setting and the record have field 7 equal to "1" and a pending command
            // exists; otherwise string 107 is shown.
            if (actionId == 407 && index >= 0) {
                String[] record = AccountManager.getAccountRecord(index);
                if ("1".equals(AccountManager.getAccountField(
                        AccountManager.parseIntOr(record[0], -1), (short) 7))
                    && "1".equals(record[7])) {
                    CommandHolder current = this.currentAccount.pendingRequest.source;
                    if (current != null) {
                        // Resend the pending request with the stored credentials
                        CommandHolder replacement = new CommandHolder(current);
                        // A pending command whose target is not a MessageItem array ends handling
                        // here without any screen.
                        if (!(replacement.target instanceof MessageItem[])) return;
                        for (int x = 0; x < ((MessageItem[]) replacement.target).length; x++) {
                            // Each item of the copied command gets the record's subject and
                            // decrypted password, so the resumed request is sent with the stored
                            // credentials.
                            String subject = ViewController.buildSubject(record);
                            String password = AccountManager.decryptPassword(record);
                            ((MessageItem[]) replacement.target)[x].setField(subject, password);
                        }
                        this.currentAccount.resume(replacement);
                        if (replacement.command != null) {
                            replacement.command.updateStatus(Localizer.getString(Localizer.RETRY_MESSAGE), 10, null, replacement.data);
                        }
                        return;
                    }
                }
                this.showNotice(Localizer.getString(107), true);
                return;
            }

            if (retryCredentials) {
                MenuScreen retryScreen = MessageViewScreen.createOptionForm(1114674,
                    Localizer.getString(108),
                    this.owner, AppController.buildPairRequest(this.owner.getSavedArgs(), AppController.buildLogoutRequest()));
                this.owner.pushScreen(retryScreen);
                return;
            }

            Object[] requestMsg;
            // An invalid 401 clears provider flag 0 after a LOGIN. For LOGIN, PROFILE or when no
            // account is selected it shows the server text as a notice; otherwise it prepares
            // request 274 as the follow-up.
            if (actionId == 401) {
                if (requestType == SyncClient.LOGIN
                    && AccountManager.hasProviderFlag(this.currentAccount.getAccountIndex(), 0)) {
                    AccountManager.setProviderFlag(this.currentAccount.getAccountIndex(), 0, false);
                }
                if (requestType == SyncClient.LOGIN || requestType == SyncClient.PROFILE
                        || AccountManager.getSelectedIndex() == -1) {
                    this.showNotice(text, true);
                    return;
                }
                requestMsg = AppController.buildIntRequest(274);
            } else {
                // Other codes continue with the screen's selected data when there is any, hiding
                // the loading indicator; otherwise request -1 is the follow-up.
                requestMsg = this.getSelectedData();
                if (requestMsg == null) {
                    requestMsg = AppController.buildIntRequest(-1);
                } else {
                    this.hideLoading();
                }
            }

            // Failed upgrade checks and failed setup notification requests get a plain form; every
            // other failure gets an option form, and code 2010 replaces the server text with
            // string 96.
            int exitAlert = 0;
            if (requestType != null && requestType == SyncClient.UPGRADE_CHECK) {
                exitAlert = 1;
            } else if (requestType != null && requestType == SyncClient.NOTIFICATIONS_OFF_SETUP) {
                exitAlert = 1;
            }

            MenuScreen err;
            if (exitAlert != 0) {
                err = MessageViewScreen.createPlainForm(1114674,
                    text, this.owner, requestMsg);
            } else {
                if (actionId == 2010) {
                    text = Localizer.getString(96);
                }
                err = MessageViewScreen.createOptionForm(1114674, text, this.owner, requestMsg);
            }

            this.owner.pushScreen(err);
            return;
        }

        boolean showMsg = false;
        // Alert text from the reply is shown only after the branch below finishes; branches that
        // return early never show it.
        String remaining = alertData(doc);
        if (!StringUtil.isEmpty(remaining)) {
            showMsg = true;
        }

        // Notification replies: result code index 15. An error or 404 shows string 83 for code 406
        // and string 105 otherwise, with a plain form only in setup mode. Success records "all" or
        // "off" in field 19, in lastFields for an unsaved account or in the selected stored
        // record, then shows a timed confirmation.
        if (reqState == SyncClient.NOTIFICATIONS_ALL
                || reqState == SyncClient.NOTIFICATIONS_OFF
                || reqState == SyncClient.NOTIFICATIONS_OFF_SETUP) {
            short code = doc.getCode((short) 15);
            boolean isError = doc.isError(code);

            if (isError || code == 404) {
                MenuScreen failure;
                if (reqState == SyncClient.NOTIFICATIONS_OFF_SETUP) {
                    failure = MessageViewScreen.createPlainForm(1114674,
                        code == 406 ? Localizer.getString(83) : Localizer.getString(105), this.owner, null);
                } else {
                    failure = MessageViewScreen.createOptionForm(1114674,
                        code == 406 ? Localizer.getString(83) : Localizer.getString(105), this.owner, null);
                }
                this.owner.pushScreen(failure);
                return;
            }
            int index = AccountManager.getSelectedIndex();
            if (this.lastFields != null) {
                if (reqState == SyncClient.NOTIFICATIONS_ALL) {
                    this.lastFields[19] = "all";
                } else {
                    this.lastFields[19] = "off";
                }
            } else if (reqState == SyncClient.NOTIFICATIONS_ALL) {
                AccountManager.setAccountField(index, 19, "all", false);
            } else {
                AccountManager.setAccountField(index, 19, "off", false);
            }
            MenuScreen done = MessageViewScreen.createTimedForm(1114672,
                Localizer.getString(54), this.owner, null);
            this.owner.pushScreen(done);
        } else if (reqState == SyncClient.LOGIN) {
            short code = doc.getCode((short) 1);
            boolean isError = doc.isError(code);
            if (AccountManager.hasProviderFlag(this.currentAccount.getAccountIndex(), 0)) {
                AccountManager.setProviderFlag(this.currentAccount.getAccountIndex(), 0, false);
            }

            // Errors, 204 and 404 end the login. An unsaved account is committed with false, and
            // its message becomes string 80 instead of 104 when the code is 401 or 407.
            if (isError || code == 204 || code == 404) {
                int messageCode = 104;
                if (this.lastFields != null) {
                    this.commitFields(false);
                    if (code == 401 || code == 407) {
                        messageCode = 80;
                    }
                }
                this.showNotice(Localizer.getString(messageCode), false);
                AccountManager.flushConfig();
                return;
            }

            String email = null;
            String userName = null;
            String notification = null;
            String[] record = this.lastFields;
            if (record == null) {
                record = AccountManager.getAccountRecord(AccountManager.getSelectedIndex());
            }

            // For a flagged provider the subject doubles as both address and name, and
            // notifications default to "off"; profile entries from the reply override each value
            // when present.
            boolean flagged = AccountManager.isProviderFlagged(Integer.parseInt(record[0]));
            if (flagged) {
                email = userName = ViewController.buildSubject(record);
                notification = "off";
            }

            String profileEmail = findProfileEntry(doc, "user", "email");
            String profileName = findProfileEntry(doc, "user", "name");
            String profileStatus = findProfileEntry(doc, "notification", "status");

            if (!StringUtil.isEmpty(profileEmail)) {
                email = profileEmail;
            }
            if (!StringUtil.isEmpty(profileName)) {
                userName = profileName;
            }
            if (!StringUtil.isEmpty(profileStatus)) {
                notification = profileStatus;
            }

            // The address goes into both field 20 and field 9; field 12 takes the user name and
            // field 19 the notification status.
            if (this.lastFields != null) {
                if (email != null) {
                    this.lastFields[20] = email;
                    this.lastFields[9] = email;
                }
                if (userName != null) {
                    this.lastFields[12] = userName;
                }
                if (notification != null) {
                    this.lastFields[19] = notification;
                }
            } else {
                int lastSelectedAccount = AccountManager.getSelectedIndex();
                if (email != null) {
                    AccountManager.setAccountField(lastSelectedAccount, 20, email, false);
                    AccountManager.setAccountField(lastSelectedAccount, 9, email, true);
                }
                if (userName != null) {
                    AccountManager.setAccountField(lastSelectedAccount, 12, userName, true);
                }
                if (notification != null) {
                    AccountManager.setAccountField(lastSelectedAccount, 19, notification, true);
                }
            }

            // Mailboxes come from the Results whose CmdRef equals payload 1; without them the
            // login fails with string 100.
            FolderList list = parseMailboxes(doc, doc.getPayloadAt((short) 1));
            if (list == null) {
                this.commitFields(false);
                this.showNotice(Localizer.getString(100), false);
                AccountManager.flushConfig();
                return;
            }
            this.currentAccount.setFolders(list);

            // A mailbox the client already holds is appended after the server's list, and the list
            // is marked changed.
            Mailbox extraMailbox = this.currentAccount.getMailbox();
            if (extraMailbox != null) {
                list.addItem(extraMailbox);
                list.changed = true;
            }

            // The header part of the login batch reports at index 2; an error there fails the
            // login with string 91.
            boolean folderError = doc.isError((short) doc.getCode((short) 2));
            if (folderError) {
                this.commitFields(false);
                this.showNotice(Localizer.getString(91), false);
                AccountManager.flushConfig();
                return;
            }

            // The selected mailbox's current page is emptied so that the headers parsed below
            // replace it instead of mixing with older entries.
            this.currentAccount.getFolders().getSelected().getCurrent().clear();

            // A login for an unsaved account commits it here with the session data in fields 15
            // and 16, and selects the new index when the commit returns one.
            boolean newAccount = this.lastFields != null;
            if (newAccount) {
                this.lastFields[15] = new String(this.currentAccount.sessionBuf);
                this.lastFields[16] = String.valueOf(this.currentAccount.sessionLevel);

                int savedIndex = this.commitFields(true);
                if (savedIndex >= 0) {
                    AccountManager.setSelectedIndex(savedIndex);
                }
            }

            // Messages are parsed from the Results whose CmdRef equals payload 2, and field 11 of
            // the selected account is reset to "0".
            Vector messages = parseMessages(this.currentAccount.getFolders(), doc, false, doc.getPayloadAt((short) 2));
            AccountManager.setAccountField(AccountManager.getSelectedIndex(), 11, "0", true);

            Object[] nextRequest;
            // When the active command is 4103, element 5 of the saved arguments is the request to
            // run next instead of a plain one.
            if (this.matchesCommand((short) 4103)) {
                nextRequest = (Object[]) this.owner.getSavedArgs()[5];
            } else {
                nextRequest = AppController.buildSimpleRequest(null);
            }

            MenuScreen welcome = null;
            if (newAccount) {
                String welcomeText;
                // The welcome form appears only for a new account of a flagged provider with a
                // non-empty string 173; it carries nextRequest as user data so the flow continues
                // once it is dismissed.
                if (flagged && !StringUtil.isEmpty(welcomeText = Localizer.getString(173))) {
                    welcome = MessageViewScreen.createOptionForm(1114672, welcomeText, this.owner, null);
                    welcome.addItem(FormItem.createSpacer(welcome, 4, true));
                }
                // A new account whose message Results are missing stops with string 100, shown
                // before the welcome form if one was built.
                if (messages == null) {
                    if (welcome != null) {
                        this.showNoticeAndThen(Localizer.getString(100), false, welcome);
                    } else {
                        this.showNotice(Localizer.getString(100), false);
                    }
                    AccountManager.flushConfig();
                    return;
                }
            }

            if (welcome != null) {
                welcome.setUserData(nextRequest);
                this.owner.pushScreen(welcome);
            } else {
                AppController.backend.sendRequest(nextRequest);
            }

            AccountManager.flushConfig();
        } else if (reqState == SyncClient.HEADERS) {
            short code = doc.getCode((short) 2);
            boolean isError = doc.isError(code);

            if (isError || code == 404) {
                MenuScreen failure = MessageViewScreen.createOptionForm(1114674,
                    Localizer.getString(91), this.owner, null);
                this.owner.pushScreen(failure);
                return;
            }

            if (code == 204) {
                this.currentAccount.getFolders().getSelected().getCurrent().update(true, false, false);
                AppController.backend.sendRequest(AppController.buildSimpleRequest(null));
                return;
            }

            if (code == 508) {
                this.currentAccount.getFolders().getSelected().getCurrent().update(false, true, false);
                AppController.backend.sendRequest(
                    AppController.buildSimpleRequest(Localizer.getString(213)));
                return;
            }

            FolderList files = this.currentAccount.getFolders();
            Mailbox selected = files.getSelected();
            boolean pending = selected.pending;
            // A pending mailbox moves the selection by minus its own index, which always lands on
            // index 0; for example from 3 by -3. That mailbox's page is reset before the headers
            // are parsed.
            if (pending) {
                selected.pending = false;
                files.moveSelection(-files.getSelectedIndex());
                Mailbox moved = files.getSelected();
                moved.getCurrent().update(false, true, false);
                moved.getCurrent().clear();
                parseMessages(files, doc, false, doc.getPayloadAt((short) 2));
            } else {
                selected.getCurrent().clear();
                // parseMessages fills whichever mailbox the Results' TargetRef names, which need
                // not be the one that was just cleared.
                parseMessages(files, doc, false, doc.getPayloadAt((short) 2));
            }
            if (pending) {
                AccountManager.setAccountField(AccountManager.getSelectedIndex(), 11, "0", true);
            }

            AppController.backend.sendRequest(AppController.buildSimpleRequest(null));
        } else if (reqState == SyncClient.CHANGE) {
            short code = doc.getCode((short) 3);
            boolean isError = doc.isError(code);

            if (isError || code == 404 || code == 424) {
                MenuScreen failure = MessageViewScreen.createOptionForm(1114674,
                    Localizer.getString(94), this.owner, null);
                this.owner.pushScreen(failure);
                return;
            }

            if (code == 204) {
                MenuScreen failure = MessageViewScreen.createOptionForm(1114674,
                    Localizer.getString(94), this.owner, null);
                this.owner.pushScreen(failure);
                return;
            }

            Vector targets = parseMessages(this.currentAccount.getFolders(), doc, true, doc.getPayloadAt((short) 3));
            // With content parsed, a nested request is sent, and the folder is updated with those
            // uids unless the first one is marked deleted; with none, string 97 is shown.
            if (targets != null && targets.size() > 0) {
                AppController.backend.sendRequest(
                    AppController.buildNestedRequest((short) 0, AppController.buildSimpleRequest(null)));

                Folder currentFolder = this.currentAccount.getFolders().getSelected().getCurrent();
                MessageRecord rec;
                if (currentFolder != null
                        && !(rec = currentFolder.getRecord((String) targets.elementAt(0))).deleted) {
                    this.currentAccount.updateFolder(this.currentAccount.getFolders().getSelected(), targets);
                }
            } else {
                MenuScreen failure = MessageViewScreen.createOptionForm(1114674,
                    Localizer.getString(97), this.owner, null);
                this.owner.pushScreen(failure);
            }
        } else if (reqState == SyncClient.FOLDER) {
            short code = doc.getCode((short) 6);
            boolean isError = doc.isError(code);
            if (!isError && code != 211) {
                this.currentAccount.getFolders().getSelected().getCurrent().clear();
                parseMessages(this.currentAccount.getFolders(), doc, false, doc.getPayloadAt((short) 2));
                AppController.backend.sendRequest(AppController.buildSimpleRequest(null));
                return;
            }
            MenuScreen failure = MessageViewScreen.createOptionForm(1114674,
                Localizer.getString(93), this.owner, null);
            this.owner.pushScreen(failure);
            return;
        } else if (reqState == SyncClient.UPGRADE_CHECK) {
            // UPGRADE_CHECK reply: result code index 16. Because && binds tighter than ||, 205 and
            // 405 are accepted even when isError reports them as errors.
            short code = doc.getCode((short) 16);
            boolean isError = doc.isError(code);
            if (!isError && code != 211 || code == 205 || code == 405) {
                String upgrade = XmlDocument.getChildText(doc.getBody(), "Upgrade");
                String upgradeText = XmlDocument.getChildText(upgrade, "Text");
                String url = XmlDocument.getChildText(upgrade, "Url");
                String version = "";
                String status = XmlDocument.getChildText(upgrade, "Status");
                // The link command is always offered. Status 205 adds a cancel command and reads
                // the new version from the reply. Status 405 uses the exit command. Any other
                // status means no upgrade: it either reports up to date, when this check was
                // user-requested, or navigates back.
                this.linkCommand = new Command(Localizer.getString(197), Command.OK, 1);
                if ("205".equals(status)) {
                    String deviceInfo = XmlDocument.getChildText(upgrade, "DevInf");
                    version = XmlDocument.getChildText(deviceInfo, "SwV");
                    this.upgradeCommand = new Command(Localizer.getString(187), Command.CANCEL, 1);
                } else {
                    if (!"405".equals(status)) {
                        if (this.currentAccount.upgrading) {
                            this.currentAccount.upgrading = false;
                            MenuScreen upToDate = MessageViewScreen.createPlainForm(1114672,
                                Localizer.getString(53), this.owner, AppController.buildRefreshRequest());
                            this.owner.pushScreen(upToDate);
                            return;
                        }
                        this.owner.navigate((short) -1);
                        return;
                    }
                    this.upgradeCommand = MenuScreen.exitCommand;
                }
                MenuScreen prompt = MessageViewScreen.createInfoForm(upgradeText, this, this.linkCommand,
                    this.upgradeCommand, "205".equals(status) ? 1114673 : 1114674);
                // The prompt carries the url and version for onCommand, with version empty
                // unless the status is 205.
                prompt.setUserData(new Object[]{url, version});
                this.owner.pushScreen(prompt);
                return;
            }
            // A failed check shows string 88, as a plain form when upgrading and as an option form
            // otherwise.
            MenuScreen failure;
            if (this.currentAccount.upgrading) {
                failure = MessageViewScreen.createPlainForm(1114674, Localizer.getString(88), this.owner, null);
            } else {
                failure = MessageViewScreen.createOptionForm(1114674, Localizer.getString(88), this.owner, null);
            }
            this.owner.pushScreen(failure);
            return;
        } else if (reqState == SyncClient.REGISTER || reqState == SyncClient.PROFILE) {
            short code = doc.getCode((short) 14);
            boolean isError = doc.isError(code);
            if (!isError && code != 211 || code == 205 || code == 405) {
                String terms = findProfileEntry(doc, "term", "text");
                if (terms != null) {
                    this.owner.showConfirmation(terms);
                    return;
                }
                String email = findProfileEntry(doc, "user", "email");
                if (email != null) {
                    String address = email;
                    if (email == null) {
                        address = "";
                    }
                    String userName = findProfileEntry(doc, "user", "name");
                    if (userName == null) {
                        userName = "";
                    }
                    // An unsaved account gets its address in fields 9 and 20, its name in 12 and
                    // its session in 15 and 16, is committed and selected, then signs in through
                    // showStatus. Provider type 0 or 4 also sets fallback state 257 first.
                    if (this.lastFields != null) {
                        this.lastFields[9] = address;
                        this.lastFields[20] = address;
                        this.lastFields[12] = userName;
                        this.lastFields[15] = new String(this.currentAccount.sessionBuf);
                        this.lastFields[16] = String.valueOf(this.currentAccount.sessionLevel);
                        int savedIndex = this.commitFields(true);
                        if (savedIndex >= 0) {
                            AccountManager.setSelectedIndex(savedIndex);
                        }
                        String providerText = AccountManager.getAccountString(savedIndex, 0);
                        int providerType;
                        if (!StringUtil.isEmpty(providerText)
                                && ((providerType = Integer.parseInt(providerText)) == 0 || providerType == 4)) {
                            this.owner.setFallbackState(257);
                        }
                        this.showStatus(Localizer.getString(Localizer.SIGN_IN_MESSAGE), this.currentAccount.getAccountIndex());
                        return;
                    }
                    // A stored account gets the same fields written and signs in through
                    // showError, which rebuilds the client from the updated record.
                    int index = AccountManager.getSelectedIndex();
                    AccountManager.setAccountField(index, 9, address, false);
                    AccountManager.setAccountField(index, 20, address, false);
                    AccountManager.setAccountField(index, 12, userName, true);
                    this.showError(index, this.selectedId, Localizer.getString(Localizer.SIGN_IN_MESSAGE), null);
                }
                return;
            }
            // On failure with requestState 3, the pending fields are committed with false and a
            // default account entry is added before string 88 is shown.
            if (this.requestState == 3) {
                this.commitFields(false);
                int index = AccountManager.getSelectedIndex();
                if (index >= 0) {
                    AccountManager.addAccount(0,
                        AccountManager.getAccountField(0, (short) 0),
                        "", "", false, "", "", index, "", "off", "");
                }
            }
            MenuScreen failure = MessageViewScreen.createOptionForm(1114674,
                Localizer.getString(88), this.owner, null);
            this.owner.pushScreen(failure);
            return;
        } else if (reqState == SyncClient.ATTACHMENTS || reqState == SyncClient.THREAD
                || reqState == SyncClient.RECORDS || reqState == SyncClient.MESSAGE_LIST
                || reqState == SyncClient.FOLDER_INFO_OFF || reqState == SyncClient.FOLDER_INFO_ON) {
            // Any pending reply text is copied and cleared before the result is checked, so it is
            // dropped when the request failed.
            String pendingReply = "";
            if (!StringUtil.isEmpty(this.currentAccount.pendingText)) {
                pendingReply = new String(this.currentAccount.pendingText);
                this.currentAccount.pendingText = "";
            }

            boolean refreshState = false;
            // Each tag reads its own result code index: 5, 4, 12, 0 or 11. For MESSAGE_LIST, code
            // 274 is a refresh state and is exempt from the error check below.
            int code = actionId;
            if (reqState == SyncClient.ATTACHMENTS) {
                code = doc.getCode((short) 5);
            } else if (reqState == SyncClient.THREAD) {
                code = doc.getCode((short) 4);
            } else if (reqState == SyncClient.RECORDS) {
                code = doc.getCode((short) 12);
            } else if (reqState == SyncClient.MESSAGE_LIST) {
                code = doc.getCode((short) 0);
                refreshState = code == 274;
            } else if (reqState == SyncClient.FOLDER_INFO_OFF || reqState == SyncClient.FOLDER_INFO_ON) {
                code = doc.getCode((short) 11);
            }

            boolean isError = doc.isError((short) code);
            if ((isError || code == 404) && !refreshState) {
                // A failed FOLDER_INFO_OFF shows string 101 for codes 501 and 406 and string 95
                // otherwise; every other failure here shows string 98.
                if (reqState == SyncClient.FOLDER_INFO_OFF) {
                    MenuScreen failure = MessageViewScreen.createOptionForm(1114674,
                        code != 501 && code != 406 ? Localizer.getString(95)
                                                   : Localizer.getString(101), this.owner, null);
                    this.owner.pushScreen(failure);
                    return;
                }
                MenuScreen failure = MessageViewScreen.createOptionForm(1114674,
                    Localizer.getString(98), this.owner, null);
                this.owner.pushScreen(failure);
                return;
            }

            // The selected message's state becomes 0 after FOLDER_INFO_OFF or 1 after
            // FOLDER_INFO_ON, matching the seen values used by parseMessagesWithBody.
            if (reqState == SyncClient.FOLDER_INFO_OFF) {
                Mailbox folder = this.currentAccount.getFolders().getSelected();
                Folder currentFolder;
                if (folder != null && (currentFolder = folder.getCurrent()) != null) {
                    currentFolder.states[currentFolder.selectedIndex] = 0;
                }
                this.owner.handleUrl(this.currentAccount, Localizer.getString(Localizer.FOLDER_UPDATED));
                return;
            }
            if (reqState == SyncClient.FOLDER_INFO_ON) {
                Mailbox folder = this.currentAccount.getFolders().getSelected();
                Folder currentFolder;
                if (folder != null && (currentFolder = folder.getCurrent()) != null) {
                    currentFolder.states[currentFolder.selectedIndex] = 1;
                }
                AppController.backend.sendRequest(
                    AppController.buildNestedRequest((short) 0, AppController.buildSimpleRequest(null)));
                return;
            }
            // Saved reply text takes over from the confirmation screen.
            if (!StringUtil.isEmpty(pendingReply)) {
                this.owner.replyWithText(this.currentAccount, pendingReply);
                return;
            }

            // Tags map to screen commands 4097 to 4100. When the active command matches, element 3
            // of the saved arguments is the request run after the timed confirmation.
            int screenCommand = -1;
            if (reqState == SyncClient.ATTACHMENTS) {
                screenCommand = 4097;
            } else if (reqState == SyncClient.THREAD) {
                screenCommand = 4098;
            } else if (reqState == SyncClient.RECORDS) {
                screenCommand = 4099;
            } else if (reqState == SyncClient.MESSAGE_LIST) {
                screenCommand = 4100;
            }
            if (screenCommand != -1) {
                Object[] nextRequest = AppController.buildSimpleRequest("");
                if (this.matchesCommand((short) screenCommand)) {
                    nextRequest = (Object[]) this.owner.getSavedArgs()[3];
                }
                int messageId = refreshState ? 7 : 6;
                this.owner.pushScreen(MessageViewScreen.createTimedForm(1114672,
                    Localizer.getString(messageId), this.owner, nextRequest));
            }
        }

        // Alert text found earlier is shown as an extra option form on top of whatever the branch
        // pushed.
        if (showMsg) {
            MenuScreen alert = MessageViewScreen.createOptionForm(1114674, remaining, this.owner, null);
            this.owner.pushScreen(alert);
        }
    }

    // Returns the text of the last ProfileEntry with the given id inside a Profile of the given category.
    private static String findProfileEntry(XmlDocument doc, String category, String id) {
        String entry = null;
        XmlCursor resultCursor = new XmlCursor();
        // One attribute slot is shared by the Profile and ProfileEntry lookups, so it holds the
        // category first and then each entry id in turn.
        String[] attrValues = new String[1];
        String results;
        // Every Results element is visited, but in each only its first Item, Data, OzMail and
        // Profile are examined. A later match overwrites an earlier one, and null is returned when
        // nothing matches.
        while ((results = XmlDocument.findElement(doc.getBody(), "Results", null, null, resultCursor, resultCursor.position, false)) != null
                && results.length() > 0) {
            XmlCursor itemCursor = new XmlCursor();
            itemCursor.text = resultCursor.text;
            itemCursor.position = -1;
            String item = XmlDocument.findElement(results, "Item", null, null, itemCursor, itemCursor.position, false);
            XmlCursor dataCursor = new XmlCursor();
            String data = XmlDocument.findElement(item, "Data", null, null, dataCursor, dataCursor.position, false);
            XmlCursor ozMailCursor = new XmlCursor();
            String ozMail = XmlDocument.findElement(data, "OzMail", null, null, ozMailCursor, ozMailCursor.position, false);
            XmlCursor profileCursor = new XmlCursor();
            String profile = XmlDocument.findElement(ozMail, "Profile", new String[]{"category"}, attrValues, profileCursor, profileCursor.position, false);
            if (!StringUtil.isEmpty(attrValues[0]) && attrValues[0].compareTo(category) == 0) {
                XmlCursor entryCursor = new XmlCursor();
                entryCursor.text = profileCursor.text;
                entryCursor.position = -1;
                String candidate;
                // The entry scan stops at the first ProfileEntry with an empty or missing id, so
                // entries after such an element are never compared.
                while ((candidate = XmlDocument.findElement(profile, "ProfileEntry", new String[]{"id"}, attrValues, entryCursor, entryCursor.position, false)) != null
                        && candidate.length() > 0 && attrValues[0] != null && attrValues[0].length() > 0) {
                    if (attrValues[0].compareTo(id) == 0) {
                        entry = candidate;
                    }
                }
            }
        }
        return entry;
    }

    /**
     * Builds a new FolderList from the Item elements of the Results whose CmdRef equals tag,
     * returning null when no Results matches. Items without a location or mailbox name, or with a
     * non-numeric Unseen or Total, are skipped. The returned list may therefore be empty.
     */
    private static FolderList parseMailboxes(Response account, String tag) {
        XmlDocument doc = (XmlDocument) account;
        FolderList files = new FolderList(false);
        XmlCursor step = new XmlCursor();
        boolean found = false;

        String results;
        for (results = XmlDocument.findElement(doc.getBody(), "Results", null, null, step, step.position, false);
                !StringUtil.isEmpty(results);
                results = XmlDocument.findElement(doc.getBody(), "Results", null, null, step, step.position, false)) {
            String cmdRef = XmlDocument.getChildText(results, "CmdRef");
            if (!StringUtil.isEmpty(cmdRef) && cmdRef.equals(tag)) {
                found = true;
                break;
            }
        }

        if (!found) {
            return null;
        }

        XmlCursor folderStep = new XmlCursor();
        while (XmlDocument.nextChild(results, folderStep.position, "Item", folderStep)) {
            String source = XmlDocument.getChildText(folderStep.text, "Source");
            String locUri = XmlDocument.getChildText(source, "LocURI");
            if (StringUtil.isEmpty(locUri)) {
                continue;
            }

            // The location after the mailbox prefix splits into the mailbox name and a subject
            // part; the name becomes the key that parseMessagesWithBody later looks up.
            String[] locParts = XmlDocument.splitPath("./MailboxView/", locUri);
            String mailboxName = locParts[0];
            String mailboxSubject = locParts[1];
            if (StringUtil.isEmpty(mailboxName)) continue;

            String dataStep = XmlDocument.getChildText(folderStep.text, "Data");
            String ozMailStep = XmlDocument.getChildText(dataStep, "OzMail");
            String mailboxXml = XmlDocument.getChildText(ozMailStep, "Mailbox");
            String[] attrHolder = new String[1];
            String displayName = XmlDocument.findElement(mailboxXml, "MailboxName", new String[]{"Type"}, attrHolder);
            // The Type attribute and the Properties function attribute become indexes into the
            // AccountSettings tables; findIndex decides what an unknown value yields.
            short type = AccountSettings.findIndex(AccountSettings.accountTypes, attrHolder[0]);

            String[] propHolder = new String[1];
            XmlDocument.findElement(mailboxXml, "Properties", new String[]{"function"}, propHolder);
            short function = AccountSettings.findIndex(AccountSettings.folderNames, propHolder[0]);

            // Mailbox reads indexes 0 to 3 of the flags, so permissionNames needs at least four
            // entries. Each flag is true when its attribute contains "true", and defaultFlags[x]
            // applies when the attribute is absent.
            String[] propValues = new String[AccountSettings.permissionNames.length];
            XmlDocument.findElement(mailboxXml, "Properties", AccountSettings.permissionNames, propValues, null, -1, true);
            boolean[] propFlags = new boolean[propValues.length];
            for (int x = 0; x < propValues.length; x++) {
                if (!StringUtil.isEmpty(propValues[x])) {
                    propFlags[x] = (propValues[x].indexOf("true") > -1);
                } else {
                    propFlags[x] = AccountSettings.defaultFlags[x];
                }
            }

            int unseen;
            String unseenText = XmlDocument.getChildText(mailboxXml, "Unseen");
            // A missing Unseen or Total counts as 0, while an unparsable one drops the whole
            // mailbox through continue.
            if (!StringUtil.isEmpty(unseenText)) {
                try {
                    unseen = Integer.parseInt(unseenText);
                } catch (NumberFormatException nfe) {
                    continue;
                }
            } else {
                unseen = 0;
            }
            int total;
            String totalText = XmlDocument.getChildText(mailboxXml, "Total");
            if (!StringUtil.isEmpty(totalText)) {
                try {
                    total = Integer.parseInt(totalText);
                } catch (NumberFormatException nfe) {
                    continue;
                }
            } else {
                total = 0;
            }

            // Well-known folder functions get localized names
            if (function == 0) {
                displayName = Localizer.getString(Localizer.INBOX_NAME);
            } else if (function == 2) {
                displayName = Localizer.getString(Localizer.SPAM_NAME);
            } else if (function == 3) {
                displayName = Localizer.getString(Localizer.SENT_NAME);
            } else if (function == 4) {
                displayName = Localizer.getString(Localizer.DRAFTS_NAME);
            } else if (function == 5) {
                displayName = Localizer.getString(Localizer.TRASH_NAME);
            } else if (AccountManager.getSelectedProvider() == 2 && displayName.equals("AOL")) {
                displayName = Localizer.getString(Localizer.SAVED_NAME);
            } else if (AccountManager.getSelectedProvider() == 3) {
                if (displayName.equals("Saved")) {
                    displayName = Localizer.getString(Localizer.SAVED_NAME);
                } else if (displayName.equals("Sent Items")) {
                    displayName = Localizer.getString(Localizer.SENT_NAME);
                }
            }

            Mailbox tempFolder = new Mailbox(mailboxName, mailboxSubject, displayName, type, function, propFlags[0], propFlags[1], propFlags[2], propFlags[3], unseen, total, 20);

            // Mailboxes with function 4, the drafts function, start in the loading state.
            if (function == 4) {
                tempFolder.loading = true;
            }

            // Only a mailbox not localized above can still be named "INBOX", since function 0
            // already received the localized inbox name.
            if (tempFolder.displayName.equals("INBOX")) {
                tempFolder.displayName = "Inbox";
            }

            files.addItem(tempFolder);
        }

        return files;
    }

    // Returns the text of the first alert item that carries no Meta element, or an empty string.
    private static String alertData(XmlDocument doc) {
        String result = "";
        XmlCursor cursor = new XmlCursor();
        // Only the first Alert and its first Item are read; the same cursor walks into the Alert
        // and then the Item.
        if (XmlDocument.nextChild(doc.getRoot(), 0, "Alert", cursor)
                && XmlDocument.nextChild(cursor.text, 0, "Item", cursor)) {
            XmlCursor tempCursor = new XmlCursor();
            if (!XmlDocument.nextChild(cursor.text, 0, "Meta", tempCursor)) {
                result = XmlDocument.getChildText(cursor.text, "Data");
            }
        }
        return result;
    }

    /**
     * Parses the message Results whose CmdRef equals targetId into the current page of the mailbox
     * it targets, without the body-only option.
     */
    private Vector parseMessages(FolderList folders, Response response, boolean withContent, String targetId) {
        return parseMessagesWithBody(folders, response, withContent, targetId, false);
    }

    /**
     * Fills the current page of the mailbox named by the TargetRef of the Results whose CmdRef
     * equals targetId. It also parses items from every Results element that follows, whatever
     * their CmdRef. Returns null when no Results matches, folders is null, or the mailbox is
     * absent or fails matchMailbox. Otherwise it returns the uids whose content was appended,
     * which is always empty when withContent is false.
     */
    private Vector parseMessagesWithBody(FolderList folders, Response response, boolean withContent, String targetId, boolean bodyOnly) {
        XmlDocument doc = (XmlDocument) response;
        XmlCursor step = new XmlCursor();
        boolean found = false;

        String results;
        for (results = XmlDocument.findElement(doc.getBody(), "Results", null, null, step, step.position, false);
                !StringUtil.isEmpty(results);
                results = XmlDocument.findElement(doc.getBody(), "Results", null, null, step, step.position, false)) {
            String cmdRef = XmlDocument.getChildText(results, "CmdRef");
            if (!StringUtil.isEmpty(cmdRef) && cmdRef.equals(targetId)) {
                found = true;
                break;
            }
        }

        if (!found) {
            return null;
        }

        XmlCursor itemStep = new XmlCursor();
        String targetRef = XmlDocument.getChildText(results, "TargetRef");
        String[] parts = XmlDocument.splitPath("./MailboxView/", targetRef);
        if (folders == null) {
            return null;
        }
        Mailbox tempFolder = folders.getItem(parts[0]);
        if (tempFolder == null) {
            return null;
        }
        // matchMailbox also stores the TargetRef's subject part on the mailbox when the names
        // agree.
        if (!matchMailbox(tempFolder, targetRef, "./MailboxView/")) {
            return null;
        }
        Vector parsedMessages = new Vector(withContent ? 1 : 0);
        boolean pageEnded = false;
        while (!StringUtil.isEmpty(results)) {
            while (XmlDocument.nextChild(results, itemStep.position, "Item", itemStep)) {
                String[] pageHolder = new String[1];
                // An Item carrying a Page element only reports paging. Once one says ended,
                // pageEnded stays true for the rest of the call, and the item is not read as a
                // message.
                XmlDocument.findElement(itemStep.text, "Page", new String[]{"ended"}, pageHolder);
                if (!StringUtil.isEmpty(pageHolder[0])) {
                    if (pageHolder[0].indexOf("true") > -1) {
                        pageEnded = true;
                    }
                    tempFolder.getCurrent().setPageState(pageEnded, false);
                    // Field 11 of the selected account is reset to "0" when the page ended but the
                    // folder's ended flag is still clear after setPageState.
                    if (pageEnded && !tempFolder.getCurrent().ended) {
                        AccountManager.setAccountField(AccountManager.getSelectedIndex(), 11, "0", true);
                    }
                    continue;
                }

                String source = XmlDocument.getChildText(itemStep.text, "Source");
                String locUri = XmlDocument.getChildText(source, "LocURI");
                if (StringUtil.isEmpty(locUri)) {
                    continue;
                }
                // A message location splits into the uid and a source id; an item without a uid is
                // skipped.
                String[] uriParts = XmlDocument.splitPath("./MessageView/", locUri);
                String uid = uriParts[0];
                String sourceId = uriParts[1];
                if (StringUtil.isEmpty(uid)) {
                    continue;
                }

                String data = XmlDocument.getChildText(itemStep.text, "Data");
                // 2 means the seen state is unknown. states is written further down only when
                // a seen attribute was present, so an item without one keeps the folder's existing
                // flag.
                int seenState = 2;
                String[] messageAttrs = new String[2];
                String message = XmlDocument.findElement(data, "Message", new String[]{"attachment", "seen"}, messageAttrs);
                // An absent attribute must come back as an empty string here; a null would throw
                // on length().
                boolean hasSeen = messageAttrs[1].length() > 0;
                boolean hasAttachmentAttr = messageAttrs[0].length() > 0;
                if (hasSeen) {
                    if (messageAttrs[1].indexOf("true") > -1) {
                        seenState = 1;
                    } else if (messageAttrs[1].indexOf("false") > -1) {
                        seenState = 0;
                    } else {
                        seenState = 2;
                    }
                }
                boolean withAttachments = messageAttrs[0].indexOf("true") > -1;

                String header = XmlDocument.getChildText(message, "Header");
                if (!StringUtil.isEmpty(header)) {
                    Folder file = tempFolder.getCurrent();
                    if (!tempFolder.linked) {
                        tempFolder.attach(file);
                    }
                    // An existing uid reuses its slot; a new one is appended at size(). For
                    // example, with 5 messages a new uid takes slot 5 and raises count to 6, while
                    // a known uid at slot 2 is rewritten in place. A failed reservation skips the
                    // item.
                    int slot = file.size();
                    int foundIdx = file.indexOf(uid);
                    if (foundIdx > -1) {
                        slot = foundIdx;
                    } else if (!file.reserveSlot(slot, uid)) {
                        continue;
                    }
                    file.uids[slot] = uid;
                    file.sourceIds[slot] = sourceId;

                    String subject = XmlDocument.getChildText(header, "Subject");
                    file.titles[slot] = subject;
                    String[] fromHolder = new String[1];
                    file.fromNames[slot] = XmlDocument.findElement(header, "From", new String[]{"address"}, fromHolder);
                    file.fromAddrs[slot] = new String(fromHolder[0]);
                    // fromHolder is reused as scratch for the ReplyTo, To and Cc attributes, and
                    // only the first reply-to recipient is kept.
                    String replyTo = XmlDocument.findElement(header, "ReplyTo", new String[]{"count"}, fromHolder);
                    Vector replyAddrs = new Vector(1);
                    Vector replyNames = new Vector(1);
                    XmlDocument.collectEntries(new XmlCursor(), replyTo, replyAddrs, replyNames, "Recipient", "address");
                    file.replyAddrs[slot] = (replyAddrs.size() >= 1) ? (String) replyAddrs.elementAt(0) : "";
                    file.replyNames[slot] = (replyNames.size() >= 1) ? (String) replyNames.elementAt(0) : "";

                    // Recipient counts stay -1 when the count attribute is missing or not a
                    // number.
                    boolean toTruncated = XmlDocument.findElement(header, "To", new String[]{"truncated"}, fromHolder).indexOf("true") > -1;
                    String toElement = "";
                    int toCount = -1;
                    try {
                        toElement = XmlDocument.findElement(header, "To", new String[]{"count"}, fromHolder);
                        String countText = fromHolder[0];
                        if (!StringUtil.isEmpty(countText)) {
                            toCount = Integer.parseInt(countText);
                        }
                    } catch (NumberFormatException nfe) {
                    }
                    Vector toAddrs = new Vector(1);
                    Vector toNames = new Vector(1);
                    XmlDocument.collectEntries(new XmlCursor(), toElement, toAddrs, toNames, "Recipient", "address");
                    file.toNames[slot] = toNames;
                    file.to[slot] = toAddrs;
                    file.toTruncated[slot] = toTruncated;
                    file.toCounts[slot] = toCount;

                    boolean ccTruncated = XmlDocument.findElement(header, "Cc", new String[]{"truncated"}, fromHolder).indexOf("true") > -1;
                    String ccElement = "";
                    int ccCount = -1;
                    try {
                        ccElement = XmlDocument.findElement(header, "Cc", new String[]{"count"}, fromHolder);
                        String countText = fromHolder[0];
                        if (!StringUtil.isEmpty(countText)) {
                            ccCount = Integer.parseInt(countText);
                        }
                    } catch (NumberFormatException nfe) {
                    }
                    Vector ccAddrs = new Vector(1);
                    Vector ccNames = new Vector(1);
                    XmlDocument.collectEntries(new XmlCursor(), ccElement, ccAddrs, ccNames, "Recipient", "address");

                    String[] bccHolder = new String[1];
                    // Bcc holds at most one address and one name, taken from the element text and
                    // its address attribute.
                    String bccAddress = XmlDocument.findElement(header, "Bcc", new String[]{"address"}, bccHolder);
                    String bccName = new String(bccHolder[0]);
                    Vector bccVector = new Vector(1);
                    Vector bccNames = new Vector(1);
                    if (!StringUtil.isEmpty(bccAddress)) {
                        bccVector.addElement(bccAddress);
                    }
                    if (!StringUtil.isEmpty(bccName)) {
                        bccNames.addElement(bccName);
                    }
                    file.ccNames[slot] = ccNames;
                    file.cc[slot] = ccAddrs;
                    file.ccTruncated[slot] = ccTruncated;
                    file.ccCount[slot] = ccCount;
                    file.bcc[slot] = bccVector;
                    file.bccNames[slot] = bccNames;
                    file.dates[slot] = XmlDocument.getChildText(header, "Date");
                    // Without a seen attribute the slot's previous state is left as it was.
                    if (hasSeen) {
                        file.states[slot] = (short) seenState;
                    }
                    XmlCursor flagCursor = new XmlCursor();
                    String flagSet = XmlDocument.getChildText(header, "FlagSet");
                    String[] flagHolder = new String[1];
                    // Every Flag counts: one with an id sets that flag when its text is true, one
                    // without names the flags set in its text.
                    String flags = "";
                    // For example, <Flag id="answered">true</Flag> adds "answered",
                    // <Flag>flagged</Flag> adds "flagged", and <Flag id="deleted">false</Flag>
                    // adds nothing; the loop ends when both the id and the text are empty.
                    for (String flag = XmlDocument.findElement(flagSet, "Flag", new String[]{"id"}, flagHolder, flagCursor, 0, false);
                            !StringUtil.isEmpty(flagHolder[0]) || !StringUtil.isEmpty(flag);
                            flag = XmlDocument.findElement(flagSet, "Flag", new String[]{"id"}, flagHolder, flagCursor, flagCursor.position, false)) {
                        flags += " " + (StringUtil.isEmpty(flagHolder[0]) ? flag : flag.indexOf("true") > -1 ? flagHolder[0] : "");
                    }
                    file.answered[slot] = flags.indexOf("answered") > -1;
                    file.flagged[slot] = flags.indexOf("flagged") > -1;
                    file.deleted[slot] = flags.indexOf("deleted") > -1;
                    int sizeInt = 0;
                    // A missing or non-numeric display size is stored as 0.
                    String displaySize = XmlDocument.getChildText(header, "DisplaySize");
                    try {
                        if (!StringUtil.isEmpty(displaySize)) {
                            sizeInt = Integer.parseInt(displaySize);
                        }
                    } catch (NumberFormatException nfe) {
                    }
                    file.sizes[slot] = sizeInt;
                    // A message carrying the attachment attribute has its icon flag cleared here;
                    // it is set again below only when the attribute says true and the uid is in
                    // the page.
                    if (hasAttachmentAttr) {
                        file.iconFlags[slot] = false;
                    }
                    // Cached details are cleared so that they are loaded again
                    file.modes[slot] = -1;
                    file.previewText[slot] = "";
                    file.contentType[slot] = "";
                    file.charset[slot] = "";
                    file.encoding[slot] = "";
                    file.converted[slot] = "";
                    file.toRecipients[slot] = new Vector(0);
                    file.ccRecipients[slot] = new Vector(0);
                    file.bodyIdent[slot] = "";
                    file.bodies[slot] = null;
                    // count grows only for UIDs that were not already present, so re-parsing
                    // the same message never counts it twice.
                    if (foundIdx <= -1) {
                        file.count++;
                    }
                }

                Folder file;
                int index;
                // Attachments are read only for messages whose uid now sits in the current page,
                // so an item whose header was skipped gets none.
                if (withAttachments && (index = (file = tempFolder.getCurrent()).indexOf(uid)) > -1) {
                    String[] attachmentAttrs = {"name", "id", "size", "estimateTransferSize", "expirationSeconds",
                            "downloadable"};
                    Vector parsed = new Vector(1);
                    XmlCursor attachmentCursor = new XmlCursor();
                    String[] values = new String[attachmentAttrs.length];
                    String attachmentXml = XmlDocument.findElement(message, "Attachment", attachmentAttrs, values, attachmentCursor, attachmentCursor.position, false);
                    // A fresh values array is used for each element, and the loop ends when both
                    // the name and the element text are empty; an unparsable size leaves the
                    // Attachment's default.
                    for (; !StringUtil.isEmpty(values[0]) || !StringUtil.isEmpty(attachmentXml);
                            values = new String[attachmentAttrs.length],
                            attachmentXml = XmlDocument.findElement(message, "Attachment", attachmentAttrs, values, attachmentCursor, attachmentCursor.position, false)) {
                        Attachment attachment = new Attachment();
                        attachment.name = values[0];
                        attachment.id = values[1];
                        try {
                            attachment.size = Integer.parseInt(values[2]);
                        } catch (NumberFormatException nfe) {
                        }
                        attachment.mimeType = XmlDocument.getChildText(attachmentXml, "MimeType");
                        attachment.encoding = XmlDocument.getChildText(attachmentXml, "Encoding");
                        parsed.addElement(attachment);
                    }
                    Vector existing = file.attachments[index];
                    // With the same number of attachments the existing objects are updated in
                    // place and null entries are filled; a different count replaces the whole
                    // Vector.
                    if (existing != null && existing.size() == parsed.size()) {
                        file.iconFlags[index] = true;
                        for (int n = 0; n < parsed.size(); n++) {
                            Attachment old = (Attachment) existing.elementAt(n);
                            Attachment fresh = (Attachment) parsed.elementAt(n);
                            if (old != null) {
                                old.update(fresh);
                            } else {
                                existing.setElementAt(fresh, n);
                            }
                        }
                    } else {
                        file.iconFlags[index] = true;
                        file.attachments[index] = parsed;
                    }
                }

                // Content is read only for CHANGE replies. The attribute order fixes the indexes:
                // 0 total size, 1 current size, 2 converted, 3 ended, 4 offset; the ended
                // attribute must be present as at least an empty string.
                if (withContent) {
                    String[] contentAttrs = {"totalsize", "currentsize", "converted", "ended", "offset"};
                    int totalSize = 0;
                    int currentSize = 0;
                    int offset = -1;
                    String[] contentValues = new String[contentAttrs.length];
                    String content = XmlDocument.getChildText(message, "Content");
                    if (!StringUtil.isEmpty(content)) {
                        String contentData = XmlDocument.findElement(content, "ContentData", contentAttrs, contentValues);
                        try {
                            if (!StringUtil.isEmpty(contentValues[0])) {
                                totalSize = Integer.parseInt(contentValues[0]);
                            }
                        } catch (NumberFormatException nfe) {
                        }
                        try {
                            if (!StringUtil.isEmpty(contentValues[1])) {
                                currentSize = Integer.parseInt(contentValues[1]);
                            }
                        } catch (NumberFormatException nfe) {
                        }
                        String converted = contentValues[2];
                        boolean ended = contentValues[3].indexOf("true") > -1;
                        try {
                            if (!StringUtil.isEmpty(contentValues[4])) {
                                offset = Integer.parseInt(contentValues[4]);
                            }
                        } catch (NumberFormatException nfe) {
                        }
                        // A finished body that ends in a single line break gets one more
                        int length;
                        // For example, an ended body "Hi\r\n" becomes "Hi\r\n\r\n", while "\r\n"
                        // alone has length 2 and is left as it is.
                        if (ended && (length = contentData.length()) > 2 && contentData.charAt(length - 1) == '\n'
                                && contentData.charAt(length - 2) == '\r' && contentData.charAt(length - 3) != '\n') {
                            StringBuffer buffer = new StringBuffer(contentData);
                            buffer.append('\r');
                            buffer.append('\n');
                            contentData = buffer.toString();
                        }
                        // The uid is reported as parsed only when a Content element was present.
                        tempFolder.getCurrent().appendContent(uid, totalSize, currentSize, converted, ended, offset, contentData, false, false);
                        parsedMessages.addElement(uid);
                    }
                }
            }
            // The scan moves on to the next Results of any CmdRef with a fresh item cursor, still
            // filling the same mailbox.
            results = XmlDocument.findElement(doc.getBody(), "Results", null, null, step, step.position, false);
            itemStep = new XmlCursor();
        }
        // The page is marked updated once after every Results has been read.
        tempFolder.getCurrent().update(true, false, false);
        return parsedMessages;
    }

    /**
     * Succeeds only when the name before the path split equals the mailbox's display name exactly,
     * and then stores the subject part on the mailbox; a mismatch leaves the mailbox untouched.
     */
    private static boolean matchMailbox(Mailbox buffer, String locUri, String prefix) {
        String[] parts = XmlDocument.splitPath(prefix, locUri);
        String name = parts[0];
        String subject = parts[1];
        if (!name.equals(buffer.displayName)) {
            return false;
        }
        buffer.setSubject(subject);
        return true;
    }

    /**
     * Handles the upgrade prompt and the confirmation form that follows it. The prompt's user data
     * is {url, version}, with version set only for status 205. Choosing either command with a
     * version stores it as setting 10 and stops further version retries, so the same version no
     * longer diverts a 205 reply.
     */
    public final void onCommand(Command command, Item item, MenuScreen child) {
        if (command == this.linkCommand || command == this.upgradeCommand) {
            Object[] userData = (Object[]) child.getData();
            String url = (String) userData[0];

            String version = (String) userData[1];
            if (!StringUtil.isEmpty(version)) {
                SyncClient.retryAllowed = false;
                AccountManager.setSetting((short) 10, version);
                AccountManager.flushConfig();
            }

            if (command == this.linkCommand) {
                if (StringUtil.isEmpty(url)) {
                    this.owner.handleResult(this.currentAccount);
                    return;
                }

                if (!url.toLowerCase().startsWith("http")) {
                    url = new StringBuffer().append("http://").append(url).toString();
                }

                try {
                    AppController.midlet.platformRequest(url);
                    this.owner.requestExit(true, false, true);
                    return;
                } catch (ConnectionNotFoundException cnfe) {
                    this.owner.handleResult(this.currentAccount);
                    return;
                }
            }

            if (command == this.upgradeCommand) {
                // For status 405 the upgrade command is the exit command itself, so choosing it
                // leaves the application.
                if (command == MenuScreen.exitCommand) {
                    this.owner.requestExit(true, false, true);
                    return;
                }

                // During an upgrade check the user requested, declining just returns to the result
                // flow; otherwise a confirmation form with this controller as listener is shown.
                if (this.currentAccount.upgrading) {
                    this.owner.handleResult(this.currentAccount);
                    return;
                }

                this.backCommand = MenuScreen.confirmCommand;
                MenuScreen alert = MessageViewScreen.createPlainForm(1114672,
                    Localizer.getString(56),
                    this, null);
                this.owner.pushScreen(alert);
            }
        } else if (command == this.backCommand) {
            SyncClient request = (SyncClient) this.currentAccount;
            request.handleResponse(0, null,
                request.lastResponse, request.lastRequest, null);
        }
    }
}
