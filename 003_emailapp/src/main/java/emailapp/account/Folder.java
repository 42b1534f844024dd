package emailapp.account;

import emailapp.util.StringUtil;

import java.util.Hashtable;
import java.util.Vector;

/**
 * One page of a mailbox: the messages in slots 0 to count - 1, each value in a column indexed by
 * slot. The columns that Mailbox.writeRecord stores are the rows of ints, flags, headers, parts and
 * shorts; the rest live in memory only. Every column has one element past the page, never written,
 * that blanks a slot when copied over it.
 */
public final class Folder {

    public Mailbox owner;
    public int capacity;
    public int count;
    public String[] uids;
    public Hashtable uidIndex = new Hashtable();

    // stored columns
    public int[][] ints;
    public boolean[][] flags;
    public String[][] headers;
    public Vector[][] parts;
    public short[][] shorts;
    public int[] toCounts, ccCount, bccCounts, sizes, modes;
    public boolean[] toTruncated, ccTruncated, answered, flagged, iconFlags;
    public String[] sourceIds, titles, fromAddrs, fromNames, replyAddrs, replyNames, dates,
            previewText, contentType, charset, encoding, converted, bodyIdent;
    public Vector[] toNames, to, ccNames, cc, bcc, bccNames, toRecipients, ccRecipients;
    /** 0 unseen, 1 seen, 2 unknown, 3 unknown and viewed */
    public short[] states;

    // columns kept in memory: flags, the body chunks, and what a saved draft answers or forwards
    public boolean[] deleted, starred, forwarded, markedFlags, toggleFlags;
    public Vector[] refs, attachments;
    public PageInfo[] bodies;
    /**
     * A saved draft's original (ComposeScreen's forwardData 0 to 7): its id, sender, mailbox name
     * and key, the address answered, extras, and the "1"/"0" of the two check boxes.
     */
    public String[] extra1, extra2, extra3, extra4, primaryTexts, extra6, extra7, extra8;
    public int[] accountIds;
    public short[] accountFields;
    private Object[][] tables;

    // list state
    public int selectedIndex;
    public boolean anyMarked;
    public boolean loaded;
    public boolean obsolete;
    public boolean ready;
    public boolean ended;
    public int loadCount;
    /** links to the pages of the same mailbox: the one paged from is next of an older page */
    public Folder prev;
    public Folder next;
    /** where the header request of this page starts: a message id and its key */
    public String selectedName = "";
    public String selectedKey = "";
    public boolean viewingPrev;
    private int type;
    private boolean pageSeen;
    private boolean pageEnded;

    /** The first argument is the owner too: every caller passes the same mailbox twice. */
    public Folder(Mailbox mailbox, int capacity, Mailbox owner) {
        this.owner = owner;
        this.capacity = capacity;
        // Slot capacity is the blank template. blank() copies it, so it must never hold a message.
        int n = capacity + 1;
        ints = new int[5][n];
        flags = new boolean[5][n];
        headers = new String[13][n];
        parts = new Vector[8][n];
        shorts = new short[1][n];
        for (int i = 0; i < headers.length; i++) {
            // Blanked slots get "" in the header columns, not null. The other columns get 0, false
            // or null.
            headers[i][capacity] = "";
        }
        toCounts = ints[0];
        ccCount = ints[1];
        bccCounts = ints[2];
        sizes = ints[3];
        modes = ints[4];
        toTruncated = flags[0];
        ccTruncated = flags[1];
        answered = flags[2];
        flagged = flags[3];
        iconFlags = flags[4];
        sourceIds = headers[0];
        titles = headers[1];
        fromAddrs = headers[2];
        fromNames = headers[3];
        replyAddrs = headers[4];
        replyNames = headers[5];
        dates = headers[6];
        previewText = headers[7];
        contentType = headers[8];
        charset = headers[9];
        encoding = headers[10];
        converted = headers[11];
        bodyIdent = headers[12];
        toNames = parts[0];
        to = parts[1];
        ccNames = parts[2];
        cc = parts[3];
        bcc = parts[4];
        bccNames = parts[5];
        toRecipients = parts[6];
        ccRecipients = parts[7];
        states = shorts[0];
        // The five stored rows come first, then the memory-only columns. forget and blank walk
        // every table, so a column missing from here would not move or be blanked.
        tables = new Object[][] {ints, flags, headers, parts, shorts, {
            uids = new String[n], deleted = new boolean[n], starred = new boolean[n], forwarded = new boolean[n],
            markedFlags = new boolean[n], toggleFlags = new boolean[n], refs = new Vector[n],
            attachments = new Vector[n], bodies = new PageInfo[n], extra1 = new String[n], extra2 = new String[n],
            extra3 = new String[n], extra4 = new String[n], primaryTexts = new String[n], extra6 = new String[n],
            extra7 = new String[n], extra8 = new String[n], accountIds = new int[n], accountFields = new short[n]}};
        // A blanked slot gets account id -1.
        accountIds[capacity] = -1;
    }

