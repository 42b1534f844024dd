package emailapp.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import javax.microedition.midlet.MIDlet;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import emailapp.core.AppController;
import emailapp.platform.DefaultConnectionFactory;
import emailapp.xml.XmlDocument;

/**
 * Requests posted through NetClient as SyncClient posts them, to a listener on this machine that the
 * JAD attribute Mail-Server-URL names in place of the account's server.
 */
public class NetClientTest {

    /**
     * The handler runs on the server's threads; seen and replies are Vectors, whose methods are
     * synchronized.
     */
    static HttpServer server;
    /** Each request as the listener saw it: method, content type, cookie header, body. */
    static Vector seen = new Vector();
    /** The status, Set-Cookie headers and body of the next replies. */
    static Vector replies = new Vector();

    @BeforeClass
    public static void listen() throws IOException {
        // Port 0 lets the system choose a free port, read back after start.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange ex) throws IOException {
                InputStream in = ex.getRequestBody();
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                // The whole request body is read before a reply is sent.
                for (int b; (b = in.read()) >= 0;) {
                    body.write(b);
                }
                seen.addElement(new String[] {ex.getRequestMethod(), ex.getRequestHeaders().getFirst("Content-Type"),
                        ex.getRequestHeaders().getFirst("Cookie"), body.toString("UTF-8")});
                // Replies are taken in the order they were queued, one per request.
                Object[] reply = (Object[]) replies.remove(0);
                String[] cookies = (String[]) reply[1];
                for (int i = 0; i < cookies.length; i++) {
                    ex.getResponseHeaders().add("Set-Cookie", cookies[i]);
                }
                // The length sent is in bytes: "Grüße" is 5 characters but 7 bytes in UTF-8.
                byte[] out = ((String) reply[2]).getBytes("UTF-8");
                ex.sendResponseHeaders(((Integer) reply[0]).intValue(), out.length);
                OutputStream os = ex.getResponseBody();
                os.write(out);
                os.close();
            }
        });
        server.start();
        final String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/mail";
        final RecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return stores; }
            public Launcher getLauncher() { return null; }
            // Only Mail-Server-URL has a value, and it sends every post to this listener.
            public String getAppProperty(String key) { return "Mail-Server-URL".equals(key) ? url : null; }
            public InputStream getResourceAsStream(String name) { return null; }
            public void notifyDestroyed(MIDletContext context) { }
            public void destroyMIDletContext(MIDletContext context) { }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
        AppController.midlet = new MIDlet() {
            protected void startApp() { }
            protected void pauseApp() { }
            protected void destroyApp(boolean unconditional) { }
        };
        // as MainController.initialize makes them
        NetConfig.factory = new DefaultConnectionFactory();
        AppController.netClient = new NetClient();
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    private static void reply(int status, String[] cookies, String body) {
        replies.addElement(new Object[] {new Integer(status), cookies, body});
    }

    @Test
    public void postsTheRequestAndReadsTheReplyKeepingTheCookies() throws IOException {
        reply(200, new String[] {"session=s1; Path=/", "lang=en"},
                "<?xml version=\"1.0\"?><SyncML><SyncHdr><SessionID>7</SessionID><Status>200</Status></SyncHdr>"
                + "<SyncBody><Results><Item><Data>Grüße</Data></Item></Results></SyncBody></SyncML>");
        // the account's server has no address here: the setting sends the request to the listener
        XmlDocument doc = AppController.netClient.post("http://mail.invalid/sync", "<SyncML>Grüße</SyncML>");
        String[] request = (String[]) seen.elementAt(0);
        assertEquals("POST", request[0]);
        assertEquals("text/xml; charset=UTF-8", request[1]);
        // The first request carries no Cookie header, since nothing is stored yet.
        assertNull(request[2]);
        assertEquals("<SyncML>Grüße</SyncML>", request[3]);
        assertTrue(doc.valid);
        assertEquals("7", XmlDocument.getChildText(XmlDocument.getChildText(doc.getRoot(), "SyncHdr"), "SessionID"));
        // The reply is decoded as UTF-8, so the umlaut and ß come back intact.
        assertEquals("Grüße", doc.getPayload());

        // a new client (a new start) sends the stored cookies; a cookie set again replaces its old value
        reply(200, new String[] {"session=s2"}, "<SyncML/>");
        reply(200, new String[0], "<SyncML/>");
        // A new NetClient starts from the stored cookies.
        AppController.netClient = new NetClient();
        AppController.netClient.post("http://mail.invalid/sync", "<SyncML/>");
        AppController.netClient.post("http://mail.invalid/sync", "<SyncML/>");
        // Values are joined with ';' and no space, and attributes such as Path are not sent.
        assertEquals("session=s1;lang=en", ((String[]) seen.elementAt(1))[2]);
        // s2 replaces the session value and lang stays.
        assertEquals("session=s2;lang=en", ((String[]) seen.elementAt(2))[2]);

        // a reply other than 200 is a failed request (SyncClient hands it on as 974)
        reply(503, new String[0], "busy");
        try {
            AppController.netClient.post("http://mail.invalid/sync", "<SyncML/>");
            fail();
        } catch (IOException e) {
        }
    }
}
