package emailapp;

import static emailapp.EmailRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Writing mail as a user does (one start, signed in as ann, the tests in name order): a new
 * message, a reply and a reply to all, a forward with the attachments, the outbox, the recent
 * addresses, and the idle timeout. What was sent is read from the service's mailboxes.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmailComposeTest {

    /**
     * One client for all tests. Each test starts where the one before it stopped, so the order by
     * name matters.
     */
    static EmailRun run;

    @BeforeClass
    public static void start() throws Throwable {
        run = EmailRun.start();
        signIn(run);
        run.waitFor("Photos from the trip");
    }

    @AfterClass
    public static void end() throws Throwable {
        // Only the service is stopped here; f_idleTimeout waits for the client to end.
        run.mail.stop();
    }

    /** The first start: the first provider, its terms, then ann signs in. */
    static void signIn(EmailRun run) throws Throwable {
        run.key(FIRE);
        run.waitFor("leaves this machine.");
        run.key(MENU);
        run.waitFor("@yahoo.com");
        run.fill("ann");
        run.key(DOWN);
        run.type("ann-pass");
        run.key(MENU);
    }

    /** A mailbox of a user at the service, oldest first: "subject: body to ... cc ... [attachments]|" a message. */
    static String mailbox(EmailRun run, String login, String name) throws Throwable {
        StringBuffer s = new StringBuffer();
        for (Object box : (List) get(((Map) get(run.mail, "users")).get(login), "boxes")) {
            // The name check sits in the loop condition, so boxes with other names add nothing.
            for (int i = 0; get(box, "name").equals(name) && i < ((List) get(box, "mails")).size(); i++) {
                Object m = ((List) get(box, "mails")).get(i);
                s.append(get(m, "subject")).append(": ").append(get(m, "body")).append(" to");
                for (Object r : (List) get(m, "to")) {
                    // Only the first field of each recipient, its address, is written.
                    s.append(' ').append(((String[]) r)[0]);
                }
                for (Object r : (List) get(m, "cc")) {
                    s.append(" cc ").append(((String[]) r)[0]);
                }
                for (Object a : (List) get(m, "attachments")) {
                    s.append(" [").append(((String[]) a)[0]).append(']');
                }
                s.append('|');
            }
        }
        return s.toString();
    }

    /** The list's #234 opens the editor; a message to two goes out, with the account's signature (#274). */
    @Test
    public void a_composeAndSend() throws Throwable {
        run.choose("#234");
        // The editor opens on the field where the addresses are typed.
        assertEquals("#140", run.focused());
        run.type("bob@mail.example, carl@example.org");
        run.key(DOWN);
        run.type("Hello Bob");
        run.key(DOWN);
        run.type("See you");
        run.choose("#156");
        run.waitFor("#6");
        run.waitFor("Photos from the trip");
        // carl has no account here: only bob gets it
        String sent = "Hello Bob: See you\n\n#274 to bob@mail.example carl@example.org|";
        // endsWith, because the recipient's inbox already holds the fixture mail.
        assertTrue(mailbox(run, "bob", "Inbox").endsWith(sent));
        // The sender's Sent box starts empty, so it holds only this message.
        assertEquals(sent, mailbox(run, "ann", "Sent"));
    }

    /** From the message, a reply (#166) to its sender and a reply to all (#167) go out; the original is answered. */
    @Test
    public void b_replyAndReplyAll() throws Throwable {
        run.key(FIRE);
        run.waitFor("Here are the photos.");
        run.choose("#166");
        // the sender, the subject with the reply prefix, the caret in the body
        assertEquals("#140 bob@mail.example|#119 #246Photos from the trip|#124|#123|#133|#169|", run.text());
        assertEquals("#124", run.focused());
        run.type("Thanks");
        run.choose("#156");
        run.waitFor("#6");
        run.waitFor("Here are the photos.");
        assertTrue(mailbox(run, "bob", "Inbox").endsWith("#246Photos from the trip: Thanks\n\n#274 to bob@mail.example|"));
        Object inbox = ((List) get(((Map) get(run.mail, "users")).get("ann"), "boxes")).get(0);
        assertTrue(((Set) get(((List) get(inbox, "mails")).get(2), "flags")).contains("answered"));
        // to all: the sender and the other recipients but ann, shown and not typed
        run.choose("#167");
        assertTrue(run.text().startsWith("#140 bob@mail.example,bob@mail.example|#119 #246Photos from the trip|"));
        run.type("To all");
        run.choose("#156");
        run.waitFor("#6");
        run.waitFor("Here are the photos.");
        assertTrue(mailbox(run, "bob", "Inbox").endsWith("#246Photos from the trip: To all\n\n#274 to bob@mail.example|"));
    }

    /** The message lists its attachments; a forward (#161) carries them to the one it goes to. */
    @Test
    public void c_attachmentsForwarded() throws Throwable {
        // The view lists the attachment names together on one row.
        assertTrue(run.text().indexOf("| lake.jpg, route.txt|") > 0);
        run.choose("#161");
        assertEquals("#140|#119 #247Photos from the trip|#124|#123|#122|#169|", run.text());
        run.type("bob@mail.example");
        run.choose("#156");
        run.waitFor("#6");
        run.waitFor("Here are the photos.");
        // The forwarded body is empty, so only the signature follows the blank line.
        assertTrue(mailbox(run, "bob", "Inbox").endsWith(
                "#247Photos from the trip: \n\n#274 to bob@mail.example [lake.jpg] [route.txt]|"));
    }

    /** A message put in the outbox (#155) waits there; opened (#163) it comes back whole, and sent it leaves. */
    @Test
    public void d_outbox() throws Throwable {
        run.key(BACK);
        run.waitFor("Weekly notes");
        run.choose("#234");
        run.type("bob@mail.example");
        run.key(DOWN);
        run.type("Later");
        run.key(DOWN);
        run.type("Not yet");
        run.choose("#155");
        run.waitFor("#3");
        run.waitFor("Weekly notes");
        String inbox = mailbox(run, "bob", "Inbox");
        // the outbox is the tab after the inbox
        run.key(RIGHT);
        run.waitFor("Later");
        run.choose("#163");
        assertEquals("#140 bob@mail.example|#119 Later|#124 Not yet|#123|#169|", run.waitFor("Not yet"));
        // Putting the message in the outbox delivered nothing.
        assertEquals(inbox, mailbox(run, "bob", "Inbox"));
        run.choose("#156");
        run.waitFor("#2");
        run.waitFor("#142");
        // Sent from the outbox, the message goes out without the signature.
        assertTrue(mailbox(run, "bob", "Inbox").endsWith("Later: Not yet to bob@mail.example|"));
    }

    /** The editor's #152 offers the senders of the open mailbox and, one step on, the addresses written to. */
    @Test
    public void e_recentAddresses() throws Throwable {
        run.key(LEFT);
        run.waitFor("Weekly notes");
        run.choose("#234");
        run.choose("#152");
        assertEquals("|#201 #248|bob@mail.example|news@example.org|", run.text());
        run.key(UP, UP, RIGHT);
        assertEquals("|#201 #248|bob@mail.example|carl@example.org|", run.text());
        run.key(DOWN, DOWN, FIRE);
        // The picked address lands in the field with a ';' after it.
        assertEquals("#140 carl@example.org;|#119|#124|#123|#169|", run.text());
        // leave the editor: its last menu entry, then confirm
        run.choose("#200");
        run.waitFor("#51");
        run.key(MENU);
        run.waitFor("Weekly notes");
    }

    /**
     * With a short idle timeout (3 s), keys pressed on the list keep the connection notice (#46)
     * away; with no key for the timeout it comes; OK goes on; a minute after the next the client ends.
     */
    @Test
    public void f_idleTimeout() throws Throwable {
        run.key(DOWN);
        java.lang.reflect.Field timeout = run.clientClass("emailapp.core.AppController").getDeclaredField("idleTimeout");
        timeout.setAccessible(true);
        // The field is static, so setLong takes null. 3000 ms replaces the client's idle timeout.
        timeout.setLong(null, 3000);
        // Eight keys one second apart; each gap stays under the 3 s timeout, so the notice never
        // comes.
        for (int i = 0; i < 8; i++) {
            Thread.sleep(1000);
            run.key(i % 2 == 0 ? UP : DOWN);
            assertEquals(-1, run.text().indexOf("#46"));
        }
        // With no key pressed, the notice comes once 3 s have passed.
        run.waitFor("#46");
        run.key(MENU);
        run.waitFor("Weekly notes");
        // After OK, the next idle stretch brings the notice back.
        run.waitFor("#46");
        // The full minute passes before the wait for the client to end.
        Thread.sleep(60000);
        await(run::destroyed);
    }
}
