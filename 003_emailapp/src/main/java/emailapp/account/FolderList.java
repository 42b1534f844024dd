/*
 * Keeps an ordered list with a current selection, in one of two modes fixed at construction. In
 * unkeyed mode it holds Mailbox objects, also indexed by display name, with placement rules that
 * keep the inbox-like mailbox first. In keyed mode it holds String[][] groups whose positions
 * match a parallel list of keys. A static translation table is filled by addEntry and read by
 * setGroup when a row lacks a value. moveSelection walks the selection around the list and
 * activates the newly selected mailbox's current folder.
 */
package emailapp.account;

import emailapp.config.AccountSettings;
import emailapp.lang.Localizer;
import emailapp.util.StringUtil;

import java.util.Hashtable;
import java.util.Vector;

public final class FolderList {
    /**
     * In unkeyed mode this holds Mailbox objects. In keyed mode it holds String[][] groups, and
     * index i matches keys index i.
     */
    private Vector items;
    /**
     * Maps display name to Mailbox. Only unkeyed mode writes it; getItem and replaceItem read it.
     */
    private Hashtable itemsByKey;
    /**
     * addItem compares element 0 against the lowercased display name, so that element only matches
     * if it is itself lowercase.
     */
    private static String[] specialNames = AccountSettings.folderNames;
    /**
     * Holds a Mailbox in unkeyed mode and a String[][] group in keyed mode. It stays null until
     * the first add.
     */
    private Object selected;
    /**
     * Allocated only in keyed mode, and null otherwise.
     */
    private Vector keys;
    /**
     * 0 means an unkeyed mailbox list and 1 means keyed groups. It is set once, in the
     * constructor.
     */
    private int mode;
    /**
     * Shared by all instances and created lazily by addEntry. It maps a key to its text or to the
     * placeholder string 131.
     */
    private static Hashtable translations;
    /**
     * Becomes true once the inbox-like mailbox is added, which switches addItem to its second set
     * of placement rules.
     */
    private boolean hasInbox=false;
    /**
     * Set to false by the constructor; nothing else in this class reads or writes it.
     */
    public boolean changed;
    /** while set, picking a mailbox toggles whether it may be opened; nothing sets it yet */
    public boolean selectionMode;
    
