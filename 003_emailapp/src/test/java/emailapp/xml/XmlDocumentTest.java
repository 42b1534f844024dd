package emailapp.xml;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The reply reader, used the way MailboxController parses a sign-in reply. */
public class XmlDocumentTest {

    private static final String REPLY = "<?xml version=\"1.0\"?>\n<SyncML><SyncHdr><SessionID>7</SessionID></SyncHdr><SyncBody>"
            + "<Status><CmdRef>2</CmdRef><Cmd>14</Cmd><Data>200</Data></Status>"
            + "<Status><CmdRef>3</CmdRef><Cmd>1</Cmd><Data>200</Data></Status>"
            + "<Status><CmdRef>4</CmdRef><Cmd>2</Cmd><Data>508</Data></Status>"
            + "<Results><CmdRef>2</CmdRef><Item><Data><OzMail><Profile category=\"user\">"
            + "<ProfileEntry id=\"email\">ann@example.org</ProfileEntry><ProfileEntry id=\"name\">Ann &amp; Bo</ProfileEntry>"
            + "</Profile></OzMail></Data></Item></Results>"
            + "<Results><CmdRef>3</CmdRef>"
            + "<Item><Source><LocURI>./MailboxView/INBOX</LocURI></Source><Data><OzMail><Mailbox>"
            + "<MailboxName Type=\"system\">INBOX</MailboxName><Properties function=\"inbox\" read=\"true\" delete='false'/>"
            + "<Unseen>2</Unseen><Total>5</Total></Mailbox></OzMail></Data></Item>"
            + "<Item><Source><LocURI>./MailboxView/Work/Q&amp;A</LocURI></Source><Data><OzMail><Mailbox>"
            + "<MailboxName Type=\"user\">Work</MailboxName></Mailbox></OzMail></Data></Item></Results>"
            + "<Results><CmdRef>4</CmdRef><TargetRef>./MailboxView/INBOX</TargetRef>"
            + "<Item><Source><LocURI>./MessageView/u17/m9</LocURI></Source><Data><OzMail>"
            + "<Message attachment=\"true\"><Header><Subject>Caf&#233; &lt;today&gt;</Subject>"
            + "<From address=\"bo@example.org\">Bo</From><To count=\"2\"><Recipient address=\"a@x\">A</Recipient>"
            + "<Recipient address=\"b@x\"/></To><FlagSet><Flag id=\"flagged\"/></FlagSet></Header>"
            + "<Attachment name=\"a.txt\" id=\"1\" size=\"12\"><MimeType>text/plain</MimeType></Attachment>"
            + "<Attachment name=\"b.png\" id=\"2\" size=\"40\"/></Message></OzMail></Data></Item>"
            + "<Item><Data><OzMail><Page ended=\"true\"/></OzMail></Data></Item></Results>"
            + "<Alert><Item><Data>Service back at 6</Data></Item></Alert>"
            + "</SyncBody></SyncML>";

    private final XmlDocument doc = new XmlDocument(REPLY);

    @Test
    public void statusCodesByCommandKind() {
        assertTrue(doc.valid);
        assertEquals(200, doc.getCode((short) 1));
        assertEquals(508, doc.getCode((short) 2));
        assertEquals("3", doc.getPayloadAt((short) 1));
        assertEquals(-1, doc.getCode((short) 6));
        assertEquals("", doc.getPayloadAt((short) 6));
        assertEquals("7", XmlDocument.getChildText(XmlDocument.getChildText(doc.getRoot(), "SyncHdr"), "SessionID"));
        assertFalse(new XmlDocument("Service unavailable").valid);
    }

    // the Results answering the command of the given kind, found as MailboxController does
    private String results(short kind) {
        XmlCursor step = new XmlCursor();
        String results;
        do {
            results = XmlDocument.findElement(doc.getBody(), "Results", null, null, step, step.position, false);
        } while (results.length() > 0 && !XmlDocument.getChildText(results, "CmdRef").equals(doc.getPayloadAt(kind)));
        return results;
    }

