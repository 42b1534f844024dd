package emailapp.xml;

import emailapp.config.AccountSettings;
import emailapp.protocol.Response;

import java.util.Vector;

/**
 * A server reply, and the readers that pick elements out of XML text. The reply is read as:
 * <pre>
 * &lt;SyncML&gt;&lt;SyncHdr&gt;...&lt;/SyncHdr&gt;&lt;SyncBody&gt;
 *   &lt;Status&gt;&lt;CmdRef&gt;3&lt;/CmdRef&gt;&lt;Cmd&gt;1&lt;/Cmd&gt;&lt;Data&gt;200&lt;/Data&gt;&lt;/Status&gt;
 *   &lt;Results&gt;&lt;CmdRef&gt;3&lt;/CmdRef&gt;&lt;TargetRef&gt;...&lt;/TargetRef&gt;&lt;Item&gt;...&lt;Data&gt;...&lt;/Data&gt;&lt;/Item&gt;&lt;/Results&gt;
 *   &lt;Alert&gt;&lt;Item&gt;&lt;Data&gt;text&lt;/Data&gt;&lt;/Item&gt;&lt;/Alert&gt;
 * &lt;/SyncBody&gt;&lt;/SyncML&gt;
 * </pre>
 * One Status per request command: CmdRef is the command's CmdID, Cmd its kind (the number that
 * getCode and getPayloadAt take), Data the status code. Results answer the command named by their
 * CmdRef. The readers find elements anywhere below the text they are given; an element's text is
 * decoded when it holds no elements; absent elements and attributes read as "".
 */
public final class XmlDocument implements Response {

    public boolean valid;
    private String root = "";
    private String body = "";

    public XmlDocument(String xml) {
        // A null or tagless reply stays invalid, with an empty root and body.
        int start = xml == null ? -1 : xml.indexOf('<');
        // Skips the declaration, processing instructions, comments and DOCTYPE in front of the
        // root element.
        while (start >= 0 && (xml.startsWith("<?", start) || xml.startsWith("<!", start))) {
            start = xml.indexOf('<', start + 1);
        }
        if (start >= 0) {
            int end = start + 1;
            // The root's name ends at whitespace, '/' or '>'.
            while (end < xml.length() && " \t\r\n/>".indexOf(xml.charAt(end)) < 0) {
                end++;
            }
            int[] at = locate(xml, xml.substring(start + 1, end), start);
            if (at != null) {
                root = xml.substring(at[2], at[3]);
                body = getChildText(root, "SyncBody");
                // Set only when the root element is self-closing or has a closing tag.
                valid = true;
            }
        }
    }

    public String getRoot() {
        return root;
    }

    public String getBody() {
        return body;
    }

    /** The data of the first item of the first results. */
    public String getPayload() {
        // Each missing level reads as "", so a reply without Results gives "".
        return getChildText(getChildText(getChildText(body, "Results"), "Item"), "Data");
    }

    /** The CmdID of the request command of the given kind. */
    public String getPayloadAt(short kind) {
        return status(kind, "CmdRef");
    }