    /**
     * Column positions inside each row of a keyed group; every normalized row has COLUMN_COUNT
     * entries.
     */
    public static final int 
            COL_KEY=0, COL_VALUE=1, COLUMN_COUNT=2;
    public FolderList(boolean keyed) {
        this.items = new Vector(1);
        this.itemsByKey = new Hashtable(1);
        this.selected = null;
        this.changed = false;
        if(keyed) {
            this.keys = new Vector(1);
            mode = 1;
        } else {
            this.mode = 0;
        }
    }
    /**
     * Not available in keyed mode, and a mailbox with sort key 4 is refused. The inbox-like
     * mailbox, matched by the first special name or "0", goes to index 0 and is selected. An
     * inactive mailbox goes to index 1 (0 in an empty list) and is marked loading. After the inbox
     * exists, an active duplicate name is rejected.
     */
    public final synchronized Mailbox addItem(Mailbox mailbox) { 
        if(this.mode == 1) return null;
        if(mailbox.sortKey == 4) return null;
        if(!hasInbox) {
            if(!(mailbox.displayName.toLowerCase().equals(specialNames[0])
                    || mailbox.displayName.equals(new String("0"))) ) {
                if(!mailbox.active) {
                    mailbox.loading = true;
                    // Inactive mailboxes go right after the first entry, newest first. For
                    // example, list [A] plus inactive B gives [A,B], and then C gives [A,C,B]. On
                    // an empty list the index is 0.
                    this.items.insertElementAt(mailbox, Math.min(1, this.items.size()));
                } else {
                    // An active mailbox added before the inbox is appended without a duplicate
                    // check.
                    this.items.addElement(mailbox);
                }
            } else {
                // the special mailbox goes to position 0
                mailbox.dirty = true;
                this.items.insertElementAt(mailbox, 0);
                // The inbox takes the selection even if another mailbox was already selected.
                selected = items.elementAt(0);
            hasInbox = true;
            }
        } else {
            if(!mailbox.active) {
                if(this.items.size() > 0) {
                    mailbox.loading = true;
                    // The inbox stays at index 0 because only the inbox branch and an empty list
                    // insert there, so index 1 is directly after it.
                    this.items.insertElementAt(mailbox, 1);
                }
            } else {
                Mailbox curMailbox = (Mailbox)(this.itemsByKey.get(mailbox.displayName));
                if(curMailbox == null) {
                    this.items.addElement(mailbox);
                } else {
                    return null;
                }
            } 
        }
        // A later mailbox with the same name replaces the map entry, while the list keeps both.
        this.itemsByKey.put(mailbox.displayName, mailbox);
        if (this.selected == null) {
            this.selected = this.items.lastElement();
        }
        // Returns the last list element, which is the added mailbox only when it was appended. For
        // example, adding inactive Y to [Inbox, X] gives [Inbox, Y, X] and returns X.
        return (Mailbox)this.items.lastElement(); 
    }
    /**
     * Swaps the mailbox registered under the same display name at its existing index. It returns
     * null in keyed mode, for an unknown name, or when the mapped mailbox is not in the list.
     */
    public final synchronized Mailbox replaceItem(Mailbox mailbox){
        if(this.mode == 1) return null;
        Mailbox curMailbox = (Mailbox)(this.itemsByKey.get(mailbox.displayName));
        if(curMailbox == null) return null;
        int index = items.indexOf(curMailbox);
        if(index <= -1) return null;
        // This is an identity check, so the selection follows the replacement only if it pointed
        // at the old object.
        boolean selFlag = (selected == items.elementAt(index));
        this.items.setElementAt(mailbox, index);
        if(selFlag) this.selected = this.items.elementAt(index);

        this.itemsByKey.remove(mailbox.displayName);
        this.itemsByKey.put(mailbox.displayName, mailbox);
        if(selected == null) selected = items.lastElement();
        return mailbox;
    }
    /**
     * Keyed mode only. rows must be a String[][], or the cast throws ClassCastException. Rows are
     * normalized, then stored in the key's existing slot or appended.
     */
    public final synchronized void setGroup(String key, Object rows) {
        if(this.mode == 0) return;


        int groupIndex = this.keys.indexOf(key);
        String[][] ara = null;
        Vector dst = new Vector();
        ara = (String[][])rows;
        Vector vs = new Vector();
        for(int k = 0; k < ara.length; ++k) {
            String str = ara[k][COL_KEY];
            if(StringUtil.isEmpty(str)) continue;
            // The first row with a given key wins. For example, {{"a","x"},{"a","y"},{"","z"}}
            // becomes {{"a","x"}}.
            if(vs.contains(str)) continue;
            vs.addElement(str);
            String str2 = ara[k][COL_VALUE];
            if(StringUtil.isEmpty(str2)) {
                str2 = str;
                // str2 equals the non-empty key here, so only a missing table chooses the
                // placeholder. Otherwise the lookup result is used, and a key absent from the
                // table yields null.
                if(translations == null || StringUtil.isEmpty(str2)) {
                    str2 = Localizer.getString(131);
                } else {
                    str2 = (String)translations.get(str2);
                }
            }
            String[] row = new String[COLUMN_COUNT];
            row[COL_KEY] = str;
            row[COL_VALUE] = str2;
            dst.addElement(row);
        }
        // Copies the rows into an array of exact size.
        ara = new String[dst.size()][];
        for(int k = 0; k < ara.length; ++k) {
            ara[k] = (String[])dst.elementAt(k);
        }
        if(groupIndex == -1) {
            this.items.addElement(ara);
            // Appending the group and its key together keeps the two lists index-aligned.
            this.keys.addElement(key);
        } else {
            this.items.setElementAt(ara, groupIndex);
        }
        if(this.selected == null) {
            this.selected = this.items.lastElement();
        }
    }
    /**
     * An empty key is ignored. A null value, or one equal to the key, is stored as the
     * placeholder. An existing entry is overwritten only while it holds the placeholder. For
     * example, ("k",null), then ("k","Name"), then ("k","Other") leaves "Name".
     */
    public static void addEntry(String key, String value) {
        String placeholder = null;
        Object current = null;
        if(StringUtil.isEmpty(key)) return;
        if(translations == null) translations = new Hashtable(50);
        placeholder = Localizer.getString(131);
        if(value == null) value = key;
        if(value.equals(key)) value = placeholder;
        current = translations.get(key);
        if(current == null) {
            translations.put(key, value);
        } else {
            if(((String)current).equals(placeholder)) translations.put(key, value); // replace
        }
    }
    /**
     * Negative steps wrap by adding the size. For example, with 4 items, index 0 and delta -1,
     * delta becomes 3 and (0+3)%4 selects index 3. delta must not be below -size, or the index
     * stays negative.
     */
    public final synchronized void moveSelection(int delta) { 
        if(this.selected == null) return;
        int index = this.items.indexOf(this.selected);
        if (delta < 0) delta = this.items.size() + delta;
        this.selected = this.items.elementAt((index + delta) % this.items.size());
        Folder fe;
        if(this.selected instanceof Mailbox) {
            Mailbox mailbox = (Mailbox)this.selected;
            fe = mailbox.getCurrent();
            // Moving onto a mailbox also activates its current folder, when it has one.
            if(fe != null) Folder.activate(fe);
        }
    }
    /**
     * The list must be non-empty and in unkeyed mode, otherwise elementAt or the cast throws.
     */
    public final synchronized Mailbox getFirst() { return (Mailbox)this.items.elementAt(0); }
    /**
     * In keyed mode the selection is a String[][], and this cast throws; getSelectedObject returns
     * it uncast.
     */
    public final synchronized Mailbox getSelected() { return (Mailbox)this.selected; }
    public final synchronized Object getSelectedObject() { return this.selected; }
    /**
     * Unkeyed mode matches each mailbox's sender, and keyed mode matches keys. With no match it
     * returns the selected index, not -1. str and every compared value must be non-null.
     */
    public final synchronized int indexOfKey(String str) { 
        if(this.mode == 0) {
            for(int i = 0; i < this.items.size(); ++i) {
                if(str.compareTo(((Mailbox)this.items.elementAt(i)).sender) == 0) return i;
            } 
        } else {
            for(int i = 0; i < this.items.size(); ++i) {
                if(str.compareTo((String)this.keys.elementAt(i)) == 0) return i;
            } 
        }
        return getSelectedIndex(); 
    }
    public final synchronized int getSelectedIndex() { 
        if(this.items == null) return -1; 
        // Returns -1 while nothing is selected.
        return this.items.indexOf(this.selected); 
    }
    public final synchronized Mailbox getItem(String key) {        
        return (Mailbox)this.itemsByKey.get(key);
    }
    public final synchronized void selectGroup(String key) {
        int index = keys.indexOf(key);
        // The bounds check ignores a key that is missing or has no matching group.
        if(index >= 0 && index < items.size()) selected = items.elementAt(index);
    }
    public final synchronized void select(Mailbox mailbox) {
        // Membership uses equals, so a mailbox not in the list leaves the selection unchanged.
        if(items.contains(mailbox)) selected = mailbox;
    }
    public final synchronized void toggleSelection(Mailbox mailbox) {
        // Flips the flag whether or not selectionMode is set.
        mailbox.selectable = !mailbox.selectable;
    }
    /** How many mailboxes have unread messages. */
    public final synchronized int getNewCount() {
        int n = 0;
        for(int i = 0; i < items.size(); ++i) {
            // Groups in keyed mode are not Mailbox objects, so the count there is 0.
            if(items.elementAt(i) instanceof Mailbox && ((Mailbox)items.elementAt(i)).hasUnread) n++;
        }
        return n;
    }
    /**
     * Returns each mailbox's sender in unkeyed mode and the group keys in keyed mode, in list
     * order.
     */
    public final synchronized String[] getKeys() {
        String[] ara = new String[this.items.size()];
        int i = 0;
        if(this.mode == 0) {
            for(i =  ara.length; --i >= 0; ) {
                ara[i] = ((Mailbox)this.items.elementAt(i)).sender;
            }
        } else {
            for(i = ara.length; --i >= 0; ) {
                ara[i] = (String)this.keys.elementAt(i);
            }
        }
        return ara;
    }

