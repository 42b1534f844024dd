/*
 * Saves the message table of a Folder into an RmsStore and loads it back, and tracks the folders
 * that are open across all mailboxes. save writes a header record under the base name: ten
 * property strings, then the uids. When asked, it also writes one binary record per row, whose key
 * is the base name joined to the uid by a newline. loadMailbox reads the same header, fills the
 * folder's uid slots, replays the row records through readRecord and then reloads message bodies.
 * storeMessages and loadEntry keep message bodies as string arrays under a "-BODY:" key per uid,
 * and the list of uids with stored bodies lives under a "_BODY_UIDS" key that updateBodyUids
 * rewrites on each change. The static openMailboxes list, newest first and shared by every
 * instance, is kept by insertEntry and unlink along with prev and next links between folders.
 */
package emailapp.account;

import emailapp.storage.RmsStore;
import emailapp.util.StringUtil;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Each instance pairs a set of mailbox header values with its current Folder; the persistence
 * methods take the store, the base key and the target Folder as arguments, and loadMailbox writes
 * the header values it reads into this instance.
 */
public final class Mailbox
{

// instance vars
    protected static Vector openMailboxes = null;
    /**
     * Folder currently in use; insertEntry replaces it with each folder it links, and unlink swaps
     * it for the replacement when the current folder is dropped.
     */
    protected Folder current;
    /**
     * Initial capacity of entriesByName.
     */
    private static int tableSize = 10;
    /**
     * Maximum number of stored message bodies that storeMessages keeps when it is asked to set the
     * deleted flags.
     */
    private static int keepCount = 3;
    public boolean active;
    public boolean hidden = false;
    public boolean dirty;
    public boolean selectable = true;
    public boolean loading = false;
    public boolean obsolete = true;
    private short priority;
    public short sortKey;
    private boolean seen;
    private boolean answered;
    private boolean flagged;
    private boolean draft;
    /**
     * Number of header flags (seen, answered, flagged, draft) that save packs into one T/F string
     * and loadMailbox expects back.
     */
    private static int flagCount = 4;
    public String sender;
    public String displayName;
    private String subject;
    /**
     * Message records looked up by name through getEntry; storeMessages uses it to clear the
     * deleted mark of removed bodies.
     */
    private Hashtable entriesByName;
    private int firstIndex;
    private int lastIndex;
    public boolean linked;
    public boolean pending;
    /**
     * Uids whose bodies are stored, mirrored from the uid list record; it stays null until
     * loadBodyUids runs.
     */
    private Vector bodyUids;
    /**
     * While true, the next checkSupported call asks AccountManager again and then clears it, so
     * later calls return the cached answer in supported.
     */
    public boolean loaded = true;
    /**
     * Cached result of checkSupported; it decides how many strings a body record has.
     */
    private boolean supported;
    public boolean hasUnread;

// constructors
    public Mailbox(String displayName, String sender, int capacity, boolean hidden)
    {
        // Delegates with an empty subject, seen set, the other flags false and both indexes zero,
        // so hasUnread starts false; the lines below then mark the mailbox inactive and its folder
        // loaded, so save does not return early for it.
        this(displayName, "", sender, (short) -23, (short) -23, true, false, false, false, 0, 0, capacity);
        active = false;
        this.hidden = hidden;
        current.loaded = true;
    }

    public Mailbox(String displayName, String subject, String sender, short priority, short sortKey, boolean seen, boolean answered, boolean flagged, boolean draft, int firstIndex, int lastIndex, int capacity)
    {
        // The first mailbox built after start or after reset creates the shared list, and later
        // ones reuse it.
        if (openMailboxes == null)
        {
            openMailboxes = new Vector(1);
        }
        active = true;
        linked = false;
        this.displayName = displayName;
        this.subject = subject;
        this.sender = sender;
        this.priority = priority;
        this.sortKey = sortKey;
        this.seen = seen;
        this.answered = answered;
        this.flagged = flagged;
        this.draft = draft;
        this.firstIndex = firstIndex;
        this.lastIndex = lastIndex;
        // A positive firstIndex is read as having unread messages.
        hasUnread = firstIndex > 0;
        current = createFolder(capacity, this);
        current.clear();
        // insertEntry returns at once here because linked was just set false; the folder enters
        // the shared list only once attach sets linked.
        insertEntry(current, true);
        // A folder that is not loaded makes save return early until loadMailbox or the short
        // constructor sets loaded; obsolete false keeps insertEntry's sweep from unlinking it.
        current.loaded = false;
        current.obsolete = false;
        if (entriesByName == null)
        {
            entriesByName = new Hashtable(tableSize);
        }
    }

// static methods
    /**
     * Drops the shared list of open folders.
     */
    public static void reset()
    {
        openMailboxes = null;
    }

// instance methods
    /** The URI of this mailbox in requests and answers. */
    public final String getPath()
    {
        return "./MailboxView/" + displayName;
    }

    public final Folder attach(Folder folder)
    {
        // linked is set before inserting so insertEntry does not return early; the folder is
        // placed before the current one and becomes current.
        linked = true;
        insertEntry(folder, true);
        return folder;
    }

