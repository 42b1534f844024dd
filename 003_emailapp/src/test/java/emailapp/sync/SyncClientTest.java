package emailapp.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import org.junit.BeforeClass;
import org.junit.Test;

import emailapp.account.AccountManager;
import emailapp.account.AccountManagerTest;
import emailapp.account.Folder;
import emailapp.account.Mailbox;
import emailapp.cache.MailCache;
import emailapp.command.CommandHolder;
import emailapp.config.AccountSettings;
import emailapp.core.AppController;
import emailapp.mailbox.ViewController;
import emailapp.protocol.Response;
import emailapp.service.EventHandler;
import emailapp.ui.Item;
import emailapp.ui.MenuScreen;
import emailapp.xml.XmlCursor;
import emailapp.xml.XmlDocument;

/**
 * The requests as MailboxController builds them, written by SyncClient and MessageItem, and the
 * replies handed back to the view controller with their status code.
 */
public class SyncClientTest {

    /** A view controller that keeps what the session hands it. */
    static class Handler extends ViewController {
        /**
         * Holds the arguments of the last showDialog call as {code boxed as an Integer, text, doc,
         * tag, request}. It stays null until a dialog is shown, and the left-behind request check
         * depends on that.
         */
        Object[] reply;

        Handler() {
            super(null);
        }

        public void showDialog(int code, String text, Response doc, Object tag, CommandHolder request) {
            reply = new Object[] {new Integer(code), text, doc, tag, request};
        }

        public void showStatus(String a, int b) { }
        public void showFolder(Mailbox a, String[] b, String c, String[] d, Folder e, boolean f) { }
        public void setupAccount(String a, String b, String c, int d, boolean e, boolean f, String g, String h, String i) { }
        public void showMessageList(String[] a, String[] b, String[] c, String d, String e, String f, String g, String[] h, String[] i) { }
        public void loadFolder(boolean a, int b, Mailbox c, String d, String e, String f, String g) { }
        public boolean loadPage(int a, int b, Mailbox c, String d, String e, String f, Vector g, boolean h) { return false; }
        public void setLoading(boolean a) { }
        public void showProgress(int a) { }
        public void showRecords(String[] a, String[] b, String[] c, String d, String e, String f, String g) { }
        public void showThread(String[] a, String[] b, String[] c, String d, String e, String f, String g) { }
        public void showAttachments(String[] a, String b, String c, String[] d, String[] e) { }
        public void showError(int a, String b, String c, String d) { }
        public void showFolderInfo(Mailbox a, String b, boolean c) { }
        public void setSyncMode(boolean a) { }
        public void onCommand(Command a, Item b, MenuScreen c) { }
    }

    /**
     * Runs once for the class. Every session below is built on the same AppController.store, so
     * what one session files is seen by the next one in outboxKeptAcrossSessions.
     */
    @BeforeClass
    public static void memoryStores() {
        AccountManagerTest.memoryStores();
        assertTrue(AccountManager.initialize());
        AppController.store = new MailCache();
        AppController.store.db.setOpen(true);
    }

    /** A signed-in account's session, as MailboxController.showError makes it. */
    private static SyncClient session(ViewController handler, String session) {
        // Only the handler and the session ID vary between sessions. The header asserts in
        // signInRequest read back these arguments: "key1" as Source, "ann" as User, "secret" as
        // Password.
        return new SyncClient("http://127.0.0.1/mail", "key1", (short) 3, "", "", "ann", "Ann", "ann@mail.example",
                "secret", "mailclient:MC2.8.2$Carrier@SE.Device.Prld", session, (short) 3, handler, null, true, null,
                AppController.store);
    }

    /** The commands of a request's body, each as {verb, inner text}. */
    private static String[][] commands(String request) {
        // Each command must be a flat <Verb>...</Verb> with no attributes, and the next one must
        // start right after the closing tag. Any whitespace or attribute would make the verb come
        // out wrong. An empty body gives an empty array.
        String body = new XmlDocument(request).getBody();
        Vector list = new Vector();
        for (int at = 0; at < body.length();) {
            int end = body.indexOf('>', at);
            String verb = body.substring(at + 1, end);
            int close = body.indexOf("</" + verb + ">", end);
            list.addElement(new String[] {verb, body.substring(end + 1, close)});
            // For "<Get>x</Get>", end is 4 and close is 6, so the next scan starts at 6 + 3 + 3 =
            // 12, just past "</Get>".
            at = close + verb.length() + 3;
        }
        String[][] all = new String[list.size()][];
        list.copyInto(all);
        return all;
    }