    /**
     * Replaces each of the five special folder names with its matching label and leaves other keys
     * unchanged. Every key must be non-null.
     */
    public final synchronized String[] getLocalizedKeys() {
        String str2 = null, str = null;
        int i = 0;
        String[] ara = getKeys();
        for(i = ara.length; --i >= 0; ) {
            str = ara[i];
            if(str.equals(Localizer.getString(Localizer.SPECIAL_FOLDER_1))) {
                str2 = Localizer.getString(Localizer.SPECIAL_FOLDER_LABEL_1);
            } else if(str.equals(Localizer.getString(Localizer.SPECIAL_FOLDER_2))) {
                str2 = Localizer.getString(Localizer.SPECIAL_FOLDER_LABEL_2);
            } else if(str.equals(Localizer.getString(Localizer.SPECIAL_FOLDER_3))) {
                str2 = Localizer.getString(Localizer.SPECIAL_FOLDER_LABEL_3);
            } else if(str.equals(Localizer.getString(Localizer.SPECIAL_FOLDER_4))) {
                str2 = Localizer.getString(Localizer.SPECIAL_FOLDER_LABEL_4);
            } else if(str.equals(Localizer.getString(Localizer.SPECIAL_FOLDER_5))) {
                str2 = Localizer.getString(Localizer.SPECIAL_FOLDER_LABEL_5);
            } else {
                str2 = str;
            }
            ara[i] = str2;
        }
        return ara;

    }
}
