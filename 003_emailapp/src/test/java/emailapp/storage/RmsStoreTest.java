package emailapp.storage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.MicroEmulator;
import org.microemu.RecordStoreManager;
import org.microemu.app.launcher.Launcher;
import org.microemu.util.MemoryRecordStoreManager;

/** Keyed records kept in MicroEmulator's in-memory record stores, written as AccountManager and Mailbox write them. */
public class RmsStoreTest {

    @BeforeClass
    public static void memoryStores() {
        // One manager serves the whole class, so records outlive setOpen(false) and a new
        // RmsStore, which is how a restart is made here.
        final RecordStoreManager stores = new MemoryRecordStoreManager();
        MIDletBridge.setMicroEmulator(new MicroEmulator() {
            public RecordStoreManager getRecordStoreManager() { return stores; }
            public Launcher getLauncher() { return null; }
            public String getAppProperty(String key) { return null; }
            public InputStream getResourceAsStream(String name) { return null; }
            public void notifyDestroyed(MIDletContext context) { }
            public void destroyMIDletContext(MIDletContext context) { }
            public int checkPermission(String permission) { return 1; }
            public boolean platformRequest(String url) { return false; }
        });
    }

    @Test
    public void accountRecordsSurviveARestartAndMoveDownOnRemoval() {
        // The store is reopened below with the same arguments so these records are found again.
        RmsStore store = new RmsStore("ACCT-", -1, -1, false, "!@$234*@_GLOBAL_CONF");
        store.setOpen(true);
        String[] conf = new String[24];
        conf[15] = "4711";
        assertTrue(store.writeArray("GLOBALCONF", conf));
        conf[3] = "changed";
        // A second write under the same key replaces the first: the read gives 24 fields with both
        // values.
        assertTrue(store.writeArray("GLOBALCONF", conf));
        for (int i = 0; i < 3; i++) {
            assertTrue(store.writeArray("ACCT-" + i, new String[] { String.valueOf(i), "user" + i }));
        }
        store.setOpen(false);

        // a new start reads the records back until the first missing key
        store = new RmsStore("ACCT-", -1, -1, false, "!@$234*@_GLOBAL_CONF");
        store.setOpen(true);
        String[] read = store.readArray("GLOBALCONF");
        assertEquals(24, read.length);
        assertEquals("changed", read[3]);
        assertEquals("4711", read[15]);
        // A null field reads back as "".
        assertEquals("", read[0]);
        int n = 0;
        // Accounts are counted by reading keys in order until one is missing: 3 here.
        while (store.readArray("ACCT-" + n) != null) {
            n++;
        }
        assertEquals(3, n);

        // removeAccount(1): each later record moves down one key
        assertTrue(store.moveRecord("ACCT-2", "ACCT-1"));
        assertFalse(store.exists("ACCT-2"));
        assertEquals("user2", store.readArray("ACCT-1")[1]);
        assertFalse(store.moveRecord("ACCT-2", "ACCT-1"));
        store.setOpen(false);

        // resetStores clears every listed store
        new RmsStore("ACCT-", -1, -1, false).clear();
        String[] names = RecordStore.listRecordStores();
        // listRecordStores returns null when no store exists.
        assertTrue(names == null || !Arrays.asList(names).contains("ACCT-"));
        store.setOpen(true);
        assertNull(store.readArray("GLOBALCONF"));
        store.setOpen(false);
    }

    @Test
    public void mailboxHeaderUidsAndRows() throws Exception {
        RmsStore persister = new RmsStore("MAILBOXES", -1, -1, false);
        persister.setOpen(true);
        // Mailbox.save: header, then the uid slots under the same key
        String[] header = new String[10];
        Arrays.fill(header, "h");
        persister.writeStrings("Inbox", header);
        // writeStrings appends to what the key holds: 10 header fields and 3 uids make 13, with
        // the null stored as "".
        persister.writeStrings("Inbox", new String[] { "u1", "u2", null });
        String[] props = persister.readArray("Inbox");
        assertEquals(13, props.length);
        assertEquals("u1", props[10]);
        assertEquals("", props[12]);

        // Negative bytes must come back unchanged.
        byte[] row = new byte[] { 0, 0, 0, 5, -1, 42 };
        assertTrue(persister.writeBytes("Inbox\nu1", row));
        assertArrayEquals(row, persister.readBytes("Inbox\nu1"));
        // A missing key gives an empty array, not null.
        assertEquals(0, persister.readBytes("Inbox\nu3").length);

        // a body record is deleted before it is written again
        persister.writeStrings("Inbox-BODY:u1", new String[] { "old" });
        // Without the delete the write would append, and the record would hold 2 entries, not 1.
        persister.delete("Inbox-BODY:u1");
        assertFalse(persister.exists("Inbox-BODY:u1"));
        persister.writeStrings("Inbox-BODY:u1", new String[] { "new" });
        persister.setOpen(false);

        // Reopening finds both the body record and the row.
        persister.setOpen(true);
        assertEquals("new", persister.readArray("Inbox-BODY:u1")[0]);
        assertEquals(1, persister.readArray("Inbox-BODY:u1").length);
        assertTrue(persister.exists("Inbox\nu1"));
        persister.setOpen(false);
    }
}
