package emailapp.sync;

import emailapp.account.AccountManager;
import emailapp.cache.MailCache;
import emailapp.command.CommandHolder;
import emailapp.config.AccountSettings;
import emailapp.core.AppController;
import emailapp.lang.Localizer;
import emailapp.mailbox.MainController;
import emailapp.mailbox.ViewController;
import emailapp.xml.XmlDocument;

import java.io.IOException;

/**
 * The session as it talks to the mail service: it writes a request (the header with the client,
 * credentials and session, then one command per MessageItem), posts it to the account's server
 * on a thread of its own, and hands the reply to its handler's showDialog with the status code
 * and the request's tag. stubs/PROTOCOL.md describes the requests and their replies.
 */
public final class SyncClient extends Account {

    /** The kinds of request, handed back with their reply; compared by identity. */
    public static final Short LOGIN = new Short((short) 0), PROFILE = new Short((short) 1),
            REGISTER = new Short((short) 2), UPGRADE_CHECK = new Short((short) 3), HEADERS = new Short((short) 4),
            CHANGE = new Short((short) 5), FOLDER = new Short((short) 6), FOLDER_INFO_ON = new Short((short) 7),
            FOLDER_INFO_OFF = new Short((short) 8), ATTACHMENTS = new Short((short) 9),
            THREAD = new Short((short) 10), RECORDS = new Short((short) 11), MESSAGE_LIST = new Short((short) 12),
            NOTIFICATIONS_ALL = new Short((short) 13), NOTIFICATIONS_OFF = new Short((short) 14),
            NOTIFICATIONS_OFF_SETUP = new Short((short) 15);

    /** Whether a 205 reply still leads to the version check. */
    public static boolean retryAllowed = true;

    /** A reply and its tag, put aside while the upgrade check runs. */
    public XmlDocument lastResponse;
    public Object lastRequest;

    /**
     * The URL each request is posted to.
     */
    private String server;
    private String clientId;
    private String phone;
    private short version;

    /**
     * The server's URL, the account's key, the provider, the phone number, a note (not sent), the
     * login, the sender's name and address, the password, the client's id, the stored session, the
     * protocol version, the handler, the controller, whether the stored session still holds, the
     * login before a change (not sent) and the store.
     */
    public SyncClient(String server, String accountId, short provider, String phone, String note, String login,
            String name, String address, String password, String clientId, String session, short version,
            ViewController handler, MainController owner, boolean locked, String oldLogin, MailCache cache) {
        // The stored session is sent only while it still holds. Otherwise the header's SessionID
        // goes out empty until a reply gives one.
        super(accountId, provider, login, name, address, password, locked ? session : "", handler, cache);
        this.server = server;
        this.phone = phone;
        this.clientId = clientId;
        this.version = version;
    }

    /** Sends the commands; the reply goes to the handler with the tag. */
    public final void sendSyncRequest(MessageItem[] items, Short tag, MainController owner) {
        resume(new CommandHolder(items, owner, tag));
    }

    public final void resume(final CommandHolder request) {
        // Kept so that resume can send the same request again.
        pendingRequest.source = request;
        // A new request clears an earlier setBusy(true), so its reply is handled.
        aborted = false;
        // Raised before the thread starts, so isConnected is true as soon as resume returns.
        connections++;
        new Thread() {
            public void run() {
                XmlDocument doc = null;
                // The code handed on when the post throws IOException or returns no document; only
                // OutOfMemoryError gives the other one.
                int failure = 974;
                try {
                    doc = AppController.netClient.post(server, write((MessageItem[]) request.target));
                } catch (IOException e) {
                } catch (OutOfMemoryError e) {
                    failure = 2010;
                }
                // Lowered before receive, so the handler already sees this request as done.
                connections--;
                receive(doc, failure, request);
            }
        }.start();
    }

    /** The request: the header, then the commands, numbered from 1 as their CmdID. */
    final String write(MessageItem[] items) {
        // The header takes the credentials of items[0], so items must hold at least one command.
        StringBuffer buf = new StringBuffer("<SyncML><SyncHdr><VerProto>").append(version)
                .append("</VerProto><SessionID>").append(MessageItem.escape(sessionBuf))
                .append("</SessionID><Source><LocURI>").append(MessageItem.escape(accountId))
                .append("</LocURI><LocName>").append(MessageItem.escape(clientId))
                .append("</LocName></Source><Cred><User>").append(MessageItem.escape(items[0].user))
                .append("</User><Password>").append(MessageItem.escape(items[0].password))
                .append("</Password></Cred><DevInf><Mod>").append(getAccountIndex()).append("</Mod><SwV>")
                .append(MessageItem.escape(AccountManager.appVersion)).append("</SwV><DevID>")
                .append(MessageItem.escape(phone)).append("</DevID></DevInf></SyncHdr><SyncBody>");
        for (int i = 0; i < items.length; i++) {
            items[i].write(buf, i + 1);
        }
        return buf.append("</SyncBody></SyncML>").toString();
    }

    /**
     * Takes the session the reply's header gives and its status: 200 is handed on as 0, any other
     * as it is; no reply as the failure. A dropped reply is not handed on.
     */
    final void receive(XmlDocument doc, int failure, CommandHolder request) {
        int code = failure;
        if (doc != null) {
            String header = XmlDocument.getChildText(doc.getRoot(), "SyncHdr");
            String session = XmlDocument.getChildText(header, "SessionID");
            if (session.length() > 0) {
                sessionBuf = session;
                try {
                    // An Expires that is missing or not a number keeps the earlier sessionLevel.
                    sessionLevel = Long.parseLong(XmlDocument.getChildText(header, "Expires"));
                } catch (NumberFormatException e) {
                }
                active = true;
            }
            // A missing Status counts as 200. A document that did not parse (valid false) counts
            // as 500.
            code = doc.valid ? AccountManager.parseIntOr(XmlDocument.getChildText(header, "Status"), 200) : 500;
        }
        // Checked only after the session is taken, so even a dropped reply renews it.
        if (aborted) {
            aborted = false;
            if (queued) {
                queued = false;
                report(2);
            }
            return;
        }
        String text = null;
        // With no matching code, text stays null; when several match, the last one wins.
        for (int i = 0; i < AccountSettings.errorCodes.length; i++) {
            if (AccountSettings.errorCodes[i] == code) {
                text = Localizer.getStringFor(AccountSettings.errorMessages[i]);
            }
        }
        handleResponse(code == 200 ? 0 : code, text, doc, request.data, request);
    }

    /** Hands a reply to the handler, holding the lock while it changes the folders. */
    public final void handleResponse(int code, String text, XmlDocument doc, Object tag, CommandHolder request) {
        // showDialog runs on the request's thread. A list built under the same lock never sees the
        // folders half changed.
        synchronized (Account.lock) {
            ((ViewController) handler).showDialog(code, text, doc, tag, request);
        }
    }
}