    private final boolean checkSupported()
    {
        // loaded works as a one-shot refresh flag: the first call, or the first after loaded is
        // set true again, queries the selected account, and later calls return the cached value.
        if (loaded)
        {
            supported = AccountManager.isSelectedAccountDefault();
            loaded = false;
        }
        return supported;
    }

    /**
     * Stores the bodies of a set of messages of this mailbox in their own
     * records, or deletes them, and updates the list of uids whose bodies
     * are stored.
     *
     * @return the record keys of the stored bodies
     */
    public final Vector storeMessages(RmsStore persister, Vector uids, boolean delete, boolean setDeletedFlags, String baseName, Folder folder)
    {
        // Null or empty uid lists return null rather than an empty vector, so callers must check
        // for null.
        if (uids == null)
        {
            return null;
        }
        if (uids.size() < 1)
        {
            return null;
        }
        // keep at most keepCount stored bodies
        if (setDeletedFlags && !delete)
        {
            // Trimming keeps the last keepCount uids: with five uids and keepCount three, the loop
            // runs twice and removes the first two.
            if (uids.size() > keepCount)
            {
                for (int i = uids.size() - keepCount; i > 0; i--)
                {
                    uids.removeElementAt(0);
                }
            }
            if (bodyUids == null)
            {
                loadBodyUids(persister, baseName);
            }
            if (bodyUids != null)
            {
                // Counts the oldest stored bodies to evict so that old plus new stays within
                // keepCount: three new uids and two stored ones give 3 + 2 - 3 = 2, so both stored
                // bodies go. Since uids now holds at most keepCount items, size never exceeds
                // bodyUids.size().
                int size = uids.size() + bodyUids.size() - keepCount;
                Vector deadUids = null;
                if (size > 0)
                {
                    deadUids = new Vector(size);
                    for (int i = 0; i < size; i++)
                    {
                        deadUids.addElement(bodyUids.elementAt(i));
                    }
                }
                if (deadUids != null)
                {
                    // The recursive call runs in delete mode, so it removes those body records and
                    // drops their uids from bodyUids before the new bodies are written.
                    storeMessages(persister, deadUids, true, false, baseName, folder);
                }
            }
        }
        Vector persisted = new Vector(1);
        Vector stored = new Vector(1);
        MessageRecord message;

        String uid;
        for (int i = 0; i < uids.size(); i++)
        {
            // Empty uids are skipped in both modes and never reach the uid list.
            if (StringUtil.isEmpty(uid = (String) uids.elementAt(i)))
            {
                continue;
            }
            if (delete)
            {
                // In delete mode the uid is recorded even when no entry exists for it, so
                // updateBodyUids still removes it from the list; the body key is deleted in every
                // case.
                stored.addElement(uid);
                if ((message = getEntry(uid)) != null)
                {
                    // deleted turns false once the body record is gone and true once it is stored
                    // below.
                    message.deleted = false;
                }
                persister.delete(Mailbox.bodyKey(uid, baseName));
                continue;
            }
            // Uids the folder has no record for are skipped and are not added to stored.
            if ((message = folder.getRecord(uid)) != null)
            {
                String names = "";
                String types = "";
                String cids = "";
                String sizes = "";
                String encodings = "";
                String dates = "";
                String inlines = "";
                String dispositions = "";
                String locations = "";
                // Each attachment property goes into its own newline-separated string, so
                // loadEntry can split all nine in parallel and pair them by position.
                Vector atts = folder.getAttachments(uid);
                int sLength = 0;
                int pcl = 0;
                if (atts != null)
                {
                    sLength = atts.size();
                    int index = 0;
                    Attachment att;
                    while (index < sLength)
                    {
                        att = (Attachment) atts.elementAt(index);
                        names += att.name;
                        types += att.mimeType;
                        cids += att.contentId;
                        sizes += Integer.toString(att.size);
                        encodings += att.encoding;
                        dates += Long.toString(att.timestamp);
                        inlines += Mailbox.flagsToString(new boolean[]
                                {
                                    att.inline
                                });
                        dispositions += att.disposition;
                        locations += att.location;
                        // This is always true inside the loop, so every attachment field,
                        // including the last, ends with a newline; the reading side keeps empty
                        // parts and drops the one after the last newline.
                        if (index < sLength)
                        {
                            names += "\n";
                            types += "\n";
                            cids += "\n";
                            sizes += "\n";
                            encodings += "\n";
                            dates += "\n";
                            inlines += "\n";
                            dispositions += "\n";
                            locations += "\n";
                        }
                        index++;
                    }
                }
                // The field count chosen here is what loadEntry checks: 15 without the account
                // feature, 19 with it, and 22 when the row also has a positive bcc count.
                boolean sup = checkSupported();
                int ii = folder.indexOf(uid);
                int extra;
                if (sup)
                {
                    if (folder.valueAt(folder.bccCounts, ii) > 0)
                    {
                        extra = 22;
                    }
                    else
                    {
                        extra = 19;
                    }
                }
                else
                {
                    extra = 15;
                }
                String[] props = new String[extra];
                props[0] = Integer.toString(message.number);
                props[1] = Integer.toString(message.count);
                props[2] = message.title;
                props[3] = Mailbox.flagsToString(new boolean[]
                        {
                            message.unread
                        });
                // Only the second entry of attachmentSizes is stored; with fewer than two entries
                // "0" is stored.
                if (message.attachmentSizes != null && message.attachmentSizes.length >= 2)
                {
                    props[4] = Integer.toString(message.attachmentSizes[1]);
                }
                else
                {
                    props[4] = "0";
                }
                props[5] = message.sender;
                props[6] = names;
                props[7] = types;
                props[8] = cids;
                props[9] = sizes;
                props[10] = encodings;
                props[11] = dates;
                props[12] = inlines;
                props[13] = dispositions;
                props[14] = locations;
                if (sup)
                {
                    props[15] = (String) folder.valueAt(folder.titles, ii);
                    props[16] = StringUtil.join(AccountManager.toStringArray((Vector) folder.valueAt(folder.to, ii)), ',', false);
                    props[17] = StringUtil.join(AccountManager.toStringArray((Vector) folder.valueAt(folder.cc, ii)), ',', false);
                    props[18] = folder.valueAt(folder.starred, ii) ? "T" : "F";
                    if (extra == 22)
                    {
                        props[19] = StringUtil.join(AccountManager.toStringArray((Vector) folder.valueAt(folder.bcc, ii)), ',', false);
                        props[20] = StringUtil.join(AccountManager.toStringArray((Vector) folder.valueAt(folder.refs, ii)), ',', false);
                        props[21] = folder.valueAt(folder.forwarded, ii) ? "T" : "F";
                    }
                }
                // The old record under the key is deleted before the new strings are written.
                message.deleted = true;
                stored.addElement(uid);
                String key = Mailbox.bodyKey(uid, baseName);
                persisted.addElement(key);
                persister.delete(key);
                persister.writeStrings(key, props);
            }
        }
        // stored holds the uids handled in this pass; they are removed from or added to the
        // persisted list in one rewrite.
        if (delete)
        {
            updateBodyUids(persister, stored, true, baseName);
        }
        else
        {
            updateBodyUids(persister, stored, false, baseName);
        }
        // Only the keys of newly written bodies are returned; delete mode returns an empty vector.
        return persisted;
    }

