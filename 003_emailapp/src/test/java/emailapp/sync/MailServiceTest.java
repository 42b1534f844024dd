package emailapp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.DatagramSocket;
import java.util.Vector;

import mail.MailService;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import emailapp.account.AccountManager;
import emailapp.core.AppController;
import emailapp.net.NetClient;
import emailapp.net.NetConfig;
import emailapp.platform.DefaultConnectionFactory;
import emailapp.xml.XmlCursor;
import emailapp.xml.XmlDocument;

/**
 * The session's requests, as MailboxController builds them, sent through SyncClient and NetClient
 * to the mail service stand-in (stubs/mail-users.txt), and its replies as the handler gets them.
 */
public class MailServiceTest {

    static MailService server;
    static String url;

    @BeforeClass
    public static void client() {
        // Shares SyncClientTest's in-memory stores.
        SyncClientTest.memoryStores();
        NetConfig.factory = new DefaultConnectionFactory();
        AppController.netClient = new NetClient();
    }

    /** Each test starts with the mail of the data file. */
    @Before
    public void start() throws IOException {
        // A UDP port chosen by the system goes to the service; its HTTP port is chosen at 0 and
        // read back.
        DatagramSocket free = new DatagramSocket();
        server = new MailService(0, "127.0.0.1", free.getLocalPort(), "stubs/mail-users.txt");
        free.close();
        url = "http://127.0.0.1:" + server.getPort() + "/mail";
    }

    @After
    public void stop() {
        server.stop();
    }

    /** A session as MailboxController.showError makes it; with a session, one still running. */
    private static SyncClient client(SyncClientTest.Handler handler, String login, String password, String session) {
        // The key is md5Hex of the login followed by 3, e.g. "ann3"; a session passed in also sets
        // the flag that continues it, so the password may be empty.
        return new SyncClient(url, AccountManager.md5Hex(login + 3), (short) 3, "", "", login, "", "", password,
                "mailclient:MC2.8.2$Carrier@SE.Device.Prld", session, (short) 3, handler, null, session != null,
                null, AppController.store);
    }

