package emailapp;

import static emailapp.EmailRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.microedition.lcdui.Font;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The messages of a signed-in account, as a user goes through them (one start, the tests in name
 * order): the user cat of stubs/mail-users.txt, whose inbox holds 25 messages (the newest a letter
 * of three body pages, unread) and who has an empty folder Archive.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmailMessagesTest {

    /**
     * The folder selector row, which starts every list text.
     */
    static final String FOLDERS = "|#114 #134 #120 #174 Archive|";

    static EmailRun run;

    @BeforeClass
    public static void start() throws Throwable {
        run = EmailRun.start();
        run.key(FIRE);
        run.waitFor("leaves this machine.");
        run.key(MENU);
        run.waitFor("@yahoo.com");
        run.fill("cat");
        run.key(DOWN);
        run.type("cat-pass");
        run.key(MENU);
        run.waitFor("Long letter");
    }

    @AfterClass
    public static void end() throws Throwable {
        run.mail.stop();
    }

    /** Presses the key until the item with that text has the focus. */
    static void moveTo(String text, int key) throws Throwable {
        // Capped at 120 presses, so an item that never shows up fails the assert instead of
        // looping forever.
        for (int i = 0; i < 120 && !text.equals(run.focused()); i++) {
            run.key(key);
        }
        assertEquals(text, run.focused());
    }

    /** The service's message of that subject in the user's mailbox, null when none is there. */
    static Object mail(String box, String subject) throws Throwable {
        for (Object b : (List) get(((Map) get(run.mail, "users")).get("cat"), "boxes")) {
            for (Object m : (List) get(b, "mails")) {
                if (get(b, "name").equals(box) && get(m, "subject").equals(subject)) {
                    return m;
                }
            }
        }
        return null;
    }

    static boolean seen(String subject) throws Throwable {
        // Reads the flag at the service, not in the client.
        return ((Set) get(mail("Inbox", subject), "flags")).contains("seen");
    }

    /** The inbox's newest 20 messages, then the older ones and back, through the list's paging rows. */
    @Test
    public void a_messageListPaging() throws Throwable {
        // 20 rows: the long letter and Note 24 down to Note 6. Note 5 to Note 1 are the older
        // five.
        String first = run.text();
        assertTrue(first.startsWith(FOLDERS + "Ann Archer Long letter Wed, 25 Nov 2026 10:00|"
                + "Bob Baker Note 24 Tue, 24 Nov 2026 10:00|"));
        assertTrue(first.endsWith("|Bob Baker Note 6 Fri, 6 Nov 2026 10:00|#128|"));
        // an older message gets an attachment whose size the service does not give: it is listed all the same
        ((List) get(mail("Inbox", "Note 5"), "attachments")).add(new String[] {"plan.txt", "1", "", "text/plain", "base64"});
        moveTo("#128", DOWN);
        run.key(FIRE);
        // The older page has the five remaining messages, with the row back at its top.
        assertEquals(FOLDERS + "#132|Bob Baker Note 5 Thu, 5 Nov 2026 10:00|Bob Baker Note 4 Wed, 4 Nov 2026 10:00|"
                + "Bob Baker Note 3 Tue, 3 Nov 2026 10:00|Bob Baker Note 2 Mon, 2 Nov 2026 10:00|"
                + "Bob Baker Note 1 Sun, 1 Nov 2026 10:00|", run.waitFor("Note 1 "));
        moveTo("#132", UP);
        run.key(FIRE);
        assertEquals(first, run.waitFor("Note 24"));
    }

    /** The long letter opens on its first 1024 characters; its next and previous rows page the body. */
    @Test
    public void b_readAndPageBody() throws Throwable {
        moveTo("Ann Archer Long letter Wed, 25 Nov 2026 10:00", DOWN);
        run.key(FIRE);
        String page = run.waitFor("#118");
        assertTrue(page, page.startsWith("|#121Ann Archer|#141 Long letter|"));
        assertTrue(page.indexOf("Line 12 ") > 0 && page.indexOf("Line 13 ") < 0);
        moveTo("#118", DOWN);
        run.key(FIRE);
        run.waitFor("Line 24 ");
        moveTo("#118", DOWN);
        run.key(FIRE);
        // the last page, with the one before it: the first is dropped and can be paged back to
        page = run.waitFor("Line 30 ");
        assertTrue(page.indexOf("|#125|ine 13 ") > 0 && page.indexOf("Line 12 ") < 0 && page.indexOf("#118") < 0);
        moveTo("#125", UP);
        run.key(FIRE);
        run.waitFor("Line 1 of");
    }

    /** Opening the letter marked it read at the service; the view's mark-unread undoes it, also in the list. */
    @Test
    public void c_readUnread() throws Throwable {
        assertTrue(seen("Long letter"));
        run.choose("#230");
        run.waitFor("#128");
        // The service gets the unread mark only after the view has closed, so the check polls for
        // it.
        await(() -> !seen("Long letter"));
        Object row = call(run.current(), "getFocusItem");
        assertEquals("Ann Archer Long letter Wed, 25 Nov 2026 10:00", run.itemText(row));
        // Unread rows are drawn bold.
        assertTrue(((Font) get(row, "font")).isBold());
    }

    /** Flagging marks a message for the list's move; unflagging takes the mark off. */
    @Test
    public void d_flag() throws Throwable {
        run.key(DOWN);
        run.choose("#237");
        run.key(MENU);
        // flagged: unflag and move, no flag or delete
        assertEquals("#163|#157|#244|#234|", run.text().substring(5, 25));
        run.key(BACK);
        run.choose("#244");
        run.key(MENU);
        assertEquals("#163|#236|#237|#234|", run.text().substring(5, 25));
        run.key(BACK);
        // two flagged for the move
        run.choose("#237");
        run.key(DOWN);
        run.choose("#237");
    }

    /** The flagged messages move to the mailbox picked in the move prompt's folder selector. */
    @Test
    public void e_moveToFolder() throws Throwable {
        run.choose("#157");
        // The prompt counts the two flagged messages.
        assertEquals(FOLDERS + "|#48 2|#45|", run.waitFor("#48"));
        run.key(UP, RIGHT, RIGHT, RIGHT, RIGHT);
        run.key(MENU);
        // the page is asked for again: one more older message fills it
        run.waitFor("Note 4 ");
        assertFalse(run.text().contains("Note 24") || run.text().contains("Note 23"));
        assertTrue(mail("Archive", "Note 24") != null && mail("Archive", "Note 23") != null);
        // The messages were moved, not copied.
        assertNull(mail("Inbox", "Note 24"));
    }

    /** Delete, once confirmed, from the list and from the message view: the messages go to Trash. */
    @Test
    public void f_delete() throws Throwable {
        moveTo("Bob Baker Note 22 Sun, 22 Nov 2026 10:00", DOWN);
        run.choose("#236");
        assertEquals(FOLDERS + "|#49|#45|", run.waitFor("#49"));
        run.key(MENU);
        run.waitFor("Note 3 ");
        assertFalse(run.text().contains("Note 22"));
        assertTrue(mail("Trash", "Note 22") != null && mail("Inbox", "Note 22") == null);
        moveTo("Ann Archer Long letter Wed, 25 Nov 2026 10:00", UP);
        run.key(FIRE);
        run.waitFor("Line 1 of");
        run.choose("#231");
        run.waitFor("#49");
        // until the service answers, the status screen shows its busy indicator
        synchronized (run.mail) {
            run.key(MENU);
            // The footer's timer runs at 300 ms while the answer is pending.
            assertEquals(300, get(get(get(run.clientClass("emailapp.mailbox.MainController"), "instance"), "footer"), "timerInterval"));
        }
        run.waitFor("Note 2 ");
        assertFalse(run.text().contains("Long letter"));
        assertTrue(mail("Trash", "Long letter") != null);
    }

    /** The list's folder selector opens the other folders (asking first for one not loaded yet), and so does the folder list. */
    @Test
    public void g_switchFolder() throws Throwable {
        // The selector row's text without the bars around it.
        moveTo(FOLDERS.substring(1, FOLDERS.length() - 1), UP);
        run.key(RIGHT);
        assertEquals(FOLDERS + "#142", run.waitFor("#142"));
        run.key(RIGHT, RIGHT);
        assertEquals(FOLDERS + "#52 #174", run.waitFor("#52"));
        run.key(MENU);
        // The list now shows the two messages deleted in f_delete.
        assertEquals(FOLDERS + "Ann Archer Long letter Wed, 25 Nov 2026 10:00|Bob Baker Note 22 Sun, 22 Nov 2026 10:00|",
                run.waitFor("Note 22"));
        run.key(UP, RIGHT);
        run.waitFor("#52 Archive");
        run.key(MENU);
        // The two moved in e_moveToFolder, oldest first.
        assertEquals(FOLDERS + "Bob Baker Note 23 Mon, 23 Nov 2026 10:00|Bob Baker Note 24 Tue, 24 Nov 2026 10:00|",
                run.waitFor("Note 24"));
        // the folder list: the inbox again
        run.choose("#243");
        // One row per folder, in the selector's order.
        assertEquals("|#114|#134|#120|#174|Archive|", run.waitFor("Archive"));
        run.key(FIRE);
        run.waitFor("Note 21");
    }
}