    /** Moves a page to the front of the open pages. */
    public static void activate(Folder folder) {
        folder.owner.insertEntry(folder, true);
    }

    // slots

    public final int size() {
        return count;
    }

    public final int indexOf(String id) {
        // An empty or null id is never found, so it gives -1.
        Object slot = StringUtil.isEmpty(id) ? null : uidIndex.get(id);
        return slot == null ? -1 : ((Integer) slot).intValue();
    }

    public final void checkIndex(int index) {
        if (index < 0 || index >= count) {
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }
    }

    /** Selects a slot; past the last message it throws, which ends Mailbox's row loops. */
    public final void select(int index) {
        // Only the upper bound is checked; a negative index is accepted.
        if (index >= count) {
            throw new IndexOutOfBoundsException(Integer.toString(index));
        }
        selectedIndex = index;
    }

    public final void setPage(int index) {
        selectedIndex = index;
    }

    /** Blanks a slot for a new message; false when the page is full. The caller counts it. */
    public final boolean reserveSlot(int slot, String uid) {
        // A slot at capacity or beyond is refused, which keeps the template slot untouched.
        if (slot < 0 || slot >= capacity) {
            return false;
        }
        blank(slot);
        uids[slot] = uid;
        // A uid already indexed now points to this slot.
        uidIndex.put(uid, new Integer(slot));
        return true;
    }

    /** Removes a message from the page; the messages after it move up. */
    public final void forget(String id) {
        int slot = indexOf(id);
        if (slot < 0) {
            return;
        }
        for (int t = 0; t < tables.length; t++) {
            for (int c = 0; c < tables[t].length; c++) {
                // Each column moves count - slot - 1 entries up by one, over the removed slot.
                System.arraycopy(tables[t][c], slot + 1, tables[t][c], slot, count - slot - 1);
            }
        }
        // This blanks the old last slot, which now duplicates the one before it.
        blank(--count);
        // Every later slot has moved, so the index is rebuilt rather than patched.
        uidIndex.clear();
        for (int i = 0; i < count; i++) {
            uidIndex.put(uids[i], new Integer(i));
        }
    }

    public final void clear() {
        // All slots up to capacity are blanked, not just the first count.
        for (int i = 0; i < capacity; i++) {
            blank(i);
        }
        count = 0;
        uidIndex.clear();
        selectedIndex = 0;
        anyMarked = false;
    }

    private void blank(int slot) {
        for (int t = 0; t < tables.length; t++) {
            for (int c = 0; c < tables[t].length; c++) {
                System.arraycopy(tables[t][c], capacity, tables[t][c], slot, 1);
            }
        }
    }

    // lookups; a missing message gives null, 0 or false

    public final Object valueAt(Object[] column, int index) {
        // Slots between count and capacity read as missing, even if they hold values.
        return index < 0 || index >= count ? null : column[index];
    }

    public final int valueAt(int[] column, int index) {
        return index < 0 || index >= count ? 0 : column[index];
    }