    @Test
    public void mailboxesOfTheResultsNamedByTheFolderCommand() {
        String results = results((short) 1);

        XmlCursor item = new XmlCursor();
        assertTrue(XmlDocument.nextChild(results, item.position, "Item", item));
        String[] path = XmlDocument.splitPath("./MailboxView/", XmlDocument.getChildText(XmlDocument.getChildText(item.text, "Source"), "LocURI"));
        assertEquals("INBOX", path[0]);
        assertEquals("", path[1]);
        String mailbox = XmlDocument.getChildText(XmlDocument.getChildText(item.text, "Data"), "Mailbox");
        String[] type = new String[1];
        assertEquals("INBOX", XmlDocument.findElement(mailbox, "MailboxName", new String[] { "Type" }, type));
        assertEquals("system", type[0]);
        String[] perms = new String[4];
        XmlDocument.findElement(mailbox, "Properties", new String[] { "read", "write", "delete", "rename" }, perms, null, -1, true);
        assertEquals("true", perms[0]);
        assertEquals("", perms[1]);
        assertEquals("false", perms[2]);
        assertEquals("5", XmlDocument.getChildText(mailbox, "Total"));

        assertTrue(XmlDocument.nextChild(results, item.position, "Item", item));
        path = XmlDocument.splitPath("./MailboxView/", XmlDocument.getChildText(XmlDocument.getChildText(item.text, "Source"), "LocURI"));
        assertEquals("Work", path[0]);
        assertEquals("Q&A", path[1]);
        assertEquals("", XmlDocument.getChildText(item.text, "Unseen"));
        assertFalse(XmlDocument.nextChild(results, item.position, "Item", item));
    }

    @Test
    public void messageHeadersAttributesAndEntities() {
        String results = results((short) 2);
        XmlCursor item = new XmlCursor();
        XmlDocument.nextChild(results, item.position, "Item", item);
        String[] attrs = new String[2];
        String message = XmlDocument.findElement(item.text, "Message", new String[] { "attachment", "seen" }, attrs);
        assertEquals("true", attrs[0]);
        assertEquals("", attrs[1]);
        String header = XmlDocument.getChildText(message, "Header");
        assertEquals("Caf\u00e9 <today>", XmlDocument.getChildText(header, "Subject"));
        String[] holder = new String[1];
        assertEquals("Bo", XmlDocument.findElement(header, "From", new String[] { "address" }, holder));
        assertEquals("bo@example.org", holder[0]);
        // an absent element reads as "" and leaves "" in each attribute slot
        assertEquals(-1, XmlDocument.findElement(header, "Cc", new String[] { "truncated" }, holder).indexOf("true"));
        assertEquals("", holder[0]);
        Vector addrs = new Vector();
        Vector names = new Vector();
        XmlDocument.collectEntries(new XmlCursor(), XmlDocument.findElement(header, "To", new String[] { "count" }, holder), addrs, names, "Recipient", "address");
        assertEquals("2", holder[0]);
        assertEquals("[a@x, b@x]", addrs.toString());
        assertEquals("[A, ]", names.toString());
        assertTrue(XmlDocument.findElement(XmlDocument.getChildText(header, "FlagSet"), "Flag", new String[] { "id" }, holder).length() == 0);
        assertEquals("flagged", holder[0]);

        String[] names3 = new String[] { "name", "id", "size" };
        String[] values = new String[3];
        XmlCursor att = new XmlCursor();
        assertEquals("text/plain", XmlDocument.getChildText(XmlDocument.findElement(message, "Attachment", names3, values, att, att.position, false), "MimeType"));
        assertEquals("a.txt", values[0]);
        assertEquals("", XmlDocument.findElement(message, "Attachment", names3, values, att, att.position, false));
        assertEquals("b.png", values[0]);
        assertEquals("40", values[2]);
        XmlDocument.findElement(message, "Attachment", names3, values, att, att.position, false);
        assertEquals("", values[0]);

        XmlDocument.nextChild(results, item.position, "Item", item);
        String[] ended = new String[1];
        XmlDocument.findElement(item.text, "Page", new String[] { "ended" }, ended);
        assertEquals("true", ended[0]);
    }

    @Test
    public void profileEntriesAndAlert() {
        String results = results((short) 14);
        String[] attr = new String[1];
        XmlCursor profileCursor = new XmlCursor();
        String profile = XmlDocument.findElement(XmlDocument.getChildText(results, "OzMail"), "Profile", new String[] { "category" }, attr, profileCursor, profileCursor.position, false);
        assertEquals("user", attr[0]);
        XmlCursor entry = new XmlCursor();
        entry.position = -1;
        String found = "";
        String text;
        while ((text = XmlDocument.findElement(profile, "ProfileEntry", new String[] { "id" }, attr, entry, entry.position, false)).length() > 0) {
            found += attr[0] + "=" + text + ";";
        }
        assertEquals("email=ann@example.org;name=Ann & Bo;", found);

        XmlCursor cursor = new XmlCursor();
        assertTrue(XmlDocument.nextChild(doc.getRoot(), 0, "Alert", cursor) && XmlDocument.nextChild(cursor.text, 0, "Item", cursor));
        assertFalse(XmlDocument.nextChild(cursor.text, 0, "Meta", new XmlCursor()));
        assertEquals("Service back at 6", XmlDocument.getChildText(cursor.text, "Data"));
    }
}