    /**
     * Key of a message body record; storeMessages, loadEntry and remove must all build it the same
     * way.
     */
    private static String bodyKey(String uid, String baseName)
    {
        return baseName + "-BODY:" + uid;
    }

    /**
     * Key of the list of uids that have stored bodies.
     */
    private static String uidListKey(String baseName)
    {
        return baseName + "_BODY_UIDS";
    }

    /**
     * Key of a row record written by save and read by loadMailbox, which also reads a single "ALL"
     * record under this scheme.
     */
    private static String recordKey(String id, String baseName)
    {
        return baseName + "\n" + id;
    }

    /**
     * Rebuilds one message from its body record into owner and returns false when the record is
     * missing or its length fits no known layout. Accepted lengths are 19 or 22 when
     * checkSupported is true and otherwise 15 or 6; for a supported account, a 15- or 6-string
     * record falls back to the unsupported reading.
     */
    public final boolean loadEntry(RmsStore persister, String uid, String baseName, Folder owner)
    {
        String[] vals;
        if ((vals = readStrings(persister, bodyKey(uid, baseName))) == null)
        {
            return false;
        }
        boolean sup = checkSupported();
        if (sup && (vals.length != 19 && vals.length != 22))
        {
            sup = false;
        }
        if (!sup && vals.length != 15 && vals.length != 6)
        {
            return false;
        }
        MessageRecord message;
        (message = new MessageRecord(this)).number = Integer.parseInt(vals[0]);
        message.count = Integer.parseInt(vals[1]);
        message.title = vals[2];
        boolean[] unreadFlags = null;
        message.unread = ((boolean[]) Mailbox.parseFlags(vals[3]))[0];
        message.lines = new Vector();
        message.lines.addElement(vals[5]);
        // appendContent registers the uid in the owner first, so the indexOf below finds a row for it.
        owner.appendContent(uid, message.number, message.count, message.title, false, Integer.parseInt(vals[4]), vals[5], true, true);
        int ref = owner.indexOf(uid);
        // records with attachment info
        boolean pcl = false;
        // A 6-string record holds only the basic fields, so attachments are read only from the
        // longer layouts.
        if (sup)
        {
            pcl = vals.length == 19 || vals.length == 22;
        }
        else
        {
            pcl = (vals.length == 15);
        }
        if (pcl)
        {
            String[] names = StringUtil.split(vals[6], '\n', true);
            String[] types = StringUtil.split(vals[7], '\n', true);
            String[] cids = StringUtil.split(vals[8], '\n', true);
            String[] sizes = StringUtil.split(vals[9], '\n', true);
            String[] encodings = StringUtil.split(vals[10], '\n', true);
            String[] dates = StringUtil.split(vals[11], '\n', true);
            String[] inlines = StringUtil.split(vals[12], '\n', true);
            String[] dispositions = StringUtil.split(vals[13], '\n', true);
            String[] locations = StringUtil.split(vals[14], '\n', true);
            // The row's attachment vector is reused and emptied, so a reload replaces the earlier
            // attachments instead of adding to them.
            if (owner.attachments[ref] == null)
            {
                owner.attachments[ref] = new Vector();
            }
            else
            {
                owner.attachments[ref].removeAllElements();
            }
            // All nine split arrays must have the same length; otherwise nothing is added and the
            // attachment vector stays empty.
            if (names == null || names.length != types.length || (types.length != cids.length) || (cids.length != sizes.length) ||
                    (sizes.length != encodings.length) || (encodings.length != dates.length) || (dates.length != inlines.length) ||
                    (inlines.length != dispositions.length) || (dispositions.length != locations.length))
            {
                System.out.println("ERROR RETREIVING ATTACHMENT INFO FROM RMS!");
            }
            else
            {
                // With two attachments each array has three parts, so the loop runs twice and
                // builds two Attachment objects.
                for (int i = 0, len = names.length - 1; i < len; i++)
                {
                    Attachment att;
                    (att = new Attachment()).name = names[i];
                    att.mimeType = types[i];
                    att.contentId = cids[i];
                    att.size = Integer.parseInt(sizes[i]);
                    att.encoding = encodings[i];
                    att.timestamp = Long.parseLong(dates[i]);
                    att.inline = ((boolean[]) Mailbox.parseFlags(inlines[i]))[0];
                    att.disposition = dispositions[i];
                    att.location = locations[i];
                    owner.attachments[ref].addElement(att);
                }
            }
        }
        if (sup)
        {
            // ref is looked up again; the to and bcc counts are set to -1 when the split yields
            // null, while a non-empty list stores its size.
            ref = owner.indexOf(uid);
            owner.titles[ref] = vals[15];
            String[] names;
            if ((names = StringUtil.split(vals[16], ',', false)) == null)
            {
                owner.to[ref] = new Vector();
                owner.toCounts[ref] = -1;
            }
            else
            {
                Vector t = new Vector(names.length);
                for (int i = 0; i < names.length; i++)
                {
                    t.addElement(names[i]);
                }
                owner.to[ref] = t;
                owner.toCounts[ref] = names.length;
            }
            if ((names = StringUtil.split(vals[17], ',', false)) == null)
            {
                owner.cc[ref] = new Vector();
            }
            else
            {
                Vector t = new Vector(names.length);
                for (int i = 0; i < names.length; i++)
                {
                    t.addElement(names[i]);
                }
                owner.cc[ref] = t;
            }
            // Flags are stored as "T" or "F", and any other value reads as false.
            owner.starred[ref] = "T".equals(vals[18]);
            // Only the 22-string layout holds bcc, references and the forwarded flag.
            if (vals.length == 22)
            {
                if ((names = StringUtil.split(vals[19], ',', false)) == null)
                {
                    owner.bcc[ref] = new Vector();
                    owner.bccCounts[ref] = -1;
                }
                else
                {
                    Vector t = new Vector(names.length);
                    for (int i = 0; i < names.length; i++)
                    {
                        t.addElement(names[i]);
                    }
                    owner.bcc[ref] = t;
                    owner.bccCounts[ref] = names.length;
                }
                if ((names = StringUtil.split(vals[20], ',', false)) == null)
                {
                    owner.refs[ref] = new Vector();
                }
                else
                {
                    Vector t = new Vector(names.length);
                    for (int i = 0; i < names.length; i++)
                    {
                        t.addElement(names[i]);
                    }
                    owner.refs[ref] = t;
                }
                owner.forwarded[ref] = "T".equals(vals[21]);
            }
        }
        return true;
    }

