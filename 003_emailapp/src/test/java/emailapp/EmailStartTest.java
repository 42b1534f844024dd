package emailapp;

import static emailapp.EmailRun.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Locale;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The client from its start, as a user goes through it (one start, the tests in name order): the
 * language, the provider, its terms, sign-in (a wrong password first), the inbox, about and info,
 * and the account list down to exit.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EmailStartTest {

    /**
     * One client for all tests, so each test starts where the one before left off.
     */
    static EmailRun run;

    @BeforeClass
    public static void start() throws Throwable {
        // the device's language, which the emulator gives as microedition.locale
        Locale.setDefault(Locale.FRANCE);
        // Started after the locale is set, so the client sees it from its first screen.
        run = EmailRun.start();
    }

    @AfterClass
    public static void end() throws Throwable {
        // g_accountList ends the client by exit, so only the service is stopped.
        run.mail.stop();
    }

    /** The one language of /email.lng serves a device locale it does not name: the strings are their ids. */
    @Test
    public void a_languageFromTheDeviceLocale() throws Throwable {
        // the provider list: its title, the providers by name, the entry to the others
        assertEquals("|#135|#43|#17|#16|#27|#38|#19|#172|", run.text());
    }

    /** The first start lists the providers; choosing one asks for its terms from the service. */
    @Test
    public void b_chooseProvider() throws Throwable {
        // Focus starts on the first provider.
        assertEquals("#43", run.focused());
        run.key(DOWN);
        assertEquals("#17", run.focused());
        // UP returns to the first provider, and FIRE chooses it.
        run.key(UP, FIRE);
        run.waitFor("leaves this machine.");
    }

    /** Accepting the terms leads to the sign-in form and is kept: the provider asks no more. */
    @Test
    public void c_acceptTerms() throws Throwable {
        // Feature 0 is on while the terms are still to be accepted; it goes off once they are.
        assertTrue((Boolean) call(run.clientClass("emailapp.account.AccountManager"), "isFeatureEnabled", 0, false));
        run.key(MENU);
        run.waitFor("@yahoo.com");
        assertFalse((Boolean) call(run.clientClass("emailapp.account.AccountManager"), "isFeatureEnabled", 0, false));
    }

    /**
     * A wrong password is refused by the service (#108) and the code form (#227) follows; back
     * there brings the form back; the right password of six typed into the code form signs in.
     */
    @Test
    public void d_signIn() throws Throwable {
        // fill, not type, so any text already in the field is replaced.
        run.fill("dan");
        run.key(DOWN);
        run.type("wrong");
        run.key(MENU);
        run.waitFor("#108");
        run.key(MENU);
        run.waitFor("#227");
        run.key(BACK);
        // Back restores the form with both values as typed.
        assertEquals("|E-Mail|dan|wrong|", run.waitFor("wrong"));
        run.key(MENU);
        run.waitFor("#108");
        run.key(MENU);
        run.waitFor("#227");
        // Six characters, the right password.
        run.type("dan-pw");
        assertEquals("|#227 dan-pw|#203||", run.text());
        run.key(MENU);
        run.waitFor("Club night");
    }

    /** Signed in, the profile, the folders and the inbox's newest page are loaded. */
    @Test
    public void e_profileFoldersInbox() throws Throwable {
        // the folders as tabs (Inbox, Drafts, Sent, Trash and the user's own), then the messages, newest first
        assertEquals("|#114 #134 #120 #174 Club|Ann Archer Club night Fri, 11 Dec 2026 12:00|"
                + "Bob Baker Keys Thu, 10 Dec 2026 08:00|", run.text());
        Object account = call(get(get(run.clientClass("emailapp.mailbox.MainController"), "instance"), "mailView"), "getAccount");
        assertEquals(Arrays.asList("#114", "#134", "#120", "#174", "Club"),
                Arrays.asList((String[]) call(call(account, "getFolders"), "getKeys")));
        Class manager = run.clientClass("emailapp.account.AccountManager");
        assertEquals("Dan Dale", call(manager, "getAccountString", 0, 12));
        assertEquals("dan@mail.example", call(manager, "getAccountString", 0, 9));
    }

    /** From the account list, info shows the client's version (MIDlet-Version) and about its title; both go back. */
    @Test
    public void f_infoAndAbout() throws Throwable {
        run.key(BACK);
        assertEquals("|dan|#145|", run.waitFor("dan"));
        run.choose("#143");
        // The version follows its label with no space between.
        assertEquals("|||#1102.8.2|", run.waitFor("2.8.2"));
        run.key(MENU);
        run.waitFor("dan");
        run.choose("#256");
        assertEquals("|#256|", run.waitFor("#256"));
        run.key(BACK);
        run.waitFor("dan");
    }

    /** The account list opens, edits, checks for a newer client, deletes, starts a new account and exits. */
    @Test
    public void g_accountList() throws Throwable {
        Class manager = run.clientClass("emailapp.account.AccountManager");
        run.choose("#194");
        run.waitFor("Club night");
        run.key(BACK);
        run.waitFor("dan");
        // edit: the profile's address is the account's; a new name is saved
        run.choose("#146");
        assertEquals("|E-Mail|dan|dan@mail.example|dan||", run.waitFor("dan@mail.example"));
        // The typed text goes in before the name, which gives "Work-dan".
        run.type("Work-");
        run.key(MENU);
        run.waitFor("Work-dan");
        // the upgrade check: this client is the newest
        run.choose("#148");
        run.waitFor("#53");
        run.key(MENU);
        run.waitFor("Work-dan");
        // delete, once confirmed
        run.choose("#147");
        run.waitFor("#47 Work-dan");
        run.key(MENU);
        assertEquals("|#129|#145|", run.waitFor("#145"));
        // The deleted account was the only one.
        assertEquals(0, call(manager, "getAccountCount"));
        // new: the provider list; the terms are not asked again
        run.choose("#194");
        run.waitFor("#135");
        // FIRE chooses the first provider, and the sign-in form comes at once.
        run.key(FIRE);
        run.waitFor("@yahoo.com");
        run.key(BACK);
        run.waitFor("#145");
        // exit, once confirmed
        run.key(BACK);
        // Exit asks for confirmation (#50); MENU confirms, and the client ends.
        run.waitFor("#50");
        run.key(MENU);
        await(run::destroyed);
    }
}