    private static String meta(String command, String name) {
        String[] value = new String[1];
        // The named attribute of the command's Meta element comes back through the one-slot array.
        XmlDocument.findElement(command, "Meta", new String[] {name}, value);
        return value[0];
    }

    private static String uri(String command, String tag) {
        return XmlDocument.getChildText(XmlDocument.getChildText(command, tag), "LocURI");
    }

    /**
     * CmdID is checked against the command's place in the request, counted from 1 in the order the
     * items were given to write.
     */
    private static void kind(String[] command, String verb, int id, int kind, String target) {
        assertEquals(verb, command[0]);
        assertEquals(String.valueOf(id), XmlDocument.getChildText(command[1], "CmdID"));
        assertEquals(String.valueOf(kind), XmlDocument.getChildText(command[1], "Cmd"));
        assertEquals(target, uri(command[1], "Target"));
    }

    @Test
    public void signInRequest() {
        SyncClient client = session(null, "S1");
        // MailboxController.showStatus: notification and user settings, terms accepted, folders, inbox
        MessageItem notification = MessageItem.newRequest(null, client.getAuthParams());
        notification.settings.setOption((short) 300, false, 1, null);
        MessageItem user = MessageItem.newRequest(null, client.getAuthParams());
        user.settings.setOption((short) 300, false, 3, null);
        MessageItem terms = MessageItem.newItem(null, client.getAuthParams(), 0);
        terms.settings.status[0] = AccountSettings.statusValues[0];
        MessageItem folders = MessageItem.newItem((MessageItem) null, client.getAuthParams());
        folders.settings.setOption((short) 3, false, 0, null);
        folders.settings.setOption((short) 0, false, 0, null);
        MessageItem inbox = MessageItem.newItem(null, client.getAuthParams(), -1, "Inbox", "", "", "", true);
        inbox.settings.setOption((short) 205, false, -1, "");
        inbox.settings.setOption((short) 200, false, 1, "");
        inbox.settings.setOption((short) 201, false, 0, "");
        String request = client.write(new MessageItem[] {notification, user, terms, folders, inbox});

        // The header carries the session ID and the credentials the session was built with.
        String header = XmlDocument.getChildText(new XmlDocument(request).getRoot(), "SyncHdr");
        assertEquals("S1", XmlDocument.getChildText(header, "SessionID"));
        assertEquals("key1", uri(header, "Source"));
        assertEquals("ann", XmlDocument.getChildText(header, "User"));
        assertEquals("secret", XmlDocument.getChildText(header, "Password"));
        String[][] cmds = commands(request);
        assertEquals(5, cmds.length);
        kind(cmds[0], "Get", 1, 14, "./Settings/notification");
        kind(cmds[1], "Get", 2, 14, "./Settings/user");
        kind(cmds[2], "Replace", 3, 14, "./Settings/term");
        // A terms item set to statusValues[0] is written as status "accepted".
        assertEquals("accepted", meta(cmds[2][1], "status"));
        kind(cmds[3], "Get", 4, 1, "./MailboxView");
        assertEquals("", meta(cmds[3][1], "type"));
        kind(cmds[4], "Get", 5, 2, "./MailboxView/Inbox");
        // Option 201 set to 0 is written as direction "next". messageRequests shows that 1 gives
        // "previous".
        assertEquals("relative", meta(cmds[4][1], "mode"));
        assertEquals("next", meta(cmds[4][1], "direction"));
        assertEquals("", uri(cmds[4][1], "Source"));
    }

