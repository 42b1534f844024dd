package emailapp.account;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import emailapp.storage.RmsStore;

/**
 * A page of messages filled as MailboxController.parseMessages fills it, saved and restored through
 * Mailbox, paged, and a body read in chunks with the offsets MainController asks for.
 */
public class MailboxTest {

    /**
     * Reuses the in-memory record stores of AccountManagerTest; AccountManager must initialize
     * before any Mailbox saves or restores through a store.
     */
    @BeforeClass
    public static void memoryStores() {
        AccountManagerTest.memoryStores();
        assertTrue(AccountManager.initialize());
    }

    /** A server mailbox as MailboxController.parseMailboxes makes it: 1 unseen of 2, 20 slots. */
    private static Mailbox inbox() {
        // Each call builds a new Mailbox, so a restore into it sees only what the store holds.
        return new Mailbox("Inbox", "", "Inbox", (short) 0, (short) 1, true, true, true, true, 1, 2, 20);
    }

    /** One header as parseMessages files it into the next free slot. */
    private static void header(Folder page, String uid, String subject, String from, boolean seen, Vector atts) {
        // The next free slot is the number of filled ones, so headers land in slots 0, 1, 2 in the
        // order given.
        int slot = page.size();
        // The uid has to hold the slot before any of the row's fields are filled.
        assertTrue(page.reserveSlot(slot, uid));
        // The key is "k" followed by the uid, so "u2" is read back as "ku2".
        page.sourceIds[slot] = "k" + uid;
        page.titles[slot] = subject;
        page.fromAddrs[slot] = from.toLowerCase() + "@example.org";
        page.fromNames[slot] = from;
        page.toNames[slot] = AccountManager.toVector(new String[] {"Me"});
        page.to[slot] = AccountManager.toVector(new String[] {"me@example.org"});
        page.toCounts[slot] = 1;
        page.dates[slot] = "Mon, 6 May 2024";
        // A seen message gets state 1 and no flag; an unseen one gets state 0 and the flag, as the
        // restore checks.
        page.states[slot] = (short) (seen ? 1 : 0);
        page.flagged[slot] = !seen;
        // Sizes follow the slot, so the second header is 101.
        page.sizes[slot] = 100 + slot;
        // The icon shows only when an attachment list is given.
        page.iconFlags[slot] = atts != null;
        page.attachments[slot] = atts;
        // Without this the next header would reserve the same slot again.
        page.count++;
    }

