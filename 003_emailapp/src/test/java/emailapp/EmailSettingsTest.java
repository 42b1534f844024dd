package emailapp;

import static emailapp.EmailRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The message list's other entries as a user goes through them (one start, the tests in name
 * order): the upgrade check at sign-in, the new-mail notice, notices off and the signature, refresh
 * and back, search, and the link that leaves the client.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmailSettingsTest {

    /**
     * One client for all tests, so each test starts where the one before left off.
     */
    static EmailRun run;

    @BeforeClass
    public static void start() throws Throwable {
        run = EmailRun.start();
    }

    @AfterClass
    public static void end() throws Throwable {
        // f_openLink leaves the client ended, so only the service is stopped.
        run.mail.stop();
    }

    /** The service's client versions and upgrade offer, as a client line of its users file gives them. */
    static void offer(String newest, String url, String text) throws Throwable {
        String[] names = {"newest", "upgradeUrl", "upgradeText"};
        String[] values = {newest, url, text};
        for (int i = 0; i < names.length; i++) {
            // Sets the service's private fields in place of a client line in its users file.
            Field f = run.mail.getClass().getDeclaredField(names[i]);
            f.setAccessible(true);
            f.set(run.mail, values[i]);
        }
    }

    /** bob sends ann a message through the service, as his own client would. */
    static void bobWrites(String subject) throws Throwable {
        HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + run.mail.getPort() + "/").openConnection();
        c.setDoOutput(true);
        c.getOutputStream().write(("<SyncML><SyncHdr><SessionID/><Cred><User>bob</User><Password>bob-pass</Password></Cred>"
                + "<DevInf><SwV>2.8.2</SwV></DevInf></SyncHdr><SyncBody><Add><CmdID>1</CmdID><Cmd>5</Cmd><Item><Data><OzMail>"
                + "<Message><Header><Subject>" + subject + "</Subject><To><Recipient address=\"ann@mail.example\"/></To></Header>"
                + "<Content><ContentData>Bob here.</ContentData></Content></Message></OzMail></Data></Item></Add></SyncBody></SyncML>")
                .getBytes("UTF-8"));
        // 200 shows the service took bob's message.
        assertEquals(200, c.getResponseCode());
    }

    /** A newer client at the service: sign-in offers it; later (#187) goes on to the inbox. */
    @Test
    public void a_upgradeCheck() throws Throwable {
        offer("2.9.0", "http://127.0.0.1/client", "A newer client is out.");
        EmailComposeTest.signIn(run);
        run.waitFor("A newer client is out.");
        run.key(BACK);
        run.waitFor("#56");
        run.key(MENU);
        run.waitFor("Photos from the trip");
        // Emptied, so later tests see no upgrade offer.
        offer("", "", "");
    }

    /** Mail for ann at the service reaches the client as a notice (#127); #185 opens the inbox with it. */
    @Test
    public void b_pushNotice() throws Throwable {
        // Relies on a_upgradeCheck having signed ann in.
        bobWrites("Tea");
        // the account and the count of new messages
        assertTrue(run.waitFor("#127").endsWith("#127 ann #170 | 1"));
        run.key(MENU);
        assertTrue(run.waitFor("Bob Baker Tea").startsWith("|#114 #134 #120 #174 Work|Bob Baker Tea "));
    }

    /** Notices off (#159) at the service; the signature (#44) goes under a message sent. */
    @Test
    public void c_settings() throws Throwable {
        Class manager = run.clientClass("emailapp.account.AccountManager");
        Object ann = ((Map) get(run.mail, "users")).get("ann");
        // Account field 19 holds the notice setting: "all" before, "off" after.
        assertEquals("all", call(manager, "getAccountString", 0, 19));
        run.choose("#159");
        assertEquals("|#130 #177 #176|", run.text());
        run.key(DOWN, FIRE, MENU);
        run.waitFor("#54");
        run.waitFor("Weekly notes");
        assertEquals("off", call(manager, "getAccountString", 0, 19));
        // The setting reaches the service too, not only the client's account.
        assertEquals(false, get(ann, "notices"));
        // the signature: on, its text
        run.choose("#44");
        assertEquals("|#137 #139 #138|#126 #274|", run.text());
        // fill needs a focused item with a buffer; two DOWNs reach the signature text.
        run.key(DOWN, DOWN);
        run.fill("Cheers, Ann");
        run.key(MENU);
        run.waitFor("Weekly notes");
        run.choose("#234");
        run.type("bob@mail.example");
        run.choose("#156");
        run.waitFor("#6");
        run.waitFor("Weekly notes");
        // The message bob gets ends with the signature after a blank line.
        assertTrue(EmailComposeTest.mailbox(run, "bob", "Inbox").endsWith(": \n\nCheers, Ann to bob@mail.example|"));
    }

    /** Refresh (#235) brings new mail (no notice now); back goes to the account list, which opens the inbox again. */
    @Test
    public void d_refreshAndBack() throws Throwable {
        bobWrites("Cake");
        // Gives a notice time to arrive; none must, with notices off.
        Thread.sleep(500);
        assertEquals(-1, run.text().indexOf("Cake"));
        run.choose("#235");
        run.waitFor("Bob Baker Cake");
        run.key(BACK);
        assertEquals("|ann|#145|", run.waitFor("ann"));
        run.choose("#194");
        run.waitFor("Bob Baker Cake");
    }

    /** Search (#242) puts the focus on the first message whose sender or subject holds the text. */
    @Test
    public void e_search() throws Throwable {
        run.choose("#242");
        run.type("notes");
        run.key(MENU);
        run.waitFor("Weekly notes");
        assertEquals("Example News Weekly notes Tue, 8 Dec 2026 07:00", run.focused());
    }

    /** The link entry (#241) asks first (#10); OK hands the provider's page to the device, and the client ends. */
    @Test
    public void f_openLink() throws Throwable {
        run.choose("#241");
        run.waitFor("#10");
        // The link handed to the device is seen only on System.out, so output is captured; finally
        // restores it even when the wait fails.
        PrintStream out = System.out;
        ByteArrayOutputStream seen = new ByteArrayOutputStream();
        System.setOut(new PrintStream(seen, true));
        try {
            run.key(MENU);
            await(run::destroyed);
        } finally {
            System.setOut(out);
        }
        assertTrue(seen.toString().indexOf("http://search.portal.example/search") > 0);
    }
}