    @Test
    public void messageRequests() {
        // The items take only auth parameters from one session and are written by another.
        String[] auth = session(null, "").getAuthParams();
        // loadFolder, older page: the page starts next to message u7
        MessageItem headers = MessageItem.newItem(null, auth, 0, "Work", "./MailboxView/Work", "u7", "k7", false);
        headers.settings.setOption((short) 201, false, 1, "");
        // loadPage: the chunk at offset 2048, at most 1024 chars
        MessageItem body = MessageItem.newItem(null, auth, "Work", "u7", "./MailboxView/Work", "k7");
        body.settings.setOption((short) 109, false, 2048, "");
        body.settings.setOption((short) 110, false, 1024, "");
        // showFolderInfo, read
        MessageItem seen = MessageItem.newItem(null, auth, "Work", "u7", "", "", new short[] {3}, new boolean[] {true});
        // showFolder: the mailbox's own path deletes, another mailbox's path moves
        MessageItem delete = MessageItem.newRequest(null, auth, "Work", "u7", "./MailboxView/Work", "k7");
        MessageItem move = MessageItem.newRequest(null, auth, "Work", "u8", "./MailboxView/Saved", "k8");
        MessageItem upgrade = MessageItem.newCommand(null, auth);
        // showSetting, push off
        MessageItem push = MessageItem.newItem(null, auth, null, null, null, 1);
        push.settings.categoryMode[0] = AccountSettings.categoryModes[1];
        String[][] cmds = commands(session(null, "").write(
                new MessageItem[] {headers, body, seen, delete, move, upgrade, push}));

        kind(cmds[0], "Get", 1, 2, "./MailboxView/Work");
        // The source message is addressed as ./MessageView/<uid>/<key>, here "u7" and "k7".
        assertEquals("./MessageView/u7/k7", uri(cmds[0][1], "Source"));
        assertEquals("previous", meta(cmds[0][1], "direction"));
        kind(cmds[1], "Get", 2, 3, "./MailboxView/Work");
        // Options 109 and 110 come out as the decimal offset and maxsize.
        assertEquals("2048", meta(cmds[1][1], "offset"));
        assertEquals("1024", meta(cmds[1][1], "maxsize"));
        kind(cmds[2], "Replace", 3, 11, "./MailboxView/Work");
        String[] flag = new String[1];
        assertEquals("true", XmlDocument.findElement(cmds[2][1], "Flag", new String[] {"id"}, flag));
        assertEquals("seen", flag[0]);
        // The same newRequest gives a Delete with empty Data when the path is the mailbox's own.
        // Any other path gives a Move that keeps the source mailbox as Target and carries the
        // destination in Data.
        kind(cmds[3], "Delete", 4, 6, "./MailboxView/Work");
        assertEquals("", XmlDocument.getChildText(cmds[3][1], "Data"));
        kind(cmds[4], "Move", 5, 6, "./MailboxView/Work");
        assertEquals("./MessageView/u8/k8", uri(cmds[4][1], "Source"));
        assertEquals("./MailboxView/Saved", XmlDocument.getChildText(cmds[4][1], "Data"));
        kind(cmds[5], "Get", 6, 16, "./DevInf");
        kind(cmds[6], "Replace", 7, 15, "./Settings/notification");
        // categoryModes[1] is written as category "off".
        assertEquals("off", meta(cmds[6][1], "category"));
    }

    @Test
    public void sendRequests() {
        SyncClient client = session(null, "");
        String[] auth = client.getAuthParams();
        String[] to = {"bob@mail.example"};
        String[] cc = {"cy@mail.example", "di@mail.example"};
        String[] none = {};
        String from = client.accountName;
        // showAttachments, showThread, showRecords and showMessageList
        MessageItem send = MessageItem.newRequest(null, auth, "", "", "", "", "Hi & bye", from, client.folderPath, to,
                to, cc, none, "Mon", "a < b");
        MessageItem reply = MessageItem.newItem(null, auth, "Inbox", "u3", "", "", "Re: x", from, client.folderPath,
                null, to, none, none, "Mon", "ok");
        MessageItem all = MessageItem.newCommand(null, auth, "Inbox", "u3", "", "", "Re: x", from, client.folderPath,
                null, to, cc, none, "Mon", "ok");
        MessageItem forward = MessageItem.newItem(null, auth, "Inbox", "u3", "", "", "Fw: x", from, client.folderPath,
                null, to, none, cc, "Mon", "see", null, null);
        String[][] cmds = commands(client.write(new MessageItem[] {send, reply, all, forward}));

        // A new message has an empty Target. The subject and body read back with their "&" and "<"
        // intact, so the writer has to escape them.
        kind(cmds[0], "Add", 1, 5, "");
        String message = XmlDocument.getChildText(XmlDocument.getChildText(cmds[0][1], "OzMail"), "Message");
        assertEquals("Hi & bye", XmlDocument.getChildText(message, "Subject"));
        assertEquals("a < b", XmlDocument.getChildText(message, "ContentData"));
        String[] address = new String[1];
        // The display name is the element text and the e-mail address is its attribute.
        assertEquals("Ann", XmlDocument.findElement(message, "From", new String[] {"address"}, address));
        assertEquals("ann@mail.example", address[0]);
        Vector addresses = new Vector();
        XmlDocument.collectEntries(new XmlCursor(), XmlDocument.findElement(message, "Cc", null, null), addresses,
                new Vector(), "Recipient", "address");
        assertEquals(2, addresses.size());
        // Cc recipients keep the order given.
        assertEquals("di@mail.example", addresses.elementAt(1));
        kind(cmds[1], "Add", 2, 4, "./MailboxView/Inbox");
        // With an empty key the source still ends in "/": "./MessageView/u3/".
        assertEquals("./MessageView/u3/", uri(cmds[1][1], "Source"));
        // New, reply, reply-all and forward are told apart only by the Cmd kind: 5, 4, 12 and 0.
        kind(cmds[2], "Add", 3, 12, "./MailboxView/Inbox");
        kind(cmds[3], "Add", 4, 0, "./MailboxView/Inbox");
        // Text and address are joined so that one assert covers both, for the first Bcc recipient.
        assertEquals("cy@mail.example", XmlDocument.findElement(XmlDocument.getChildText(cmds[3][1], "Bcc"),
                "Recipient", new String[] {"address"}, address) + address[0]);
    }