    private static String text(Vector chunks) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < chunks.size(); i++) {
            buf.append(chunks.elementAt(i));
        }
        return buf.toString();
    }

    @Test
    public void pageSavedRestoredAndForgotten() throws Exception {
        RmsStore store = new RmsStore("MAILBOXTEST", -1, -1, false);
        store.setOpen(true);
        Mailbox inbox = inbox();
        Folder page = inbox.getCurrent();
        inbox.attach(page);
        Attachment photo = new Attachment();
        photo.name = "photo.jpg";
        photo.id = "a1";
        photo.size = 2048;
        photo.mimeType = "image/jpeg";
        photo.encoding = "base64";
        Vector atts = new Vector();
        atts.addElement(photo);
        header(page, "u1", "Hello", "Ann", true, null);
        header(page, "u2", "Photos", "Bob", false, atts);
        // The two chunks make up the 9 characters: "Look " is 5 at offset 0, "here" is 4 at offset
        // 5 and ends the body.
        page.appendContent("u2", 9, 5, "", false, 0, "Look ", false, false);
        page.appendContent("u2", 9, 4, "", true, 5, "here", false, false);
        page.update(true, false, false);
        // the rows of both messages, then the body of the one read (Account after a CHANGE answer)
        inbox.save(store, new String[] {"u1", "u2"}, false, "INBOX", page);
        Vector read = new Vector();
        read.addElement("u2");
        inbox.storeMessages(store, read, false, true, "INBOX", page);
        // Once its body is stored, u2's record has deleted set, yet the restore below still brings
        // the body back.
        assertTrue(page.getRecord("u2").deleted);

        // 2 of 20 slots: the empty ones end the rows
        Mailbox again = inbox();
        Folder back = again.getCurrent();
        // Restore stops at the first empty slot, so 2 rows come back out of 20.
        assertTrue(again.restore(store, 0, true, "INBOX", back));
        assertTrue(back.isLoaded());
        assertEquals(2, back.size());
        assertEquals("u1", back.getId(0));
        assertEquals("Photos", back.getSubject("u2"));
        assertEquals("bob@example.org", back.getSender("u2"));
        assertEquals("Ann", back.getSenderName("u1"));
        assertEquals("ku2", back.getKey("u2"));
        assertEquals("me@example.org", back.getTo("u1").elementAt(0));
        assertEquals("Me", back.toNames[0].elementAt(0));
        assertEquals(1, back.toCounts[1]);
        assertArrayEquals(new short[] {1, 0}, new short[] {back.states[0], back.states[1]});
        assertArrayEquals(new boolean[] {false, true}, new boolean[] {back.flagged[0], back.flagged[1]});
        assertTrue(back.iconFlags[1]);
        assertEquals(101, back.sizes[1]);
        // The joined body is read from the record's sender field.
        assertEquals("Look here", back.getRecord("u2").sender);
        // A body that came in two chunks is restored as a single page.
        assertEquals(1, back.getPage("u2").total);
        Attachment att = (Attachment) back.getAttachments("u2").elementAt(0);
        assertEquals("photo.jpg", att.name);
        assertEquals("image/jpeg", att.mimeType);
        assertEquals("base64", att.encoding);
        assertEquals(2048, att.size);

        // a deleted message leaves the stored page, and the one after it moves up
        again.save(store, new String[] {"u1"}, true, "INBOX", back);
        assertEquals(1, back.size());
        assertEquals(0, back.indexOf("u2"));
        Folder third = inbox().getCurrent();
        // A fresh Mailbox reads the rewritten page, which holds only u2.
        assertTrue(inbox().restore(store, 0, true, "INBOX", third));
        assertEquals(1, third.size());
        assertEquals("Photos", third.getSubject("u2"));
        assertEquals(-1, third.indexOf("u1"));
    }

    @Test
    public void bodyPagedForwardAndBack() {
        Folder page = inbox().getCurrent();
        header(page, "u1", "Long", "Ann", false, null);
        // 4102 with no page yet asks for offset 0
        page.appendContent("u1", 18, 6, "", false, 0, "first ", false, false);
        PageInfo body = page.getPage("u1");
        assertEquals(0, body.first);
        assertEquals(1, body.count);
        assertEquals(2, body.total);
        // 4102 with direction 1: the offset after the last chunk shown
        body.direction = 1;
        // With first 0 and count 1 the index is 1, and offsets[1] is 6, the length of "first ".
        int offset = body.offsets[body.count - 1 + body.first + 1];
        assertEquals(6, offset);
        page.appendContent("u1", 18, 7, "", false, offset, "second ", false, false);
        // After "second " the next offset is 13, which is 6 + 7.
        offset = body.offsets[body.count - 1 + body.first + 1];
        assertEquals(13, offset);
        page.appendContent("u1", 18, 5, "", true, offset, "third", false, false);
        // Only the chunks in view are held in the limit, so "first " has left it.
        assertEquals("second third", text(body.limit));
        // The last chunk shown is the last of the total.
        assertEquals(body.total - 1, body.count - 1 + body.first);
        // direction -1: the chunk before the first shown
        body.direction = -1;
        // Here first is 1, so offsets[0], which is 0, is asked for; with two offsets or fewer the
        // offset is 0 without indexing.
        offset = body.offsets.length > 2 ? body.offsets[body.first - 1] : 0;
        assertEquals(0, offset);
        page.appendContent("u1", 18, 6, "", false, offset, "first ", false, false);
        assertEquals(0, body.first);
        assertEquals("first second ", text(body.limit));
        assertEquals(3, body.total);
        // Whatever the paging direction, the record's body joins the chunks in text order.
        assertEquals("first second third", page.getRecord("u1").sender);
    }

    @Test
    public void olderPageAndBack() {
        Mailbox inbox = inbox();
        Folder first = inbox.getCurrent();
        inbox.attach(first);
        header(first, "u1", "One", "Ann", true, null);
        header(first, "u2", "Two", "Bob", true, null);
        first.update(true, false, false);
        // On the newest page only the second marker is set; on the older page at 178 only the
        // first.
        assertArrayEquals(new boolean[] {false, true}, first.getMarkers());
        // the list's "next" row
        first.seek(true);
        Folder older = inbox.getCurrent();
        assertNotSame(first, older);
        assertEquals(201, older.getType());
        assertFalse(older.isLoaded());
        // MainController starts the older page after the last message of its neighbour
        assertEquals("u2", older.next.getId(older.next.size() - 1));
        older.setPageState(true, false);
        header(older, "u0", "Zero", "Cy", true, null);
        older.update(true, false, false);
        assertArrayEquals(new boolean[] {true, false}, older.getMarkers());
        older.seek(false);
        // Seeking back returns the same Folder, and seeking forward again returns the older one
        // instead of building another.
        assertSame(first, inbox.getCurrent());
        first.seek(true);
        assertSame(older, inbox.getCurrent());
    }

    @Test
    public void draftKeepsItsBody() {
        // ViewController.addMessage files a draft under its key, then its whole body
        Folder outbox = new Mailbox("Outbox", "OUTBOX", 10, false).getCurrent();
        assertTrue(outbox.reserveSlot(outbox.size(), "d1"));
        // No header fields are filled, so the count is raised by hand to make the slot count.
        outbox.count++;
        String body = "See you at noon";
        // The whole body goes in at once with offset 0; it still ends up as one page and is not
        // marked deleted.
        outbox.appendContent("d1", body.length(), 0, "", false, 0, body, true, false);
        assertEquals(body, outbox.getRecord("d1").sender);
        assertFalse(outbox.getRecord("d1").deleted);
        assertEquals(1, outbox.getPage("d1").total);
    }

    /** Sign-in adds the outbox after the server's folders; in an empty list it is the only one. */
    @Test
    public void outboxJoinsAnEmptyFolderList() {
        FolderList folders = new FolderList(false);
        Mailbox outbox = new Mailbox("draft", "Drafts", 10, false);
        folders.addItem(outbox);
        // The only folder in the list becomes the selected one.
        assertSame(outbox, folders.getSelected());
        assertEquals(1, folders.getKeys().length);
    }

    /** Six bodies read at once: the last three are kept (keepCount). */
    @Test
    public void onlyTheLastThreeReadBodiesAreKept() {
        RmsStore store = new RmsStore("MAILBOXKEEP", -1, -1, false);
        store.setOpen(true);
        Mailbox inbox = inbox();
        Folder page = inbox.getCurrent();
        Vector read = new Vector();
        for (int i = 1; i <= 6; i++) {
            header(page, "u" + i, "S" + i, "Ann", true, null);
            page.appendContent("u" + i, 4, 4, "", true, 0, "body", false, false);
            read.addElement("u" + i);
        }
        inbox.storeMessages(store, read, false, true, "INBOX", page);
        for (int i = 1; i <= 6; i++) {
            // u1 to u3 end with deleted clear and u4 to u6 with it set, three on each side.
            assertEquals("u" + i, i > 3, page.getRecord("u" + i).deleted);
        }
    }

    /**
     * A kept body's attachments come back with an empty field, and from the 15-field record of no
     * selected account while an account of provider 1 (Mailbox.checkSupported) is selected.
     */
    @Test
    public void keptBodyKeepsItsAttachments() {
        RmsStore store = new RmsStore("MAILBOXATT", -1, -1, false);
        store.setOpen(true);
        Mailbox inbox = inbox();
        Folder page = inbox.getCurrent();
        Attachment note = new Attachment();
        note.name = "note.txt";
        // The empty MIME type is the empty field the record has to carry.
        note.mimeType = "";
        note.encoding = "7bit";
        Vector atts = new Vector();
        atts.addElement(note);
        header(page, "u1", "Note", "Ann", true, atts);
        page.appendContent("u1", 2, 2, "", true, 0, "Hi", false, false);
        Vector read = new Vector();
        read.addElement("u1");
        // no account selected: the 15-field record
        inbox.storeMessages(store, read, false, true, "INBOX", page);
        Mailbox plain = inbox();
        // Reads the record written with no account selected.
        assertTrue(plain.loadEntry(store, "u1", "INBOX", plain.getCurrent()));
        assertEquals("note.txt", ((Attachment) plain.getCurrent().getAttachments("u1").elementAt(0)).name);
        // The account key is md5Hex("ann1").
        int index = AccountManager.addAccount(1, "ann", "ann", "pw", true, "ann@example.org", "", -1,
                AccountManager.md5Hex("ann1"), AccountManager.getOffMarker(), "");
        AccountManager.setSelectedIndex(index);
        try {
            Mailbox supported = inbox();
            // The same record, read while a provider-1 account is selected, still gives its one
            // attachment.
            assertTrue(supported.loadEntry(store, "u1", "INBOX", supported.getCurrent()));
            assertEquals(1, supported.getCurrent().getAttachments("u1").size());
        } finally {
            // Removed in finally, so later tests on these shared stores see no added account.
            AccountManager.removeAccount(index);
        }
    }
}