    /**
     * Writes one row of owner's column arrays in the section order ints, flags, headers, parts,
     * shorts, each section preceded by its count; readRecord must read exactly this order. Returns
     * false without writing if the row cannot be selected or the folder is not loaded.
     */
    private static boolean writeRecord(DataOutputStream stream, int row, Folder owner) throws IOException
    {
        try
        {
            owner.select(row);
        }
        catch (IndexOutOfBoundsException e)
        {
            return false;
        }
        if (!owner.loaded)
        {
            return false;
        }
        int rows = 0;
        int cols = 0;

        rows = owner.ints.length;
        stream.writeInt(rows);
        for (int i = 0; i < rows; i++)
        {
            stream.writeInt(owner.ints[i][row]);
        }
        rows = owner.flags.length;
        stream.writeInt(rows);
        for (int i = 0; i < rows; i++)
        {
            stream.writeBoolean(owner.flags[i][row]);
        }
        rows = owner.headers.length;
        stream.writeInt(rows);
        for (int i = 0; i < rows; i++)
        {
            stream.writeUTF(owner.headers[i][row]);
        }
        rows = owner.parts.length;
        stream.writeInt(rows);
        for (int i = 0; i < rows; i++)
        {
            Vector[] grid;
            // A missing parts vector is written as an empty string; a present one is joined with
            // newlines into one string.
            if ((grid = owner.parts[i])[row] == null)
            {
                stream.writeUTF("");
            }
            else
            {
                String[] vals = new String[cols = grid[row].size()];
                for (int j = 0; j < cols; j++)
                {
                    vals[j] = (String) grid[row].elementAt(j);
                }
                stream.writeUTF(StringUtil.join(vals, '\n', true));
            }
        }
        rows = owner.shorts.length;
        stream.writeInt(rows);
        for (int i = 0; i < rows; i++)
        {
            stream.writeShort(owner.shorts[i][row]);
        }
        return true;
    }

