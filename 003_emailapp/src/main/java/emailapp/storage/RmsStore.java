package emailapp.storage;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

/**
 * Keyed records in one record store. Each record is the key (UTF) followed by its value: a string
 * array (count, then UTF strings) or raw bytes. Reads and writes need the store open; clear() does
 * not.
 */
public final class RmsStore {

    private String name;
    private RecordStore store;
    // key -> Integer record id, read again on every open
    private Hashtable index = new Hashtable();

    /** The two ints and the flag are -1, -1, false at every caller and change nothing here. */
    public RmsStore(String name, int a, int b, boolean c) {
        this.name = name;
    }

    /** oldName is the store this one replaces; callers delete it themselves. */
    public RmsStore(String name, int a, int b, boolean c, String oldName) {
        this(name, a, b, c);
    }

    public void setOpen(boolean open) {
        try {
            // Each open rebuilds the index by reading the key at the start of every record. It
            // costs one read per record.
            if (open && store == null) {
                store = RecordStore.openRecordStore(name, true);
                // Cleared so that ids from an earlier open cannot linger.
                index.clear();
                RecordEnumeration e = store.enumerateRecords(null, null, false);
                while (e.hasNextElement()) {
                    int id = e.nextRecordId();
                    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                    // If two records hold the same key, the one enumerated last is indexed.
                    index.put(in.readUTF(), new Integer(id));
                }
                e.destroy();
            } else if (!open && store != null) {
                // The field is nulled first, so a failed close still leaves this object closed.
                RecordStore s = store;
                store = null;
                s.closeRecordStore();
            }
        } catch (Exception e) {
            // Any failure leaves the store closed. Reads then give null and writes give false.
            store = null;
        }
    }

    /** Deletes the whole store. */
    public void clear() {
        // The store is closed first because an open record store cannot be deleted.
        setOpen(false);
        index.clear();
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
        }
    }

    public boolean exists(String key) {
        // This is false while the store is closed, even for a stored key.
        return store != null && index.containsKey(key);
    }

    public void delete(String key) {
        Integer id = (Integer) index.get(key);
        if (id != null) {
            try {
                // While the store is closed this throws inside and nothing is deleted. The index
                // keeps the key.
                store.deleteRecord(id.intValue());
                index.remove(key);
            } catch (Exception e) {
            }
        }
    }

    /** Replaces the strings stored under key. */
    public boolean writeArray(String key, String[] values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // A null array is not caught here.
            out.writeInt(values.length);
            for (int i = 0; i < values.length; i++) {
                // A null element is stored as "" and comes back from readArray as "".
                out.writeUTF(values[i] == null ? "" : values[i]);
            }
        } catch (IOException e) {
            return false;
        }
        return writeBytes(key, bytes.toByteArray());
    }

    /** Adds the strings after those already stored under key. */
    public boolean writeStrings(String key, String[] values) {
        // When nothing is stored under key, values are written as they are.
        String[] old = readArray(key);
        if (old != null) {
            String[] all = new String[old.length + values.length];
            System.arraycopy(old, 0, all, 0, old.length);
            System.arraycopy(values, 0, all, old.length, values.length);
            values = all;
        }
        return writeArray(key, values);
    }

    /** The strings stored under key, or null. */
    public String[] readArray(String key) {
        try {
            byte[] value = get(key);
            if (value == null) {
                return null;
            }
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(value));
            String[] values = new String[in.readInt()];
            for (int i = 0; i < values.length; i++) {
                values[i] = in.readUTF();
            }
            return values;
        } catch (Exception e) {
            // An unreadable record gives null, the same as an absent key.
            return null;
        }
    }

    /** The bytes stored under key, none when the key is absent. */
    public byte[] readBytes(String key) throws IOException {
        try {
            byte[] value = get(key);
            // An absent key and a closed store both give an empty array.
            return value == null ? new byte[0] : value;
        } catch (Exception e) {
            throw new IOException(e.toString());
        }
    }

    /** Stores the value of from under to (replacing what to held) and deletes from. */
    public boolean moveRecord(String from, String to) {
        try {
            byte[] value = get(from);
            if (value == null || !writeBytes(to, value)) {
                return false;
            }
            delete(from);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    // the value of key without its key, or null when absent
    private byte[] get(String key) throws Exception {
        Integer id = (Integer) index.get(key);
        if (store == null || id == null) {
            return null;
        }
        byte[] data = store.getRecord(id.intValue());
        // Every record starts with writeUTF's two-byte length and then the key's encoded bytes.
        // For key "abc" that gives skip = 2 + 3 = 5, so the value starts at byte 5.
        int skip = 2 + (((data[0] & 0xff) << 8) | (data[1] & 0xff));
        byte[] value = new byte[data.length - skip];
        System.arraycopy(data, skip, value, 0, value.length);
        return value;
    }

    public boolean writeBytes(String key, byte[] value) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(key);
            // The value has no length of its own and runs to the end of the record.
            out.write(value);
            byte[] data = bytes.toByteArray();
            Integer id = (Integer) index.get(key);
            if (id != null) {
                // Replacing keeps the same record id, so the index stays valid.
                store.setRecord(id.intValue(), data, 0, data.length);
            } else {
                // The new id is indexed so that get finds it before the next open.
                index.put(key, new Integer(store.addRecord(data, 0, data.length)));
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
