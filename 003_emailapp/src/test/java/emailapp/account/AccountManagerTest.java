package emailapp.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import emailapp.core.AppController;
import emailapp.storage.RmsStore;
import emailapp.storage.RmsStoreTest;

/**
 * Accounts saved, selected and deleted through AccountManager in the order MainController and its
 * view controller call it; each "restart" reads the record stores again as MainController.onStart
 * does.
 */
public class AccountManagerTest {

    @BeforeClass
    public static void memoryStores() {
        // Record stores in memory, and a MIDlet whose lifecycle methods do nothing, placed in
        // AppController.midlet.
        RmsStoreTest.memoryStores();
        AppController.midlet = new MIDlet() {
            protected void startApp() { }
            protected void pauseApp() { }
            protected void destroyApp(boolean unconditional) { }
        };
    }

    @Before
    public void freshStores() {
        // a first start with no stores writes the default configuration
        String[] names = RecordStore.listRecordStores();
        // listRecordStores gives null when there are none; a failed delete is skipped.
        for (int i = 0; names != null && i < names.length; i++) {
            try {
                RecordStore.deleteRecordStore(names[i]);
            } catch (Exception e) {
            }
        }
        // initialize on empty stores writes the default configuration and returns true.
        assertTrue(AccountManager.initialize());
        assertEquals(0, AccountManager.getAccountCount());
    }

    /** MainController.saveAccount's duplicate check, then ViewController.commitFields after sign-in. */
    private static int save(String user, int provider, String password) {
        assertFalse(AccountManager.isDuplicateAccount(user, provider, -1, ""));
        // A 31-field record. Field 5 holds the user, and the password goes in through
        // encryptPassword.
        String[] fields = new String[31];
        fields[5] = user;
        AccountManager.encryptPassword(fields, password);
        int index = AccountManager.addAccount(provider, user, user, AccountManager.decryptPassword(fields), true,
                user + "@example.org", "", -1, AccountManager.md5Hex(user + provider), AccountManager.getOffMarker(), "");
        AccountManager.setAccountField(index, 18, "1", true);
        return index;
    }

    private static void restart() {
        assertTrue(AccountManager.initialize());
    }

    @Test
    public void savedAccountIsSelectedAndReadBackAfterARestart() {
        // -1 means no account is selected yet.
        assertEquals(-1, AccountManager.getSelectedIndex());
        save("ann", 2, "s3cret");
        int bo = save("bo", 2, "pw");
        // openAccount: select, then the provider's profile
        AccountManager.setSelectedIndex(bo);
        // Without flushConfig the selection would not outlive the restart.
        AccountManager.flushConfig();
        restart();
        assertEquals(2, AccountManager.getAccountCount());
        assertEquals(1, AccountManager.getSelectedIndex());
        String[] fields = AccountManager.getAccountRecord(AccountManager.getSelectedIndex());
        assertEquals("bo", fields[5]);
        assertEquals("pw", AccountManager.decryptPassword(fields));
        assertEquals("s3cret", AccountManager.getAccountString(0, 6));
        assertTrue(AccountManager.isAccountLocked(1) == false);
        assertEquals(1, AccountManager.findAccountIndex(AccountManager.md5Hex("bo2")));
        // an edit (saveAccount with an index) changes fields in memory, then saves them
        AccountManager.setAccountField(1, 4, "Bo", false);
        AccountManager.setProviderOption(1, 1, true);
        AccountManager.saveAccount(1);
        restart();
        assertEquals("Bo", AccountManager.getAccountString(1, 4));
        assertTrue(AccountManager.getProviderOption(1, 1));
        // Option 0 was never set, so it stays off.
        assertFalse(AccountManager.getProviderOption(1, 0));
    }

    @Test
    public void duplicatesAndTheTenAccounts() {
        for (int i = 0; i < 10; i++) {
            // Even i uses provider 2 and odd i provider 3, so user4 is at provider 2.
            save("user" + i, i % 2 == 0 ? 2 : 3, "pw" + i);
        }
        // the same user of the same provider, in any case, is a duplicate unless it is the account edited
        assertTrue(AccountManager.isDuplicateAccount("USER4", 2, -1, ""));
        // Index 4 is user4's own account, so it does not count as a duplicate.
        assertFalse(AccountManager.isDuplicateAccount("user4", 2, 4, ""));
        assertFalse(AccountManager.isDuplicateAccount("user4", 3, -1, ""));
        restart();
        // MailBrowser offers no new account from here on
        assertEquals(10, AccountManager.getAccountCount());
        assertEquals("user9", AccountManager.getAccountString(9, 5));
    }

    @Test
    public void deletedAccountsStayDeletedAfterARestart() {
        save("ann", 2, "a");
        save("bo", 2, "b");
        save("cy", 2, "c");
        AccountManager.setSelectedIndex(2);
        // MailBrowser's delete: the account in the middle, then the last one
        assertTrue(AccountManager.removeAccount(1));
        // Removing index 1 moves the selected account from 2 to 1.
        assertEquals(1, AccountManager.getSelectedIndex());
        restart();
        assertEquals(2, AccountManager.getAccountCount());
        assertEquals("cy", AccountManager.getAccountString(1, 5));
        assertEquals("c", AccountManager.getAccountString(1, 6));
        assertTrue(AccountManager.removeAccount(1));
        restart();
        assertEquals(1, AccountManager.getAccountCount());
        assertEquals("ann", AccountManager.getAccountString(0, 5));
        // Removing the last account leaves index 0 selected.
        assertEquals(0, AccountManager.getSelectedIndex());
        // Only one account is left, so index 1 is out of range and nothing is removed.
        assertFalse(AccountManager.removeAccount(1));
    }

    @Test
    public void twelveFieldConfigurationGetsEveryNewDefault() {
        // the configuration as an older version stored it
        RmsStore store = new RmsStore("ACCT-", -1, -1, false);
        store.setOpen(true);
        String[] old = new String[12];
        // Keeps the first 12 fields of the default configuration.
        System.arraycopy(store.readArray("GLOBALCONF"), 0, old, 0, 12);
        store.writeArray("GLOBALCONF", old);
        store.setOpen(false);
        restart();
        // After the restart, settings 20 and 23 hold their defaults, 0 and 1.
        assertEquals(0, AccountManager.getIntSetting((short) 20));
        assertEquals(1, AccountManager.getIntSetting((short) 23));
    }
}