    /**
     * Writes the header record and, when all is false, one binary row record per listed id.
     * Returns without writing when ids is null, the folder is not loaded, the store is null or
     * baseName is empty.
     */
    public final void save(RmsStore persister, String[] ids, boolean all, String baseName, Folder owner)
    {
        int ref = -1;
        if (ids == null)
        {
            return;
        }
        if (!owner.loaded)
        {
            return;
        }
        if (!(persister == null || StringUtil.isEmpty(baseName)))
        {
            // drop the stored records of the given entries first
            if (all)
            {
                // With all set, each listed entry found in the folder has its row record deleted
                // and owner.forget called for it before the header is written.
                for (int i = 0; i < ids.length; i++)
                {
                    if ((ref = owner.indexOf(ids[i])) > -1)
                    {
                        persister.delete(Mailbox.recordKey(owner.uids[ref], baseName));
                        owner.forget(ids[i]);
                    }
                }
            }
            // write header information
            String[] props;
            (props = new String[10])[0] = Integer.toString(owner.count);
            props[1] = Integer.toString(owner.capacity);
            props[2] = Integer.toString(priority);
            props[3] = Integer.toString(sortKey);
            props[4] = Integer.toString(firstIndex);
            props[5] = Integer.toString(lastIndex);
            boolean[] flags = new boolean[Mailbox.flagCount];
            flags[0] = seen;
            flags[1] = answered;
            flags[2] = flagged;
            flags[3] = draft;
            props[6] = Mailbox.flagsToString(flags);
            props[7] = sender;
            props[8] = displayName;
            props[9] = subject;
            // The header key is cleared, then the ten header strings and the uid array are both
            // written under baseName; loadMailbox expects to read them back as one array of ten
            // plus capacity strings.
            Mailbox.removeIfPresent(persister, baseName);
            persister.writeStrings(baseName, props);
            // write the uids of the entries after the header
            props = new String[owner.capacity];
            // Non-empty uids of the first count rows are packed to the front: with count 3, uids
            // a, empty, b and capacity 5, the array is a, b, null, null, null.
            int count = 0;
            for (int i = 0; i < owner.count && count < owner.capacity; i++)
            {
                if (!StringUtil.isEmpty(owner.uids[i]))
                {
                    props[count] = owner.uids[i];
                    count++;
                }
            }
            persister.writeStrings(baseName, props);

            // Row records are written only when all is false.
            if (all)
            {
                return;
            }
            boolean failed = true;
            if (!(failed = ids.length <= 0))
            {
                for (int i = 0; i < ids.length; i++)
                {
                    if (StringUtil.isEmpty(ids[i]))
                    {
                        continue;
                    }
                    if ((ref = owner.indexOf(ids[i])) > -1)
                    {
                        ByteArrayOutputStream out;
                        DataOutputStream stream = new DataOutputStream(out = new ByteArrayOutputStream(2048));
                        try
                        {
                            // The loop covers just the row at ref.
                            for (int j = ref; j < (ref + 1); j++)
                            {
                                if (StringUtil.isEmpty(owner.uids[j]))
                                {
                                    continue;
                                }
                                try
                                {
                                    if (!Mailbox.writeRecord(stream, j, owner))
                                    {
                                        break;
                                    }
                                }
                                catch (Exception e)
                                {
                                    // A row that fails to serialize is skipped like a failed
                                    // write; the ids after it are still written.
                                    throw new IOException(e.toString());
                                }
                            }
                            stream.flush();
                            byte[] data = out.toByteArray();
                            stream.close();
                            // The row record is keyed by the uid that the folder holds at ref.
                            failed = !persister.writeBytes(Mailbox.recordKey(String.valueOf(owner.uids[ref]), baseName), data);
                            if (failed)
                            {
                                throw new IOException("OZM_Mailbox::persist, failed persisting");
                            }
                        }
                        catch (IOException e)
                        {
                            // go on with the next entry
                            continue;
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads one row written by writeRecord back into owner's column arrays and returns false when
     * any section count does not fit. Five-flag data has a shorts section after the parts;
     * six-flag data has none.
     */
    private static boolean readRecord(DataInputStream stream, int row, Folder owner) throws IOException
    {
        try
        {
            owner.select(row);
        }
        catch (IndexOutOfBoundsException e)
        {
            return false;
        }
        int rows = 0;
        int version;
        if ((rows = stream.readInt()) != owner.ints.length)
        {
            return false;
        }
        for (int i = 0; i < owner.ints.length; i++)
        {
            owner.ints[i][row] = stream.readInt();
        }
        // The flag count decides the layout: 5 is the current one, 6 the older one handled below,
        // and any other count fails the row.
        rows = stream.readInt();
        if (rows != 5)
        {
            if (rows == 6)
            {
                // older layout: the first boolean becomes the status short
                boolean selectedFlag = AccountManager.hasSelectedFlag();
                version = 6;
                rows = 6;
                for (int i = 0; i < rows; i++)
                {
                    if (i == 0)
                    {
                        // In the six-flag layout a true first flag gives status 1, and a false one
                        // gives 2 if AccountManager reports a selected flag, else 0; the other
                        // five booleans shift down one place.
                        if (stream.readBoolean())
                        {
                            owner.shorts[0][row] = 1;
                        }
                        else if (selectedFlag)
                        {
                            owner.shorts[0][row] = 2;
                        }
                        else
                        {
                            owner.shorts[0][row] = 0;
                        }
                    }
                    else
                    {
                        owner.flags[i - 1][row] = stream.readBoolean();
                    }
                }
                // flags[5], if the folder has it, is reset to false because the older layout has
                // no value for it.
                if ((rows - 1) < owner.flags.length)
                {
                    owner.flags[rows - 1][row] = false;
                }
            }
            else
            {
                return false;
            }
        }
        else
        {
            version = 5;
            rows = 5;
            if (rows != 5)
            {
                return false;
            }
            for (int i = 0; i < rows; i++)
            {
                owner.flags[i][row] = stream.readBoolean();
            }
        }
        rows = stream.readInt();
        int extra = 0;
        boolean old = false;
        if (rows == 10)
        {
            old = true;
        }
        if (!old && (rows != 13 && rows != 9))
        {
            return false;
        }
        // Ten, nine or thirteen header rows are read as stored.
        extra = rows;
        for (int i = 0; i < extra; i++)
        {
            owner.headers[i][row] = stream.readUTF();
        }
        rows = stream.readInt();
        // Exactly eight parts are required; each is split on newlines into a fresh vector, which
        // stays empty when split returns null.
        if (rows != 8)
        {
            return false;
        }
        for (int i = 0; i < rows; i++)
        {
            Vector part = new Vector();
            String pt;
            String[] vals;
            if ((vals = StringUtil.split(pt = stream.readUTF(), '\n', false)) == null)
            {
                vals = new String[0];
            }
            for (int j = 0; j < vals.length; j++)
            {
                part.addElement(vals[j]);
            }
            owner.parts[i][row] = part;
        }
        // Only the five-flag layout is followed by the shorts section; in the six-flag layout
        // shorts[0] was already set from the first flag.
        if (version == 5)
        {
            rows = stream.readInt();
            if (rows != owner.shorts.length)
            {
                return false;
            }
            for (int i = 0; i < owner.shorts.length; i++)
            {
                owner.shorts[i][row] = stream.readShort();
            }
        }
        return true;
    }

    /**
     * Deletes every body listed in the body uid list, then that list itself and the header record
     * under baseName.
     */
    public final void remove(RmsStore persister, String baseName)
    {
        loadBodyUids(persister, baseName);
        if (bodyUids != null)
        {
            String id;
            for (int i = 0; i < bodyUids.size(); i++)
            {
                if (!StringUtil.isEmpty(id = (String) bodyUids.elementAt(i)))
                {
                    removeIfPresent(persister, Mailbox.bodyKey(id, baseName));
                }
            }
        }
        removeIfPresent(persister, Mailbox.uidListKey(baseName));
        removeIfPresent(persister, baseName);
    }

    /**
     * Checks that the key exists before deleting it.
     */
    private static void removeIfPresent(RmsStore persister, String name)
    {
        if (persister.exists(name))
        {
            persister.delete(name);
        }
    }

    /**
     * Returns null for a null store, an empty key or a missing record, so callers need only one
     * null check.
     */
    private static String[] readStrings(RmsStore persister, String key)
    {
        String[] data;
        if (persister == null || StringUtil.isEmpty(key))
        {
            return null;
        }
        else if ((data = persister.readArray(key)) == null)
        {
            return null;
        }
        else
        {
            return data;
        }
    }

    /**
     * Encodes each flag as T or F, so seen true with the other three false gives "TFFF"; an empty
     * array gives null.
     */
    private static String flagsToString(boolean[] flags)
    {
        StringBuffer buffer = new StringBuffer();
        if (flags.length == 0)
        {
            return null;
        }
        for (int i = 0; i < flags.length; i++)
        {
            buffer.append((flags[i]) ? "T" : "F");
        }
        return buffer.toString();
    }

    /**
     * Reverses flagsToString: each T reads as true and any other character as false; null or empty
     * input gives null.
     */
    private final static boolean[] parseFlags(String raw)
    {
        if (StringUtil.isEmpty(raw))
        {
            return null;
        }
        if (raw.length() < 1)
        {
            return null;
        }
        boolean[] flags = new boolean[raw.length()];
        for (int i = 0; i < flags.length; i++)
        {
            flags[i] = raw.charAt(i) == ('T');
        }
        return flags;
    }

    /**
     * Replaces whatever bodyUids held with the list read from the store.
     */
    private void loadBodyUids(RmsStore persister, String baseName)
    {
        String[] uids = Mailbox.readStrings(persister, Mailbox.uidListKey(baseName));
        bodyUids = AccountManager.toVector(uids);
    }

    /**
     * Removes uids from bodyUids or appends them, skipping ones already present, then rewrites the
     * whole list record; an empty vector leaves both unchanged.
     */
    private void updateBodyUids(RmsStore persister, Vector addDelete, boolean remove, String baseName)
    {
        if (addDelete.size() < 1)
        {
            return;
        }
        if (bodyUids == null)
        {
            loadBodyUids(persister, baseName);
        }
        if (bodyUids == null)
        {
            // With no stored list a fresh empty one is started.
            bodyUids = new Vector(1);
        }
        if (remove)
        {
            for (int i = 0; i < addDelete.size(); i++)
            {
                bodyUids.removeElement(addDelete.elementAt(i));
            }
        }
        else
        {
            int ref = -1;
            for (int i = 0; i < addDelete.size(); i++)
            {
                if ((ref = bodyUids.indexOf(addDelete.elementAt(i))) <= -1)
                {
                    bodyUids.addElement(addDelete.elementAt(i));
                }
            }
        }
        Mailbox.removeIfPresent(persister, Mailbox.uidListKey(baseName));
        persister.writeStrings(Mailbox.uidListKey(baseName), AccountManager.toStringArray(bodyUids));
    }

    /**
     * Loads the header fields into this mailbox and owner, then the row records, then the stored
     * bodies. Returns false if the header is missing or short, a row read throws
     * IllegalArgumentException, or the stream ends early.
     */
    private boolean loadMailbox(RmsStore persister, String baseName, boolean bodies, Folder owner) throws IOException
    {
        int rows = 0;
        String[] props;
        int count = -1;
        if ((props = Mailbox.readStrings(persister, baseName)) == null)
        {
            rows = 0;
        }
        else if (props.length < 10)
        {
            rows = 0;
        }
        else
        {
            // process the header
            owner.count = Integer.parseInt(props[0]);
            owner.capacity = Integer.parseInt(props[1]);
            priority = (short) Integer.parseInt(props[2]);
            sortKey = (short) Integer.parseInt(props[3]);
            firstIndex = Integer.parseInt(props[4]);
            lastIndex = Integer.parseInt(props[5]);
            boolean[] flags = null;
            // A missing or wrong-length flag string resets all four flags to false instead of
            // failing the load.
            if ((flags = Mailbox.parseFlags(props[6])) == null)
            {
                flags = new boolean[flagCount];
            }
            if (flags.length != flagCount)
            {
                flags = new boolean[flagCount];
            }
            seen = flags[0];
            answered = flags[1];
            flagged = flags[2];
            draft = flags[3];
            sender = props[7];
            displayName = props[8];
            subject = props[9];

            // The record must hold ten header strings plus one uid per capacity slot, so capacity
            // 20 needs at least 30 strings.
            if (props.length < (rows = 10 + owner.capacity))
            {
                rows = 0;
            }
            else
            {
                for (count = 0; count < owner.capacity; count++)
                {
                    owner.uids[count] = props[10 + count];
                    // Each slot's uid is entered into uidIndex with its row number.
                    owner.uidIndex.put(props[10 + count], new Integer(count));
                }
                rows = 1;
            }
        }
        if (rows == 0)
        {
            return false;
        }
        // retrieve records
        byte[][] data = null;
        // With bodies set, one record per uid slot is read; otherwise a single record under the
        // ALL id holds all rows in sequence.
        if (bodies)
        {
            data = new byte[owner.capacity][];
        }
        else
        {
            data = new byte[1][];
        }
        try
        {
            for (int i = 0; i < (!bodies ? 1 : owner.capacity); i++)
            {
                data[i] = persister.readBytes(Mailbox.recordKey((!bodies ? "ALL" : String.valueOf(owner.uids[i])), baseName));
                if (data.length == 0)
                {
                    throw new IOException("OZM_Mailbox::retrieve, failed retrieving");
                }
            }
        }
        catch (IOException e)
        {
            // go on with the records read so far
        }
        DataInputStream stream = null;
        ByteArrayInputStream input = null;
        // process the records
        if (!bodies)
        {
            input = new ByteArrayInputStream(data[0]);
            stream = new DataInputStream(input);
        }
        try
        {
            for (int i = 0; i < owner.capacity; i++)
            {
                if (bodies)
                {
                    input = new ByteArrayInputStream(data[i]);
                    stream = new DataInputStream(input);
                }
                try
                {
                    // Reading stops at the first row that readRecord rejects; rows already read
                    // stay in owner and the load still counts as successful.
                    if (!Mailbox.readRecord(stream, i, owner))
                    {
                        break;
                    }
                }
                catch (IllegalArgumentException iae)
                {
                    return false;
                }
                if (bodies)
                {
                    stream.close();
                }
            }
            if (!bodies)
            {
                stream.close();
            }
        }
        catch (EOFException e)
        {
            return false;
        }
        // After the rows, every uid with a stored body is rebuilt through loadEntry, which adds
        // the body fields on top of the restored row.
        loadBodyUids(persister, baseName);
        String _uid;
        for (int i = 0; i < bodyUids.size(); i++)
        {
            if (!StringUtil.isEmpty(_uid = (String) bodyUids.elementAt(i)))
            {
                loadEntry(persister, _uid, baseName, owner);
            }
        }
        // loaded is set only after every step has run, so a completed load is what lets save write
        // this folder.
        owner.loaded = true;
        return true;
    }

    /**
     * Loads through loadMailbox in per-uid record mode and returns its result.
     */
    public final boolean restore(RmsStore persister, int number, boolean bodies, String baseName, Folder owner) throws IOException
    {
        return loadMailbox(persister, baseName, true, owner);
    }

    /**
     * Gets the entriesByName attribute of the <code>Mailbox</code> object
     *
     * @param owner The Mailbox for which to return the table of entries.
     * @return a Hashtable containing the entries in this mailbox
     */
    static Hashtable entriesOf(Mailbox owner)
    {
        return owner.entriesByName;
    }

    public final synchronized void setSubject(String newSubject)
    {
        subject = newSubject;
    }

    public final synchronized String getSubject()
    {
        return subject;
    }

    /**
     * creates a new message folder
     *
     * @param size The capacity of the folder
     */
    protected final Folder createFolder(int size, Mailbox owner)
    {
        return new Folder(this, size, owner);
    }

    /**
     * Gets the currently selected Folder for this Mailbox
     *
     * @return the currently selected Folder
     */
    public final Folder getCurrent()
    {
        return current;
    }

    /**
     * Gets the message record stored under the given name
     *
     * @param name The name of the entry to return
     */
    public final synchronized MessageRecord getEntry(String name)
    {
        if (entriesByName != null)
        {
            return (MessageRecord) entriesByName.get(name);
        }
        return null;
    }

    /**
     * unlinks a folder from the linked list
     *
     * @param folder The Folder to unlink
     */
    private static void unlink(Folder folder, Folder replacement)
    {
        if (folder.prev != null)
        {
            // Both sides of each link are cleared, so the neighbours stop pointing at the folder.
            folder.prev.next = null;
            folder.prev = null;
        }
        if (folder.next != null)
        {
            folder.next.prev = null;
            folder.next = null;
        }
        // If the folder is its owner's current one, that folder is cleared and, when a replacement
        // is given, the owner switches to it; with null the owner keeps the cleared folder as
        // current.
        if (folder.owner.current == folder)
        {
            folder.owner.current.clear();
            if (replacement != null)
            {
                folder.owner.current = replacement;
            }
        }
        folder.clear();
        // The folder leaves the shared list last, so callers walking that list must step their
        // index back.
        openMailboxes.removeElement(folder);
    }

    /**
     * Inserts an entry which represents a folder into the linked list of
     *  entries for a mailbox
     *
     * @param folder The Folder associated with the mailbox
     * @param first If true then the folder will be inserted as the first in the list, otherwise the folder will be inserted last.
     */
    public final void insertEntry(Folder folder, boolean first)
    {
        // Nothing happens for a mailbox that is not linked or not active, including the
        // constructor's own call.
        if (!linked)
        {
            return;
        }
        if (!active)
        {
            return;
        }
        Folder tempFolder, deadFolder;
        synchronized (this)
        {
            int oldCapacity = openMailboxes.indexOf(folder);
            for (int i = 0, size = openMailboxes.size(); i < size; i++)
            {
                // Obsolete folders anywhere in the shared list are unlinked first, with the
                // incoming folder as their owner's replacement current; i and size step back
                // because unlink removes the element at i.
                if ((deadFolder = tempFolder = (Folder) openMailboxes.elementAt(i)).obsolete)
                {
                    Mailbox.unlink(tempFolder, folder);
                    i--;
                    size--;
                }
            }
            int contains = openMailboxes.indexOf(folder);
            // A new folder arriving while five or more are open evicts the last one, the longest
            // since insertion, so the list holds at most five after the insert; a folder already
            // listed is moved to the front instead.
            if (openMailboxes.size() >= 5 && contains <= -1)
            {
                Mailbox.unlink((Folder) openMailboxes.elementAt(openMailboxes.size() - 1), null);
            }
            else if (contains > -1)
            {
                openMailboxes.removeElementAt(contains);
            }
            openMailboxes.insertElementAt(folder, 0);
        }
        // With first set the folder is linked before current, otherwise after it, and it then
        // becomes current.
        if (current != null && folder != current)
        {
            if (first)
            {
                current.prev = folder;
                folder.next = current;
            }
            else
            {
                current.next = folder;
                folder.prev = current;
            }
        }
        current = folder;
    }

}
