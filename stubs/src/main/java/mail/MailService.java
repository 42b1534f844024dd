/*
 * Stand-in for the carrier's mail service that the e-mail client (003_emailapp) talks to, which
 * cannot be had: a plain Java SE HTTP server on 127.0.0.1 that reads the client's requests and
 * answers them from its own state, as stubs/PROTOCOL.md describes. It holds users with passwords,
 * terms and push settings (read from a data file of test users), their mailboxes (Inbox, Sent,
 * Drafts, Trash and their own) and messages with uids, headers, flags, bodies and attachments, in
 * memory. Sent mail is delivered to the recipients who have an account here and copied to Sent;
 * a recipient with notices on gets the push text on the client's push port (a UDP datagram).
 * Start: java -cp target/classes mail.MailService [port, default 8003]
 *        [push host:port, default 127.0.0.1:3708] [users file, default stubs/mail-users.txt]
 */
package mail;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

public class MailService implements HttpHandler {
    static final int PAGE = 20;
    static final long SESSION_TIME = 30 * 60 * 1000L;

    static class User {
        String login, password, address, name, accountKey;
        boolean notices, termsAccepted;
        int keys;
        final List<Box> boxes = new ArrayList<Box>();
    }

    static class Box {
        String name, function;
        boolean system;
        int nextUid = 1;
        // oldest first: uids rise with arrival
        final List<Mail> mails = new ArrayList<Mail>();
    }

    static class Mail {
        int uid;
        String key, subject, fromAddress, fromName, date, body;
        // {address, name}
        List<String[]> to = new ArrayList<String[]>(), cc = new ArrayList<String[]>(), bcc = new ArrayList<String[]>();
        // seen answered flagged deleted
        Set<String> flags = new LinkedHashSet<String>();
        // {name, id, size, mime type, encoding}
        List<String[]> attachments = new ArrayList<String[]>();

        Mail copy() {
            Mail m = new Mail();
            m.key = key;
            m.subject = subject;
            m.fromAddress = fromAddress;
            m.fromName = fromName;
            m.date = date;
            m.body = body;
            m.to = to;
            m.cc = cc;
            m.bcc = bcc;
            m.flags = new LinkedHashSet<String>(flags);
            m.attachments = attachments;
            return m;
        }
    }

    static class Session {
        String id;
        User user;
        long expires;
        // the last page served for a mailbox, source and direction
        final Map<String, String> pages = new HashMap<String, String>();
    }

    private final HttpServer server;
    private final String pushHost;
    private final int pushPort;
    private final Map<String, User> users = new LinkedHashMap<String, User>();
    private final Map<String, Session> sessions = new HashMap<String, Session>();
    private final SecureRandom random = new SecureRandom();
    private String terms = "", newest = "", oldest = "", upgradeUrl = "", upgradeText = "";

    public MailService(int port, String pushHost, int pushPort, String usersFile) throws IOException {
        this.pushHost = pushHost;
        this.pushPort = pushPort;
        load(usersFile);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Reads the data file: terms, client versions, users, their folders and mail (see the file). */
    private void load(String file) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
        Mail last = null;
        for (String line; (line = in.readLine()) != null;) {
            String[] f = line.split("\\|", -1);
            if (line.startsWith("#") || f.length < 2) {
                continue;
            }
            if (f[0].equals("terms")) {
                terms = f[1];
            } else if (f[0].equals("client")) {
                newest = f[1];
                oldest = f[2];
                upgradeUrl = f[3];
                upgradeText = f[4];
            } else if (f[0].equals("user")) {
                User u = new User();
                u.login = f[1];
                u.password = f[2];
                u.address = f[3];
                u.name = f[4];
                u.notices = f[5].equals("all");
                addBox(u, "Inbox", "inbox", true);
                addBox(u, "Sent", "sent", true);
                addBox(u, "Drafts", "draft", true);
                addBox(u, "Trash", "trash", true);
                users.put(u.login, u);
            } else if (f[0].equals("folder")) {
                addBox(users.get(f[1]), f[2], "other", false);
            } else if (f[0].equals("mail")) {
                User u = users.get(f[1]);
                last = new Mail();
                last.key = u.login + "-" + ++u.keys;
                last.fromAddress = f[3];
                last.fromName = f[4];
                for (String a : f[5].split(",")) {
                    last.to.add(recipient(a.trim()));
                }
                last.date = f[6];
                last.subject = f[7];
                last.body = f[8].replace("\\n", "\r\n");
                if (f[9].equals("true")) {
                    last.flags.add("seen");
                }
                file(box(u, f[2]), last);
            } else if (f[0].equals("attachment")) {
                last.attachments.add(new String[] {f[1], String.valueOf(last.attachments.size() + 1), f[3], f[2], "base64"});
            }
        }
        in.close();
    }

