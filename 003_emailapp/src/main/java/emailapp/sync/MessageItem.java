package emailapp.sync;

import emailapp.config.AccountSettings;
import emailapp.util.StringUtil;

/**
 * One command of a request: its kind (the number that the reply's Status gives back in Cmd), what
 * it acts on, its data, and the options of its settings. Each factory makes one kind; a command
 * passed in is filled again instead of a new one. stubs/PROTOCOL.md describes every kind.
 */
public final class MessageItem {

    /**
     * Written as the request's meta (writeMeta). For kinds 14 and 15, selectedSetting[0] also
     * names the target "./Settings/<it>".
     */
    public AccountSettings settings = new AccountSettings();
    /**
     * Package access lets SyncClient.write put the first item's credentials in the request header.
     */
    String user;
    String password;
    private short kind;
    private String verb;
    // a mailbox or other server path; none for the setting kinds, whose options name it
    private String target;
    // a message: ./MessageView/<id>/<key>
    private String source;
    // written as it is: escaped text or elements
    private String data;

    /**
     * A reused item keeps its source, data and settings options; only the credentials, kind, verb
     * and target are set anew.
     */
    private static MessageItem command(MessageItem item, String[] auth, int kind, String verb, String target) {
        if (item == null) {
            item = new MessageItem();
        }
        // auth is [user, password], as Account.getAuthParams gives it.
        item.setField(auth[0], auth[1]);
        item.kind = (short) kind;
        item.verb = verb;
        item.target = target;
        return item;
    }

    // a message of a mailbox; an empty id names none
    private static MessageItem message(MessageItem item, String mailbox, String id, String key) {
        item.target = "./MailboxView/" + mailbox;
        // Mailbox "Inbox", id "42" and key "k" give target "./MailboxView/Inbox" and source
        // "./MessageView/42/k".
        item.source = StringUtil.isEmpty(id) ? null : "./MessageView/" + id + "/" + key;
        return item;
    }

    /** Reads the setting that option 300 names (14): term, notification, user ... */
    public static MessageItem newRequest(MessageItem item, String[] auth) {
        return command(item, auth, 14, "Get", null);
    }

    /** Answers setting n with the status of the options, as the terms accepted (14). */
    public static MessageItem newItem(MessageItem item, String[] auth, int setting) {
        item = command(item, auth, 14, "Replace", null);
        item.settings.setOption((short) 300, false, setting, null);
        return item;
    }

    /** The folder list (1). */
    public static MessageItem newItem(MessageItem item, String[] auth) {
        return command(item, auth, 1, "Get", "./MailboxView");
    }

    /**
     * A page of a mailbox's headers (2) next to the message id and key, in the direction of option
     * 201; with no id, the newest page. The reason, path and inbox flag add nothing to the request.
     */
    public static MessageItem newItem(MessageItem item, String[] auth, int reason, String mailbox, String path,
            String id, String key, boolean inbox) {
        return message(command(item, auth, 2, "Get", null), mailbox, id, key);
    }

    /** The client's upgrade check (16). */
    public static MessageItem newCommand(MessageItem item, String[] auth) {
        return command(item, auth, 16, "Get", "./DevInf");
    }

    /** Push notifications (15) of the options' category; callers pass no texts. */
    public static MessageItem newItem(MessageItem item, String[] auth, String a, String b, String c, int category) {
        item = command(item, auth, 15, "Replace", null);
        // The category is not read: option 300 is always 1 here.
        item.settings.setOption((short) 300, false, 1, null);
        return item;
    }

    /** Deletes a message (6); with the path of another mailbox, moves it there. */
    public static MessageItem newRequest(MessageItem item, String[] auth, String mailbox, String id, String path,
            String key) {
        item = message(command(item, auth, 6, "Delete", null), mailbox, id, key);
        // path is compared with the whole target, so the command stays a Delete only when path is
        // "./MailboxView/<mailbox>". A null path becomes a Move with empty Data.
        if (!item.target.equals(path)) {
            item.verb = "Move";
            item.data = escape(path);
        }
        return item;
    }

    /** Sets or clears flags of a message (11): flags index the flag names, values give each state. */
    public static MessageItem newItem(MessageItem item, String[] auth, String mailbox, String id, String path,
            String key, short[] flags, boolean[] values) {
        item = message(command(item, auth, 11, "Replace", null), mailbox, id, key);
        StringBuffer buf = new StringBuffer("<FlagSet>");
        for (int i = 0; i < flags.length; i++) {
            // values needs an entry for each flag. Each state is written as "true" or "false".
            buf.append("<Flag id=\"").append(AccountSettings.messageFlags[flags[i]]).append("\">").append(values[i])
                    .append("</Flag>");
        }
        item.data = buf.append("</FlagSet>").toString();
        return item;
    }