    /** The status code of the request command of the given kind, -1 when there is none. */
    public short getCode(short kind) {
        try {
            // A missing Status or Data reads as "", which does not parse, so it gives -1. So does
            // a code outside the short range.
            return Short.parseShort(status(kind, "Data"));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Whether the status code is one of the server's error codes (AccountSettings.errorCodes). */
    public boolean isError(short code) {
        for (int i = 0; i < AccountSettings.errorCodes.length; i++) {
            if (AccountSettings.errorCodes[i] == code) {
                return true;
            }
        }
        return false;
    }

    private String status(short kind, String child) {
        XmlCursor cursor = new XmlCursor();
        // Status elements are taken in order, and the cursor moves past each one, so the first of
        // that kind wins.
        while (nextChild(body, cursor.position, "Status", cursor)) {
            // Cmd is compared as text, so "01" does not match kind 1.
            if (getChildText(cursor.text, "Cmd").equals(String.valueOf(kind))) {
                return getChildText(cursor.text, child);
            }
        }
        return "";
    }

    public static String getChildText(String xml, String tag) {
        int[] at = locate(xml, tag, 0);
        return at == null ? "" : text(xml.substring(at[2], at[3]));
    }

    public static String findElement(String xml, String tag, String[] names, String[] values) {
        return findElement(xml, tag, names, values, null, 0, false);
    }

    /**
     * The text of the first element tag at or after pos; values gets the attributes named. The
     * cursor, if any, gets the text and the position after the element.
     */
    public static String findElement(String xml, String tag, String[] names, String[] values, XmlCursor cursor, int pos,
            boolean attributesOnly) {
        int[] at = locate(xml, tag, pos);
        // values needs room for every name. Each is set, to "" when the element is missing.
        for (int i = 0; names != null && i < names.length; i++) {
            values[i] = at == null ? "" : attribute(xml.substring(at[0], at[1]), names[i]);
        }
        if (at == null) {
            return "";
        }
        // attributesOnly skips the text, but the cursor still moves past the element.
        String inner = attributesOnly ? "" : text(xml.substring(at[2], at[3]));
        if (cursor != null) {
            cursor.text = inner;
            cursor.position = at[4];
        }
        return inner;
    }

    public static boolean nextChild(String xml, int pos, String tag, XmlCursor cursor) {
        int[] at = locate(xml, tag, pos);
        if (at == null) {
            return false;
        }
        cursor.text = text(xml.substring(at[2], at[3]));
        cursor.position = at[4];
        return true;
    }

    /** Adds the attribute name and the text of each element tag from the cursor on. */
    public static void collectEntries(XmlCursor cursor, String xml, Vector values, Vector texts, String tag, String name) {
        int[] at;
        // Stops at the first tag that is missing or unclosed. The cursor is left just after the
        // last element added.
        while ((at = locate(xml, tag, cursor.position)) != null) {
            values.addElement(attribute(xml.substring(at[0], at[1]), name));
            texts.addElement(text(xml.substring(at[2], at[3])));
            cursor.position = at[4];
        }
    }

    /** "prefix/a/b" gives {"a", "b"}, "prefix/a" {"a", ""}; another uri gives {"", ""}. */
    public static String[] splitPath(String prefix, String uri) {
        String[] parts = new String[] { "", "" };
        if (uri != null && uri.startsWith(prefix)) {
            String rest = uri.substring(prefix.length());
            int slash = rest.indexOf('/');
            parts[0] = slash < 0 ? rest : rest.substring(0, slash);
            if (slash >= 0) {
                // Everything after the first slash, so "prefix/a/b/c" gives {"a", "b/c"}.
                parts[1] = rest.substring(slash + 1);
            }
        }
        return parts;
    }

    // {attributes start, attributes end, text start, text end, element end} of the first element
    // tag at or after pos, or null
    private static int[] locate(String xml, String tag, int pos) {
        if (xml == null) {
            return null;
        }
        String open = "<" + tag;
        int i = pos;
        while ((i = xml.indexOf(open, i)) >= 0) {
            int attrs = i + open.length();
            int gt = xml.indexOf('>', attrs);
            if (gt < 0) {
                return null;
            }
            char c = xml.charAt(attrs);
            // The char after the name must end it, so a search for "<Item" does not match
            // "<Items>". Such a near match is passed over and the search goes on from attrs.
            if (c == '>' || c == '/' || c <= ' ') {
                // Self-closing: the text is empty and the element ends just after '>'.
                if (xml.charAt(gt - 1) == '/') {
                    return new int[] { attrs, gt - 1, gt + 1, gt + 1, gt + 1 };
                }
                int close = xml.indexOf("</" + tag + ">", gt);
                // The element ends after "</tag>", which is tag.length() + 3 chars. For "Data"
                // that is 7.
                return close < 0 ? null : new int[] { attrs, gt, gt + 1, close, close + tag.length() + 3 };
            }
            i = attrs;
        }
        return null;
    }

    private static String attribute(String head, String name) {
        int i = 0;
        while ((i = head.indexOf(name + "=", i)) >= 0) {
            int quote = i + name.length() + 1;
            // The name must open the head or follow whitespace, so "id=" is not matched inside
            // "uid=".
            if ((i == 0 || head.charAt(i - 1) <= ' ') && quote < head.length()) {
                // Whatever char follows '=' is the delimiter, so 'x' and "x" are both read.
                int end = head.indexOf(head.charAt(quote), quote + 1);
                // An unclosed value is passed over and the search goes on.
                if (end > quote) {
                    return decode(head.substring(quote + 1, end));
                }
            }
            i = quote;
        }
        return "";
    }

    // element text is decoded only when it holds no elements
    private static String text(String s) {
        // Decoding here as well would decode the child texts twice when they are read later:
        // "&amp;lt;" would end as "<" instead of "&lt;".
        return s.indexOf('<') < 0 ? decode(s) : s;
    }

    private static String decode(String s) {
        // Text without '&' is returned as is, with no copy.
        if (s.indexOf('&') < 0) {
            return s;
        }
        StringBuffer buf = new StringBuffer(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            int semi;
            // An '&' with no ';' after it is kept as a plain char.
            if (c == '&' && (semi = s.indexOf(';', i)) > i) {
                String name = s.substring(i + 1, semi);
                if (name.equals("lt")) {
                    c = '<';
                } else if (name.equals("gt")) {
                    c = '>';
                } else if (name.equals("amp")) {
                    c = '&';
                } else if (name.equals("quot")) {
                    c = '"';
                } else if (name.equals("apos")) {
                    c = '\'';
                } else if (name.startsWith("#x")) {
                    // "&#x41;" and "&#65;" both give 'A'. A number that does not parse throws
                    // NumberFormatException.
                    c = (char) Integer.parseInt(name.substring(2), 16);
                } else if (name.startsWith("#")) {
                    c = (char) Integer.parseInt(name.substring(1));
                } else {
                    // For an unknown name the '&' is kept, and reading goes on with the char after
                    // it.
                    semi = i;
                }
                i = semi;
            }
            buf.append(c);
        }
        return buf.toString();
    }
}