    /** Sends the commands and waits for the reply the handler gets; checks its code. */
    private static XmlDocument send(SyncClient client, MessageItem[] items, Short tag, int code) throws Exception {
        SyncClientTest.Handler handler = (SyncClientTest.Handler) client.handler;
        // Cleared first so a reply left from an earlier send is not taken for this one.
        handler.reply = null;
        client.sendSyncRequest(items, tag, null);
        // Waits up to 200 times 50 ms, about 10 seconds.
        for (int i = 0; i < 200; i++) {
            // The reply is set from the client's thread and checked here under Account.lock.
            synchronized (Account.lock) {
                if (handler.reply != null) {
                    assertEquals(new Integer(code), handler.reply[0]);
                    // The tag is compared by identity: the reply carries back the same Short
                    // object that was sent.
                    assertTrue(handler.reply[3] == tag);
                    return (XmlDocument) handler.reply[2];
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no reply");
    }

    /** MailboxController.showStatus: notices and profile, the folder list, the inbox's newest page. */
    private static XmlDocument signIn(SyncClient client, int code) throws Exception {
        String[] auth = client.getAuthParams();
        MessageItem notification = MessageItem.newRequest(null, auth);
        notification.settings.setOption((short) 300, false, 1, null);
        MessageItem user = MessageItem.newRequest(null, auth);
        user.settings.setOption((short) 300, false, 3, null);
        MessageItem folders = MessageItem.newItem((MessageItem) null, auth);
        folders.settings.setOption((short) 3, false, 0, null);
        folders.settings.setOption((short) 0, false, 0, null);
        // Order of the commands: notices, profile, folder list, then the inbox's newest page, all
        // under LOGIN.
        return send(client, new MessageItem[] {notification, user, folders, headers(auth, "Inbox", "", "", true)},
                SyncClient.LOGIN, code);
    }

    /** MailboxController.buildMessageItem: a page next to the message, older ones (sync) or newer. */
    private static MessageItem headers(String[] auth, String mailbox, String id, String key, boolean sync) {
        MessageItem item = MessageItem.newItem(null, auth, 0, mailbox, "./MailboxView/" + mailbox, id, key, false);
        item.settings.setOption((short) 205, false, -1, "");
        item.settings.setOption((short) 200, false, 1, "");
        // Older messages (sync) send 0, newer ones send 1.
        item.settings.setOption((short) 201, false, sync ? 0 : 1, "");
        return item;
    }

    /** The Items of the Results that answer the first command of this kind, and of those after it. */
    private static Vector items(XmlDocument doc, short kind) {
        String body = doc.getBody();
        // When no Results answer this kind, at is -1 and no items are collected.
        int at = body.indexOf("<Results><CmdRef>" + doc.getPayloadAt(kind) + "</CmdRef>");
        Vector items = new Vector();
        XmlCursor cursor = new XmlCursor();
        cursor.position = at;
        // The cursor keeps walking forward, so Items of the Results after the first are collected
        // too.
        while (at >= 0 && XmlDocument.nextChild(body, cursor.position, "Item", cursor)) {
            items.addElement(cursor.text);
        }
        return items;
    }

    private static String[] attribute(String xml, String tag, String name) {
        String[] value = new String[1];
        // Returns the element's text, then the named attribute's value.
        return new String[] {XmlDocument.findElement(xml, tag, new String[] {name}, value), value[0]};
    }

    @Test
    public void signInWithTheRightPasswordOnly() throws Exception {
        SyncClientTest.Handler handler = new SyncClientTest.Handler();
        SyncClient wrong = client(handler, "ann", "bob-pass", null);
        // A wrong password answers 401 and leaves the client inactive.
        signIn(wrong, 401);
        assertFalse(wrong.active);

        SyncClient ann = client(handler, "ann", "ann-pass", null);
        XmlDocument doc = signIn(ann, 0);
        assertTrue(ann.active && ann.sessionBuf.length() > 0);
        assertEquals(200, doc.getCode((short) 1));
        // the profile and the notices
        Vector profile = items(doc, (short) 14);
        assertEquals("all", attribute((String) profile.elementAt(0), "ProfileEntry", "id")[0]);
        assertEquals("ann@mail.example", attribute((String) profile.elementAt(1), "ProfileEntry", "id")[0]);
        // the mailboxes: drafts stay on the client
        Vector boxes = items(doc, (short) 1);
        StringBuffer names = new StringBuffer();
        for (int i = 0; i < 4; i++) {
            String mailbox = XmlDocument.getChildText((String) boxes.elementAt(i), "Mailbox");
            names.append(attribute(mailbox, "MailboxName", "Type")[0]).append(' ')
                    .append(attribute(mailbox, "Properties", "function")[1]).append(' ')
                    .append(XmlDocument.getChildText(mailbox, "Unseen")).append('/')
                    .append(XmlDocument.getChildText(mailbox, "Total")).append(", ");
        }
        // Drafts is not among the server's boxes; the inbox holds 2 unseen of 3.
        assertEquals("Inbox inbox 2/3, Sent sent 0/0, Trash trash 0/0, Work other 0/1, ", names.toString());
    }

    @Test
    public void aPageOfHeadersThenABodyInChunks() throws Exception {
        SyncClientTest.Handler handler = new SyncClientTest.Handler();
        SyncClient first = client(handler, "ann", "ann-pass", null);
        signIn(first, 0);
        // the running session needs no password
        SyncClient ann = client(handler, "ann", "", first.sessionBuf);
        String[] auth = ann.getAuthParams();
        XmlDocument doc = send(ann, new MessageItem[] {headers(auth, "Inbox", "", "", false)}, SyncClient.HEADERS, 0);
        Vector page = items(doc, (short) 2);
        assertEquals(4, page.size());
        String newest = (String) page.elementAt(0);
        assertEquals("Photos from the trip", XmlDocument.getChildText(newest, "Subject"));
        assertEquals("true", attribute(newest, "Message", "attachment")[1]);
        assertEquals("false", attribute(newest, "Message", "seen")[1]);
        assertEquals("2", attribute(newest, "To", "count")[1]);
        // Reading starts after the first attachment, so the name is the second one's.
        assertEquals("route.txt", attribute(newest.substring(newest.indexOf("</Attachment>")), "Attachment", "name")[1]);
        assertEquals("true", attribute((String) page.elementAt(3), "Page", "ended")[1]);
        // nothing lies beyond the oldest one
        String[] oldest = XmlDocument.splitPath("./MessageView/",
                XmlDocument.getChildText((String) page.elementAt(2), "LocURI"));
        // Headers older than the oldest message are asked for; the headers command answers 508.
        send(ann, new MessageItem[] {headers(auth, "Inbox", oldest[0], oldest[1], true)}, SyncClient.HEADERS, 0);
        assertEquals(508, ((XmlDocument) handler.reply[2]).getCode((short) 2));

        // MailboxController.applyChange: the body of the second, chunk after chunk
        String[] uri = XmlDocument.splitPath("./MessageView/",
                XmlDocument.getChildText((String) page.elementAt(1), "LocURI"));
        StringBuffer body = new StringBuffer();
        String[] ended = {"", "false"};
        String total = "";
        // Each request starts at the characters held so far and asks for 64 at a time, until a
        // chunk says it ended.
        while (ended[1].equals("false")) {
            MessageItem chunk = MessageItem.newItem(null, auth, "Inbox", uri[0], "./MailboxView/Inbox", uri[1]);
            chunk.settings.setOption((short) 109, false, body.length(), "");
            chunk.settings.setOption((short) 110, false, 64, "");
            doc = send(ann, new MessageItem[] {chunk}, SyncClient.CHANGE, 0);
            String data = (String) items(doc, (short) 3).elementAt(0);
            ended = attribute(data, "ContentData", "ended");
            assertEquals(String.valueOf(body.length()), attribute(data, "ContentData", "offset")[1]);
            assertEquals(String.valueOf(ended[0].length()), attribute(data, "ContentData", "currentsize")[1]);
            // Every chunk is full but the last: a body of 150 characters would come as 64, 64 and
            // 22.
            assertTrue(ended[0].length() == 64 || ended[1].equals("true") && ended[0].length() < 64);
            body.append(ended[0]);
            total = attribute(data, "ContentData", "totalsize")[1];
        }
        // The total size from the last chunk equals the length of the joined body.
        assertEquals(total, String.valueOf(body.length()));
        assertTrue(body.length() > 128);
        assertTrue(body.toString().startsWith("This week: the garden fair"));
    }

    @Test
    public void sentMailReachesTheRecipientsInboxAndTheSendersSent() throws Exception {
        SyncClientTest.Handler handler = new SyncClientTest.Handler();
        SyncClient ann = client(handler, "ann", "ann-pass", null);
        signIn(ann, 0);
        // MailboxController.showAttachments: a new message
        MessageItem mail = MessageItem.newRequest(null, ann.getAuthParams(), "", "", "", "", "Plans & more",
                "Ann Archer", "ann@mail.example", null, new String[] {"bob@mail.example"},
                new String[] {"cy@elsewhere.example"}, new String[0], "Sat, 12 Dec 2026 10:00", "See you <soon>");
        assertEquals(200, send(ann, new MessageItem[] {mail}, SyncClient.ATTACHMENTS, 0).getCode((short) 5));

        SyncClient bob = client(new SyncClientTest.Handler(), "bob", "bob-pass", null);
        // Bob's newest message after sign-in is the one Ann sent.
        String newest = (String) items(signIn(bob, 0), (short) 2).elementAt(0);
        assertEquals("Plans & more", XmlDocument.getChildText(newest, "Subject"));
        // The From element's text is the display name.
        assertEquals("Ann Archer", attribute(newest, "From", "address")[0]);
        assertEquals("false", attribute(newest, "Message", "seen")[1]);
        assertEquals("cy@elsewhere.example", attribute(XmlDocument.getChildText(newest, "Cc"), "Recipient", "address")[1]);

        XmlDocument sent = send(ann, new MessageItem[] {headers(ann.getAuthParams(), "Sent", "", "", false)},
                SyncClient.HEADERS, 0);
        // The sender's Sent holds a copy addressed to the To recipient.
        String copy = (String) items(sent, (short) 2).elementAt(0);
        assertEquals("Plans & more", XmlDocument.getChildText(copy, "Subject"));
        assertEquals("bob@mail.example", attribute(XmlDocument.getChildText(copy, "To"), "Recipient", "address")[1]);
    }
}
