package emailapp.sync;

import emailapp.account.AccountManager;
import emailapp.account.Folder;
import emailapp.account.FolderList;
import emailapp.account.Mailbox;
import emailapp.cache.MailCache;
import emailapp.command.CommandHolder;
import emailapp.config.AccountSettings;
import emailapp.lang.Localizer;
import emailapp.service.EventHandler;

import java.io.IOException;
import java.util.Vector;

/**
 * The signed-in session of one account: who it is and its server session, the account's folders,
 * outbox and recent addresses, and the actions it runs for the view controller, each reported to
 * the handler as the event [this, Integer action].
 */
public abstract class Account {

    /** Held while a reply changes the folders, and while a list is built from them. */
    public static final Object lock = new Object();

    /** The account's key (record field 10); push texts name it. */
    public String accountId;
    /** The server keeps a session for the account. */
    public boolean active;
    /** The outbox changed. */
    public boolean dirty;
    public boolean compactView;
    /** An upgrade check runs. */
    public boolean upgrading;
    /** The reply to the request in flight is dropped ... */
    public boolean aborted;
    /** ... and then the handler gets event 2, to open the local folder chosen meanwhile. */
    public boolean queued;
    /** The outbox message being sent; it leaves the outbox once the server has it. */
    public String pendingText;
    /** The request in flight, which resume sends again. */
    public final Pending pendingRequest = new Pending();
    /** The server's session, and until when it holds (ms). */
    public String sessionBuf;
    public long sessionLevel;
    /** The sender's name, the name used when there is none, and the sender's address. */
    public String accountName;
    public String fallbackName;
    public String folderPath;
    protected EventHandler handler;
    protected MailCache cache;
    /**
     * Requests in flight. SyncClient.resume raises it before its thread starts, and the thread
     * lowers it once the post has returned or failed, before the reply is handled.
     */
    protected int connections;
    private short provider;
    private String user;
    private String password;
    /**
     * Null until setFolders is called.
     */
    private FolderList folders;
    private FolderList addressBook;
    private Mailbox outbox;
    /**
     * Null until the first getAddresses. From then on this Vector, not the store, is what is read,
     * and each rememberAddresses writes it back whole.
     */
    private Vector addresses;

    /**
     * Lets the final field pendingRequest keep one holder, whose request resume replaces.
     */
    public static final class Pending {
        public CommandHolder source;
    }

    protected Account(String accountId, short provider, String user, String name, String address, String password,
            String session, EventHandler handler, MailCache cache) {
        this.accountId = accountId;
        this.provider = provider;
        this.user = user;
        // The login doubles as the fallback name.
        this.fallbackName = user;
        this.accountName = name;
        this.folderPath = address;
        this.password = password;
        this.sessionBuf = session;
        this.handler = handler;
        this.cache = cache;
    }

    /** Sends the request again, as it stands now. */
    public abstract void resume(CommandHolder request);

    public final String[] getAuthParams() {
        return new String[] {user, password};
    }

    /** New credentials; a null user keeps the one there is. */
    public final void setCredentials(String user, String password) {
        if (user != null) {
            this.user = user;
        }
        // The password is replaced even when null.
        this.password = password;
    }

    public final String getId() {
        return accountId;
    }

    /** The account's index in AccountManager, -1 while it is not saved. */
    public final int getIndex() {
        return AccountManager.findAccountIndex(accountId);
    }

    /** The provider. */
    public final short getAccountIndex() {
        return provider;
    }

    public final FolderList getFolders() {
        return folders;
    }

    public final void setFolders(FolderList folders) {
        this.folders = folders;
    }

    /** The groups of addresses to pick recipients from. */
    public final FolderList getFlagList() {
        if (addressBook == null) {
            addressBook = new FolderList(true);
        }
        return addressBook;
    }

    /** The addresses written to before, kept in the store. */
    public final String[] getAddresses() {
        if (addresses == null) {
            addresses = AccountManager.toVector(cache.db.readArray(accountId + "-SENT"));
        }
        return AccountManager.toStringArray(addresses);
    }

    public final void rememberAddresses(String[] list) {
        // Loads the Vector first, since addresses may still be null here.
        getAddresses();
        for (int i = 0; list != null && i < list.length; i++) {
            // Vector.contains compares with equals, so a repeat is skipped only when it matches
            // exactly, case included.
            if (!addresses.contains(list[i])) {
                addresses.addElement(list[i]);
            }
        }
        cache.db.writeArray(accountId + "-SENT", AccountManager.toStringArray(addresses));
    }

    /** The outbox: the local mailbox of drafts and unsent messages, kept in the store. */
    public final Mailbox getMailbox() {
        if (outbox == null) {
            outbox = new Mailbox(AccountSettings.folderNames[4], Localizer.getString(Localizer.DRAFTS_NAME), 10, false);
            try {
                outbox.restore(cache.db, 0, true, baseName(outbox), outbox.getCurrent());
            } catch (IOException e) {
            }
            outbox.getCurrent().setPage(0);
        }
        return outbox;
    }

    /** An id for a new outbox message. */
    public final String getDefaultId() {
        // Two calls within the same millisecond give the same id.
        return Long.toString(System.currentTimeMillis());
    }

    /**
     * Action 0 (12 from a notice) stores outbox messages just filed, 1 removes messages from the
     * outbox; then, as for any other action, the handler gets the action as an event.
     */
    public final void runAction(int action, String[] ids) {
        // Action 12 is stored just as action 0 is; only action 1 passes true, which removes.
        if (action == 0 || action == 12 || action == 1) {
            Mailbox box = getMailbox();
            Folder page = box.getCurrent();
            String key = baseName(box);
            box.storeMessages(cache.db, AccountManager.toVector(ids), action == 1, false, key, page);
            box.save(cache.db, ids, action == 1, key, page);
            // Set even when ids is empty.
            dirty = true;
        }
        report(action);
    }

    /** Keeps the bodies of messages just read. */
    public final void updateFolder(Mailbox mailbox, Vector ids) {
        mailbox.storeMessages(cache.db, ids, false, true, baseName(mailbox), mailbox.getCurrent());
    }

    /** Whether the body of a message is kept: it is then put on the mailbox's page. */
    public final boolean matchesFolder(Mailbox mailbox, String id) {
        return mailbox.loadEntry(cache.db, id, baseName(mailbox), mailbox.getCurrent());
    }

    /** While busy (the application leaves), the reply to the request in flight is dropped. */
    public final void setBusy(boolean busy) {
        aborted = busy;
    }

    /** Whether a pushed count of new messages is waiting (record field 11). */
    public final boolean hasNewMail() {
        // A missing or non-numeric field counts as 0, meaning no new mail.
        return AccountManager.parseIntOr(AccountManager.getAccountString(getIndex(), 11), 0) > 0;
    }

    /** Whether a request is in flight. */
    public final boolean isConnected() {
        return connections > 0;
    }

    protected final void report(int event) {
        // Runs on the caller's thread. From SyncClient.receive that is the request's own thread,
        // not the UI's.
        handler.handleEvent(new Object[] {this, new Integer(event)});
    }

    private String baseName(Mailbox mailbox) {
        // The store key of a mailbox: account "7" with display name "Inbox" gives "7/Inbox".
        return accountId + "/" + mailbox.displayName;
    }
}