    private static void addBox(User u, String name, String function, boolean system) {
        Box b = new Box();
        b.name = name;
        b.function = function;
        b.system = system;
        u.boxes.add(b);
    }

    private static Box box(User u, String name) {
        for (Box b : u.boxes) {
            if (b.name.equals(name)) {
                return b;
            }
        }
        return null;
    }

    private static Box boxOf(User u, String function) {
        for (Box b : u.boxes) {
            if (b.function.equals(function)) {
                return b;
            }
        }
        return null;
    }

    private static Mail file(Box b, Mail m) {
        m.uid = b.nextUid++;
        b.mails.add(m);
        return m;
    }

    private static Mail find(Box b, int uid) {
        for (Mail m : b.mails) {
            if (m.uid == uid) {
                return m;
            }
        }
        return null;
    }

    /** The user an address or a login belongs to, null for an address outside. */
    private User userAt(String address) {
        for (User u : users.values()) {
            if (u.address.equalsIgnoreCase(address.trim()) || u.login.equals(address.trim())) {
                return u;
            }
        }
        return null;
    }

    private String[] recipient(String address) {
        User u = userAt(address);
        return new String[] {u == null ? address : u.address, u == null ? "" : u.name};
    }

    public void handle(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            exchange.sendResponseHeaders(405, -1);
            exchange.close();
            return;
        }
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        InputStream in = exchange.getRequestBody();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0;) {
            buf.write(chunk, 0, n);
        }
        List<String> pushes = new ArrayList<String>();
        String reply;
        synchronized (this) {
            reply = answer(new String(buf.toByteArray(), "UTF-8"), pushes);
        }
        byte[] out = reply.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        exchange.sendResponseHeaders(200, out.length);
        exchange.getResponseBody().write(out);
        exchange.close();
        for (String p : pushes) {
            push(p);
        }
    }

    /** Sends a push text to the client's push port, one datagram; nobody listening loses it. */
    private void push(String text) {
        try {
            byte[] data = text.getBytes("UTF-8");
            DatagramSocket socket = new DatagramSocket();
            socket.send(new DatagramPacket(data, data.length, new InetSocketAddress(pushHost, pushPort)));
            socket.close();
            System.out.println("push: " + text);
        } catch (IOException e) {
            System.out.println("push not sent (" + e.getMessage() + "): " + text);
        }
    }

    /** The reply document to a request; pushes gets the push texts of mail it delivered. */
    String answer(String request, List<String> pushes) {
        Element root;
        try {
            root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(request))).getDocumentElement();
        } catch (Exception e) {
            return reply(null, 500, "");
        }
        Element header = child(root, "SyncHdr");
        String sessionId = text(header, "SessionID");
        String login = text(child(header, "Cred"), "User");
        String password = text(child(header, "Cred"), "Password");
        String version = text(child(header, "DevInf"), "SwV");
        List<Element> commands = children(child(root, "SyncBody"));
        if (header == null || commands == null) {
            return reply(null, 500, "");
        }
        boolean open = true, upgradeOnly = true, folderList = false;
        for (Element c : commands) {
            int kind = kind(c);
            open &= kind == 16 || kind == 14 && c.getTagName().equals("Get") && target(c).equals("./Settings/term");
            upgradeOnly &= kind == 16;
            folderList |= kind == 1;
        }
        if (older(version, oldest) && !upgradeOnly) {
            return reply(null, 405, "");
        }
        Session session = signIn(sessionId, login, password);
        if (session == null && !open) {
            return reply(null, sessionId.length() > 0 ? 407 : 401, "");
        }
        if (session != null) {
            String key = text(child(header, "Source"), "LocURI");
            if (key.length() > 0) {
                session.user.accountKey = key;
            }
        }
        int status = 200;
        StringBuilder out = new StringBuilder();
        if (folderList && older(version, newest)) {
            status = 205;
            out.append("<Results><CmdRef>0</CmdRef><Item><Data><DevInf><SwV>").append(esc(newest))
                    .append("</SwV></DevInf></Data></Item></Results>");
        }
        if (folderList && session != null) {
            // the client builds its mailboxes anew: the pages it held are gone
            session.pages.clear();
        }
        for (Element c : commands) {
            run(c, session, version, out, pushes);
        }
        return reply(session, status, out.toString());
    }

    private Session signIn(String sessionId, String login, String password) {
        long now = System.currentTimeMillis();
        Session s = sessions.get(sessionId);
        // the login is the user's name here or address
        User u = userAt(login);
        if (s != null && (s.expires < now || login.length() > 0 && u != s.user)) {
            s = null;
        }
        if (s == null && u != null && u.password.equals(password)) {
            s = new Session();
            s.id = Long.toHexString(random.nextLong());
            s.user = u;
            sessions.put(s.id, s);
        }
        if (s != null) {
            s.expires = now + SESSION_TIME;
        }
        return s;
    }

    private static String reply(Session s, int status, String body) {
        StringBuilder out = new StringBuilder("<SyncML><SyncHdr>");
        if (s != null) {
            out.append("<SessionID>").append(s.id).append("</SessionID><Expires>").append(s.expires).append("</Expires>");
        }
        return out.append("<Status>").append(status).append("</Status></SyncHdr><SyncBody>").append(body)
                .append("</SyncBody></SyncML>").toString();
    }

    /** Runs one command: its Status, then its Results if it has any. */
    private void run(Element c, Session s, String version, StringBuilder out, List<String> pushes) {
        int kind = kind(c);
        String verb = c.getTagName();
        Element meta = child(c, "Meta");
        Element item = child(c, "Item");
        String target = target(c);
        StringBuilder results = new StringBuilder();
        int code;
        if (kind == 14 && verb.equals("Get")) {
            code = getSetting(s, target, results);
        } else if (kind == 14 && verb.equals("Replace")) {
            code = !target.equals("./Settings/term") ? 406 : attr(meta, "status").equals("accepted") ? 200 : 211;
            if (code == 200) {
                s.user.termsAccepted = true;
            }
        } else if (kind == 15 && verb.equals("Replace")) {
            String category = attr(meta, "category");
            code = !target.equals("./Settings/notification") ? 404 : category.equals("custom") ? 406
                    : category.equals("all") || category.equals("off") ? 200 : 211;
            if (code == 200) {
                s.user.notices = category.equals("all");
            }
        } else if (kind == 16) {
            code = 200;
            results.append("<Item><Data><OzMail><Upgrade><Text>").append(esc(upgradeText)).append("</Text><Url>")
                    .append(esc(upgradeUrl)).append("</Url><Status>")
                    .append(older(version, oldest) ? 405 : older(version, newest) ? 205 : 200)
                    .append("</Status><DevInf><SwV>").append(esc(newest)).append("</SwV></DevInf></Upgrade></OzMail></Data></Item>");
        } else if (kind == 1) {
            code = 200;
            folders(s.user, attr(meta, "type"), attr(meta, "folder"), results);
        } else {
            Box box = target.startsWith("./MailboxView/") ? box(s.user, target.substring(14)) : null;
            int uid = uid(uri(item, "Source"));
            if (kind == 2) {
                code = box == null ? 404 : page(s, box, uid, attr(meta, "direction"), attr(meta, "header"), results);
            } else if (kind == 3) {
                code = body(box, uid, number(attr(meta, "offset")), number(attr(meta, "maxsize")), results);
            } else if (kind == 11) {
                code = flags(box == null ? null : find(box, uid), child(item, "Data"));
            } else if (kind == 6) {
                code = move(s.user, box, uid, verb.equals("Move") ? text(item, "Data") : null);
            } else if (kind == 5 || kind == 4 || kind == 12 || kind == 0) {
                Mail original = box == null ? null : find(box, uid);
                code = kind != 5 && original == null ? 404 : send(s.user, original, kind, child(item, "Data"), pushes);
            } else {
                code = 406;
            }
        }
        out.append("<Status><CmdRef>").append(text(c, "CmdID")).append("</CmdRef><Cmd>").append(kind)
                .append("</Cmd><Data>").append(code).append("</Data></Status>");
        if (results.length() > 0 && code == 200) {
            out.append("<Results><CmdRef>").append(text(c, "CmdID")).append("</CmdRef>");
            if (kind == 2 || kind == 3) {
                out.append("<TargetRef>").append(esc(target)).append("</TargetRef>");
            }
            out.append(results).append("</Results>");
        }
    }

    private int getSetting(Session s, String target, StringBuilder results) {
        String setting = target.startsWith("./Settings/") ? target.substring(11) : "";
        String[] entries;
        if (setting.equals("term") && s != null && s.user.termsAccepted) {
            entries = new String[] {"text", terms, "status", "accepted"};
        } else if (setting.equals("term")) {
            entries = new String[] {"text", terms};
        } else if (setting.equals("user")) {
            entries = new String[] {"email", s.user.address, "name", s.user.name};
        } else if (setting.equals("notification")) {
            entries = new String[] {"status", s.user.notices ? "all" : "off"};
        } else {
            return 404;
        }
        results.append("<Item><Data><OzMail><Profile category=\"").append(setting).append("\">");
        for (int i = 0; i < entries.length; i += 2) {
            results.append("<ProfileEntry id=\"").append(entries[i]).append("\">").append(esc(entries[i + 1]))
                    .append("</ProfileEntry>");
        }
        results.append("</Profile></OzMail></Data></Item>");
        return 200;
    }

    /** The mailboxes of the types asked for, with the fields asked for; drafts stay on the client. */
    private static void folders(User u, String types, String fields, StringBuilder results) {
        for (Box b : u.boxes) {
            if (b.function.equals("draft") || !has(types, b.system ? "system" : "user")) {
                continue;
            }
            results.append("<Item><Source><LocURI>./MailboxView/").append(esc(b.name))
                    .append("</LocURI></Source><Data><OzMail><Mailbox><MailboxName Type=\"")
                    .append(has(fields, "type") ? b.system ? "system" : "user" : "").append("\">").append(esc(b.name))
                    .append("</MailboxName><Properties");
            if (has(fields, "function")) {
                results.append(" function=\"").append(b.function).append('"');
            }
            // there are no commands to delete or rename a mailbox
            String[] names = {"read", "true", "write", "true", "delete", "false", "rename", "false"};
            for (int i = 0; i < names.length; i += 2) {
                if (has(fields, names[i])) {
                    results.append(' ').append(names[i]).append("=\"").append(names[i + 1]).append('"');
                }
            }
            results.append("/>");
            int unseen = 0;
            for (Mail m : b.mails) {
                unseen += m.flags.contains("seen") ? 0 : 1;
            }
            if (has(fields, "unread")) {
                results.append("<Unseen>").append(unseen).append("</Unseen>");
            }
            if (has(fields, "total")) {
                results.append("<Total>").append(b.mails.size()).append("</Total>");
            }
            results.append("</Mailbox></OzMail></Data></Item>");
        }
    }

    /**
     * A page of headers, newest first: with no source message the newest page, next the older
     * messages after it, previous the newer ones before it. 508 when none lie that way, 204 when
     * the session was given this very page last time.
     */
    private static int page(Session s, Box box, int source, String direction, String fields, StringBuilder results) {
        List<Mail> all = box.mails;
        int from, to;
        if (source < 0) {
            to = all.size();
            from = Math.max(0, to - PAGE);
        } else if (direction.equals("previous")) {
            from = 0;
            while (from < all.size() && all.get(from).uid <= source) {
                from++;
            }
            to = Math.min(all.size(), from + PAGE);
        } else {
            to = 0;
            while (to < all.size() && all.get(to).uid < source) {
                to++;
            }
            from = Math.max(0, to - PAGE);
        }
        if (source >= 0 && from == to) {
            return 508;
        }
        StringBuilder page = new StringBuilder();
        for (int i = to - 1; i >= from; i--) {
            Mail m = all.get(i);
            page.append("<Item><Source><LocURI>").append(esc(path(m))).append("</LocURI></Source><Data><OzMail>");
            message(m, fields, page);
            page.append("</Message></OzMail></Data></Item>");
        }
        boolean ended = source >= 0 && direction.equals("previous") ? to == all.size() : from == 0;
        page.append("<Item><Data><OzMail><Page ended=\"").append(ended).append("\"/></OzMail></Data></Item>");
        String key = box.name + "|" + source + "|" + direction;
        if (page.toString().equals(s.pages.get(key))) {
            return 204;
        }
        s.pages.put(key, page.toString());
        results.append(page);
        return 200;
    }

    /** The message's start tag, its header with the fields asked for, and its attachments. */
    private static void message(Mail m, String fields, StringBuilder out) {
        out.append("<Message");
        if (has(fields, "attachment")) {
            out.append(" attachment=\"").append(!m.attachments.isEmpty()).append('"');
        }
        if (has(fields, "seen")) {
            out.append(" seen=\"").append(m.flags.contains("seen")).append('"');
        }
        out.append("><Header>");
        if (has(fields, "subject")) {
            out.append("<Subject>").append(esc(m.subject)).append("</Subject>");
        }
        if (has(fields, "from")) {
            out.append("<From address=\"").append(esc(m.fromAddress)).append("\">").append(esc(m.fromName))
                    .append("</From><ReplyTo count=\"1\"><Recipient address=\"").append(esc(m.fromAddress)).append("\">")
                    .append(esc(m.fromName)).append("</Recipient></ReplyTo>");
        }
        if (has(fields, "to")) {
            recipients("To", m.to, out);
        }
        if (has(fields, "cc")) {
            recipients("Cc", m.cc, out);
        }
        for (int i = 0; has(fields, "bcc") && i < m.bcc.size(); i++) {
            out.append("<Bcc address=\"").append(esc(m.bcc.get(i)[0])).append("\">").append(esc(m.bcc.get(i)[1]))
                    .append("</Bcc>");
        }
        if (has(fields, "sentdate")) {
            out.append("<Date>").append(esc(m.date)).append("</Date>");
        }
        // one Flag whose text names the flags set (the client also reads Flags that name one by id)
        StringBuilder flags = new StringBuilder();
        for (String f : m.flags) {
            flags.append(f.equals("seen") ? "" : " " + f);
        }
        out.append("<FlagSet><Flag>").append(flags.toString().trim()).append("</Flag></FlagSet><DisplaySize>").append(m.body.length()).append("</DisplaySize></Header>");
        if (has(fields, "attachment")) {
            attachments(m, out);
        }
    }

    private static void attachments(Mail m, StringBuilder out) {
        for (String[] a : m.attachments) {
            out.append("<Attachment name=\"").append(esc(a[0])).append("\" id=\"").append(a[1]).append("\" size=\"")
                    .append(a[2]).append("\"><MimeType>").append(esc(a[3])).append("</MimeType><Encoding>").append(a[4])
                    .append("</Encoding></Attachment>");
        }
    }

    private static void recipients(String tag, List<String[]> list, StringBuilder out) {
        out.append('<').append(tag).append(" truncated=\"false\" count=\"").append(list.size()).append("\">");
        for (String[] r : list) {
            out.append("<Recipient address=\"").append(esc(r[0])).append("\">").append(esc(r[1])).append("</Recipient>");
        }
        out.append("</").append(tag).append('>');
    }

    /** At most maxsize chars of the body from offset; 404 no such message, 424 one that is gone. */
    private static int body(Box box, int uid, int offset, int maxsize, StringBuilder results) {
        Mail m = box == null ? null : find(box, uid);
        if (m == null) {
            return box != null && uid > 0 && uid < box.nextUid ? 424 : 404;
        }
        int start = Math.min(Math.max(offset, 0), m.body.length());
        int end = maxsize < 0 ? m.body.length() : Math.min(m.body.length(), start + maxsize);
        results.append("<Item><Source><LocURI>").append(esc(path(m))).append("</LocURI></Source><Data><OzMail><Message attachment=\"")
                .append(!m.attachments.isEmpty()).append("\">");
        attachments(m, results);
        results.append("<Content><ContentData totalsize=\"").append(m.body.length()).append("\" currentsize=\"")
                .append(end - start).append("\" converted=\"false\" ended=\"").append(end == m.body.length())
                .append("\" offset=\"").append(start).append("\">").append(esc(m.body.substring(start, end)))
                .append("</ContentData></Content></Message></OzMail></Data></Item>");
        return 200;
    }

    /** Sets or clears the flags the FlagSet names. */
    private static int flags(Mail m, Element data) {
        List<Element> set = children(child(data, "FlagSet"));
        if (m == null) {
            return 404;
        }
        if (set == null || set.isEmpty()) {
            return 211;
        }
        for (Element f : set) {
            String id = f.getAttribute("id");
            if (!Arrays.asList("seen", "answered", "flagged", "deleted").contains(id)) {
                return 211;
            }
            if (f.getTextContent().trim().equals("true")) {
                m.flags.add(id);
            } else {
                m.flags.remove(id);
            }
        }
        return 200;
    }

    /** Moves a message to the mailbox of the path, or deletes it: to Trash, or from Trash for good. */
    private static int move(User u, Box box, int uid, String path) {
        Mail m = box == null ? null : find(box, uid);
        if (m == null) {
            return 404;
        }
        Box to = path == null ? boxOf(u, "trash") : path.startsWith("./MailboxView/") ? box(u, path.substring(14)) : null;
        if (to == null) {
            return 211;
        }
        if (to == box && path != null) {
            return 211;
        }
        box.mails.remove(m);
        if (to != box) {
            file(to, m);
        }
        return 200;
    }

    /**
     * Sends a new message, a reply (4, 12: the original is flagged answered) or a forward (0: the
     * original's attachments go with it): delivered unseen to the Inbox of each recipient who has
     * an account here, and copied to the sender's Sent.
     */
    private int send(User sender, Mail original, int kind, Element data, List<String> pushes) {
        Element message = child(child(data, "OzMail"), "Message");
        Element header = child(message, "Header");
        Mail m = new Mail();
        m.key = sender.login + "-" + ++sender.keys;
        m.subject = text(header, "Subject");
        m.fromAddress = sender.address;
        m.fromName = text(header, "From").length() > 0 ? text(header, "From") : sender.name;
        m.date = text(header, "Date").length() > 0 ? text(header, "Date")
                : new SimpleDateFormat("EEE, d MMM yyyy HH:mm", Locale.ENGLISH).format(new Date());
        m.body = text(child(message, "Content"), "ContentData");
        String[] tags = {"To", "Cc", "Bcc"};
        List<String> all = new ArrayList<String>();
        for (int t = 0; t < tags.length; t++) {
            List<Element> list = children(child(header, tags[t]));
            for (int i = 0; list != null && i < list.size(); i++) {
                String address = list.get(i).getAttribute("address").trim();
                if (address.length() > 0) {
                    (t == 0 ? m.to : t == 1 ? m.cc : m.bcc).add(recipient(address));
                    all.add(address);
                }
            }
        }
        if (kind == 12) {
            // a reply to all also goes to the original's sender and its other recipients, which
            // the client shows but does not send
            List<String[]> others = new ArrayList<String[]>(original.to);
            others.add(0, new String[] {original.fromAddress, original.fromName});
            others.addAll(original.cc);
            for (String[] r : others) {
                if (!r[0].equalsIgnoreCase(sender.address) && !all.contains(r[0])) {
                    (others.indexOf(r) > original.to.size() ? m.cc : m.to).add(recipient(r[0]));
                    all.add(r[0]);
                }
            }
        }
        if (message == null || all.isEmpty()) {
            return 211;
        }
        if (kind == 0) {
            m.attachments = original.attachments;
        } else if (kind != 5) {
            original.flags.add("answered");
        }
        Set<User> delivered = new LinkedHashSet<User>();
        for (String address : all) {
            User u = userAt(address);
            if (u != null && delivered.add(u)) {
                Mail copy = m.copy();
                copy.bcc = new ArrayList<String[]>();
                file(boxOf(u, "inbox"), copy);
                if (u.notices && u.accountKey != null) {
                    pushes.add("OZMAIL CI=" + u.accountKey + " MC=1 SE=" + m.fromName + " SB=" + m.subject);
                }
            }
        }
        m.flags.add("seen");
        file(boxOf(sender, "sent"), m);
        return 200;
    }

    // reading the request

    private static Element child(Element e, String name) {
        for (Node n = e == null ? null : e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
                return (Element) n;
            }
        }
        return null;
    }

    private static List<Element> children(Element e) {
        if (e == null) {
            return null;
        }
        List<Element> list = new ArrayList<Element>();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                list.add((Element) n);
            }
        }
        return list;
    }

    private static String text(Element e, String name) {
        Element c = child(e, name);
        return c == null ? "" : c.getTextContent();
    }

    private static String attr(Element e, String name) {
        return e == null ? "" : e.getAttribute(name);
    }

    private static String uri(Element item, String name) {
        return text(child(item, name), "LocURI");
    }

    private static String target(Element command) {
        return uri(child(command, "Item"), "Target");
    }

    private static int kind(Element command) {
        return number(text(command, "Cmd"));
    }

    private static int number(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** The id of ./MessageView/<id>/<key>, -1 for none. */
    private static int uid(String path) {
        String[] parts = path.split("/");
        return path.startsWith("./MessageView/") && parts.length > 2 ? number(parts[2]) : -1;
    }

    private static String path(Mail m) {
        return "./MessageView/" + m.uid + "/" + m.key;
    }

    /** Whether a Meta list of names holds the name; empty or "all" holds every name. */
    private static boolean has(String names, String name) {
        List<String> list = Arrays.asList(names.trim().split(" +"));
        return names.trim().length() == 0 || list.contains("all") || list.contains(name);
    }

    /** Whether version a (digits and dots) is older than b; anything else is not compared. */
    private static boolean older(String a, String b) {
        if (!a.matches("[0-9]+(\\.[0-9]+)*") || !b.matches("[0-9]+(\\.[0-9]+)*")) {
            return false;
        }
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
            if (d != 0) {
                return d < 0;
            }
        }
        return false;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8003;
        String[] push = (args.length > 1 ? args[1] : "127.0.0.1:3708").split(":");
        String file = args.length > 2 ? args[2] : "stubs/mail-users.txt";
        new MailService(port, push[0], Integer.parseInt(push[1]), file);
        System.out.println("mail service stand-in on 127.0.0.1:" + port + ", users from " + file + ", push to "
                + push[0] + ":" + push[1]);
    }
}