    @Test
    public void repliesHandedToTheHandlerWithTheirCode() {
        Handler handler = new Handler();
        SyncClient client = session(handler, "");
        CommandHolder request = new CommandHolder(new MessageItem[0], null, SyncClient.HEADERS);
        // accepted: status 0, and the session the server gives is kept
        client.receive(new XmlDocument("<SyncML><SyncHdr><SessionID>S2</SessionID><Expires>99</Expires>"
                + "<Status>200</Status></SyncHdr><SyncBody><Status><CmdRef>1</CmdRef><Cmd>2</Cmd><Data>508</Data>"
                + "</Status></SyncBody></SyncML>"), 974, request);
        assertEquals(new Integer(0), handler.reply[0]);
        // The tag and the request are passed through by identity, not copied.
        assertSame(SyncClient.HEADERS, handler.reply[3]);
        assertSame(request, handler.reply[4]);
        // The body's Status for Cmd 2 can be read back from the reply document by its Cmd.
        assertEquals(508, ((XmlDocument) handler.reply[2]).getCode((short) 2));
        assertEquals("S2", client.sessionBuf);
        assertEquals(99, client.sessionLevel);
        assertTrue(client.active);
        // refused as a whole, and no reply at all
        client.receive(new XmlDocument("<SyncML><SyncHdr><Status>401</Status></SyncHdr><SyncBody/></SyncML>"), 974,
                request);
        // A header status other than 200 is passed on as the code itself.
        assertEquals(new Integer(401), handler.reply[0]);
        client.receive(null, 974, request);
        // With no document at all, the transport code is passed on and the doc is null.
        assertEquals(new Integer(974), handler.reply[0]);
        assertNull(handler.reply[2]);

        // a reply to a request the user left behind for a local folder: event 2 instead
        final Vector events = new Vector();
        client.handler = new EventHandler() {
            public void handleEvent(Object event) {
                events.addElement(((Object[]) event)[1]);
            }
        };
        // Cleared so that assertNull shows no dialog was raised this time.
        handler.reply = null;
        client.queued = client.aborted = true;
        client.receive(null, 974, request);
        assertNull(handler.reply);
        assertEquals(new Integer(2), events.elementAt(0));
        // Both flags are cleared once the event is sent, so the next reply goes to the dialog
        // again.
        assertFalse(client.aborted || client.queued);
    }

    @Test
    public void outboxKeptAcrossSessions() {
        final Vector events = new Vector();
        EventHandler handler = new EventHandler() {
            public void handleEvent(Object event) {
                events.addElement(((Object[]) event)[1]);
            }
        };
        SyncClient client = session(null, "");
        client.handler = handler;
        // ViewController.addMessage files a draft in the outbox, then runs action 0
        Folder page = client.getMailbox().getCurrent();
        String id = client.getDefaultId();
        // The draft is filed at the end of the page under the client's default id. The title and
        // count are then set by hand.
        assertTrue(page.reserveSlot(page.size(), id));
        page.titles[0] = "To Bob";
        page.count++;
        page.appendContent(id, 5, 0, "", false, 0, "Hello", true, false);
        // Each runAction sends one event carrying its action number, which the last assert reads
        // in order.
        client.runAction(0, new String[] {id});

        // the next sign-in finds it, body and all; MainController.openSelected removes it (action 1)
        client = session(null, "");
        client.handler = handler;
        page = client.getMailbox().getCurrent();
        assertEquals(1, page.size());
        assertEquals("To Bob", page.getSubject(id));
        assertEquals("Hello", page.getRecord(id).sender);
        client.runAction(1, new String[] {id});
        client = session(null, "");
        assertEquals(0, client.getMailbox().getCurrent().size());
        assertEquals("[0, 1]", events.toString());
    }
}