    public final boolean valueAt(boolean[] column, int index) {
        return index < 0 || index >= count ? false : column[index];
    }

    public final String getId(int index) {
        return (String) valueAt(uids, index);
    }

    public final String getUid(int index) {
        return (String) valueAt(sourceIds, index);
    }

    public final String getKey(String id) {
        return (String) valueAt(sourceIds, indexOf(id));
    }

    public final String getSubject(String id) {
        return (String) valueAt(titles, indexOf(id));
    }

    public final String getDate(String id) {
        return (String) valueAt(dates, indexOf(id));
    }

    public final String getSender(String id) {
        return (String) valueAt(fromAddrs, indexOf(id));
    }

    public final String getSenderName(String id) {
        return (String) valueAt(fromNames, indexOf(id));
    }

    public final String getReplyTo(String id) {
        return (String) valueAt(replyAddrs, indexOf(id));
    }

    public final Vector getTo(String id) {
        return (Vector) valueAt(to, indexOf(id));
    }

    public final Vector getCc(String id) {
        return (Vector) valueAt(cc, indexOf(id));
    }

    public final Vector getBcc(String id) {
        return (Vector) valueAt(bcc, indexOf(id));
    }

    public final Vector getAttachments(String id) {
        return (Vector) valueAt(attachments, indexOf(id));
    }

    public final PageInfo getPage(String id) {
        return (PageInfo) valueAt(bodies, indexOf(id));
    }

    /** The body of a message, kept by its mailbox. */
    public final MessageRecord getRecord(String id) {
        // The record comes from the mailbox's entries, not from this page.
        return (MessageRecord) Mailbox.entriesOf(owner).get(id);
    }

    /**
     * Adds a chunk of a message's body (whole: the body so far, as a draft or a stored body gives
     * it). The chunk replaces the one that starts at its offset or follows the last; the page shows
     * it with its neighbour on the side it was paged from. A message not on the page gets a slot.
     */
    public final void appendContent(String id, int total, int size, String converted, boolean ended, int offset,
            String text, boolean whole, boolean stored) {
        int slot = indexOf(id);
        if (slot < 0) {
            // A full page drops the chunk.
            if (!reserveSlot(count, id)) {
                return;
            }
            slot = count++;
        }
        Hashtable records = Mailbox.entriesOf(owner);
        MessageRecord record = (MessageRecord) records.get(id);
        if (record == null) {
            records.put(id, record = new MessageRecord(owner));
            record.lines = new Vector();
        }
        PageInfo page = bodies[slot];
        // A whole body starts over: a new PageInfo with direction 0, and the old chunks are
        // dropped. A negative offset counts as 0.
        if (page == null || whole) {
            bodies[slot] = page = new PageInfo();
            page.offsets = new int[] {offset < 0 ? 0 : offset};
            record.lines.removeAllElements();
        }
        Vector chunks = record.lines;
        int k = 0;
        // A chunk is matched by its start offset. With no match, k ends at size() and the chunk is
        // appended.
        while (k < chunks.size() && page.offsets[k] != offset) {
            k++;
        }
        if (k < chunks.size()) {
            chunks.setElementAt(text, k);
        } else {
            chunks.addElement(text);
        }
        int n = chunks.size();
        // Offsets are rebuilt from the lengths, e.g. offset 0 with chunks of 100 and 80 gives {0,
        // 100, 180}. A replaced chunk of a different length shifts all the offsets after it.
        int[] offsets = new int[n + 1];
        offsets[0] = page.offsets[0];
        StringBuffer body = new StringBuffer();
        for (int i = 0; i < n; i++) {
            body.append((String) chunks.elementAt(i));
            offsets[i + 1] = offsets[i] + ((String) chunks.elementAt(i)).length();
        }
        page.offsets = offsets;
        // When the body is ended or this chunk reaches total, k + 1 chunks exist. Otherwise a
        // newly last chunk implies one more to come.
        if (ended || offsets[k + 1] >= total) {
            page.total = k + 1;
        } else if (k == n - 1 && page.total < n + 1) {
            page.total = n + 1;
        }
        // Paged forward (1), the previous chunk is shown too: k = 3 shows chunks 2 and 3. Paged
        // back (-1), chunk k and the one after it are shown, when that one exists.
        page.first = page.direction == 1 && k > 0 ? k - 1 : k;
        page.count = page.direction != 0 && page.first + 1 < n ? 2 : 1;
        page.limit.removeAllElements();
        for (int i = page.first; i < page.first + page.count; i++) {
            page.limit.addElement(chunks.elementAt(i));
        }
        page.size = total;
        record.number = total;
        record.count = size;
        record.title = converted;
        // sender receives the joined text of all the chunks.
        record.sender = body.toString();
        if (stored) {
            // stored only ever sets deleted; nothing here clears it.
            record.deleted = true;
        }
    }