    /** A chunk of a message's body (3) from the offset of option 109, at most option 110 chars. */
    public static MessageItem newItem(MessageItem item, String[] auth, String mailbox, String id, String path,
            String key) {
        return message(command(item, auth, 3, "Get", null), mailbox, id, key);
    }

    /** Sends a new message (5). The two texts after the id and the first list add nothing. */
    public static MessageItem newRequest(MessageItem item, String[] auth, String mailbox, String id, String a, String b,
            String subject, String name, String address, String[] all, String[] to, String[] cc, String[] bcc,
            String date, String body) {
        return mail(command(item, auth, 5, "Add", null), mailbox, id, subject, name, address, to, cc, bcc, date, body);
    }

    /** Replies to the message id of the mailbox (4). */
    public static MessageItem newItem(MessageItem item, String[] auth, String mailbox, String id, String a, String b,
            String subject, String name, String address, String[] all, String[] to, String[] cc, String[] bcc,
            String date, String body) {
        return mail(command(item, auth, 4, "Add", null), mailbox, id, subject, name, address, to, cc, bcc, date, body);
    }

    /** Replies to all who had the message (12). */
    public static MessageItem newCommand(MessageItem item, String[] auth, String mailbox, String id, String a, String b,
            String subject, String name, String address, String[] all, String[] to, String[] cc, String[] bcc,
            String date, String body) {
        return mail(command(item, auth, 12, "Add", null), mailbox, id, subject, name, address, to, cc, bcc, date, body);
    }

    /** Forwards the message with its attachments (0); callers pass no lists after the body. */
    public static MessageItem newItem(MessageItem item, String[] auth, String mailbox, String id, String a, String b,
            String subject, String name, String address, String[] all, String[] to, String[] cc, String[] bcc,
            String date, String body, String[] c, String[] d) {
        return mail(command(item, auth, 0, "Add", null), mailbox, id, subject, name, address, to, cc, bcc, date, body);
    }

    // the message as a reply's Data holds one
    private static MessageItem mail(MessageItem item, String mailbox, String id, String subject, String name,
            String address, String[] to, String[] cc, String[] bcc, String date, String body) {
        if (!StringUtil.isEmpty(id)) {
            // With an id, the message is named with an empty key ("./MessageView/42/"). Without
            // one, the target stays null.
            message(item, mailbox, id, "");
        }
        // Every text is escaped, so a body holding markup goes out as text, not as elements.
        StringBuffer buf = new StringBuffer("<OzMail><Message><Header><Subject>").append(escape(subject))
                .append("</Subject><From address=\"").append(escape(address)).append("\">").append(escape(name))
                .append("</From>");
        // A null or empty list still writes the empty element, as "<To></To>".
        recipients(buf, "To", to);
        recipients(buf, "Cc", cc);
        recipients(buf, "Bcc", bcc);
        item.data = buf.append("<Date>").append(escape(date)).append("</Date></Header><Content><ContentData>")
                .append(escape(body)).append("</ContentData></Content></Message></OzMail>").toString();
        return item;
    }

    private static void recipients(StringBuffer buf, String tag, String[] addresses) {
        buf.append('<').append(tag).append('>');
        for (int i = 0; addresses != null && i < addresses.length; i++) {
            buf.append("<Recipient address=\"").append(escape(addresses[i])).append("\"/>");
        }
        buf.append("</").append(tag).append('>');
    }

    /** The credentials the request is sent with. */
    public void setField(String user, String password) {
        this.user = user;
        this.password = password;
    }

    /** The command as a request carries it, with its CmdID. */
    void write(StringBuffer buf, int cmdId) {
        // The setting kinds carry the setting's path in place of target.
        String at = kind == 14 || kind == 15 ? "./Settings/" + settings.selectedSetting[0] : target;
        buf.append('<').append(verb).append("><CmdID>").append(cmdId).append("</CmdID><Cmd>").append(kind)
                .append("</Cmd>");
        settings.writeMeta(buf);
        buf.append("<Item>");
        if (at != null) {
            buf.append("<Target><LocURI>").append(escape(at)).append("</LocURI></Target>");
        }
        if (source != null) {
            buf.append("<Source><LocURI>").append(escape(source)).append("</LocURI></Source>");
        }
        if (data != null) {
            // Not escaped here. The factories escaped what needs it, and the flag and mail
            // elements must stay markup.
            buf.append("<Data>").append(data).append("</Data>");
        }
        buf.append("</Item></").append(verb).append('>');
    }

    /**
     * Covers element text and the double-quoted attributes this class writes; an apostrophe is
     * left as it is. A null string gives "".
     */
    static String escape(String s) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; s != null && i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '&') {
                buf.append("&amp;");
            } else if (c == '<') {
                buf.append("&lt;");
            } else if (c == '>') {
                buf.append("&gt;");
            } else if (c == '"') {
                buf.append("&quot;");
            } else {
                buf.append(c);
            }
        }
        return buf.toString();
    }
}