    // marks

    public final int countMarked() {
        int marked = 0;
        for (int i = 0; i < count; i++) {
            if (markedFlags[i]) {
                marked++;
            }
        }
        return marked;
    }

    public final void refreshState() {
        anyMarked = countMarked() > 0;
    }

    /** Marks or unmarks every message (all), or those from the selected one on, or up to it. */
    public final void markRange(boolean mark, boolean all, boolean upToSelected) {
        // all marks 0 to count - 1. upToSelected marks 0 to selectedIndex. Otherwise it marks from
        // selectedIndex to the end.
        int end = all || !upToSelected ? count : selectedIndex + 1;
        for (int i = all || upToSelected ? 0 : selectedIndex; i < end; i++) {
            markedFlags[i] = mark;
        }
        refreshState();
    }

    public final void setToggle(boolean[] column, int index, boolean value) {
        checkIndex(index);
        column[index] = value;
    }

    /** The ids of the marked messages, null when none is marked. */
    public final String[] getSelectedIds() {
        return marked(uids);
    }

    public final String[] getSelectedUids() {
        return marked(sourceIds);
    }

    private String[] marked(String[] column) {
        int n = countMarked();
        if (n == 0) {
            return null;
        }
        String[] values = new String[n];
        for (int i = 0, j = 0; i < count; i++) {
            if (markedFlags[i]) {
                // The ids come in slot order.
                values[j++] = column[i];
            }
        }
        return values;
    }

    // paging and loading

    /** 201: a page of older messages, 202: of newer ones, 0: the first page. */
    public final int getType() {
        return type;
    }

    /**
     * Makes the older (or newer) page the mailbox's current one: the page already linked on that
     * side, else a new empty page that is loaded when the mailbox is opened.
     */
    public final void seek(boolean older) {
        Folder page = older ? prev : next;
        if (page == null) {
            // A new page shares the owner and capacity. It stays empty until its mailbox loads it.
            page = new Folder(owner, capacity, owner);
            page.type = older ? 201 : 202;
        }
        owner.insertEntry(page, older);
    }

    /** Whether newer and older messages lie beyond this page. */
    public final boolean[] getMarkers() {
        // Entry 0 (newer) is true for a newer page until it ends, always for an older page, and
        // never for the first page. Entry 1 (older) is true for a newer page always, otherwise
        // until the page ends.
        return new boolean[] {type == 202 ? !ended : type == 201, type == 202 || !ended};
    }

    public final boolean isLoaded() {
        return loaded;
    }

    /** A Page item of an answer: the end of the list, kept until the answer is read. */
    public final void setPageState(boolean ended, boolean ready) {
        pageSeen = true;
        pageEnded = ended;
        this.ready = ready;
    }

    public final void update(boolean loaded, boolean obsolete, boolean ready) {
        this.loaded = loaded;
        this.obsolete = obsolete;
        this.ready = ready;
        // The Page item's end takes effect only with a completed load. pageSeen is then reset so
        // the item applies once.
        if (loaded && pageSeen) {
            ended = pageEnded;
            pageSeen = false;
        }
    }

    /** The page is asked for again. */
    public final void reload() {
        loaded = false;
    }
}
