package unnamed;

/**
 * Holds grouped string data in the slots of {@link RecordBase}.
 * <p>
 * The slots used are:
 * <ul>
 *   <li>slot 0: {@code int[]} — state values (base, offset, slot ids, count, mode, length)</li>
 *   <li>slot 1: {@code char[][][]} — per-group string arrays</li>
 *   <li>slot 2: {@code int[]} — per-group values</li>
 *   <li>slot 4: Object — storage slot A</li>
 *   <li>slot 5: Object — storage slot B</li>
 *   <li>slot 6: {@code char[][]} — name strings</li>
 * </ul>
 * </p>
 */
public final class RecordBuffer extends RecordBase
{
    /**
     * Creates a buffer with eight slots and allocates the state
     * array in slot 0.
     */
    public RecordBuffer()
    {
        super(8);
        // Index 1 is the base, 2 the group offset, 3 and 4 the slot A and B identifiers, 5 the
        // count, 6 the mode, and 7 the string count before the offset.
        slots[0] = new int[10];
    }

    /**
     * Sets a group at the given index: stores the group sub-array
     * and its value.
     *
     * @param groupIdx  the target group index
     * @param group     the string array of this group
     * @param length    the value stored for this group
     */
    public final void setGroup(int groupIdx, final char[][] group, int length)
    {
        ((char[][][]) slots[1])[groupIdx] = group;
        ((int[]) slots[2])[groupIdx] = length;
    }

    /**
     * Allocates the groups of slot 1 and their values in slot 2.
     *
     * @param count the number of groups
     */
    public final void setGroupCount(int count)
    {
        slots[1] = new char[count][][];
        slots[2] = new int[count];
    }

    /**
     * Stores the name strings in slot 6.
     *
     * @param names the name string array
     */
    public final void setNames(char[][] names)
    {
        slots[6] = names;
    }

    /**
     * Returns the name array stored in slot 6.
     *
     * @return the name string array
     */
    public final char[][] getNames()
    {
        return (char[][]) slots[6];
    }

    /**
     * Stores an object in slot A along with a
     * numeric identifier in the state array.
     *
     * @param item        the object to store
     * @param identifier  the identifier to associate
     */
    public final void setSlotA(Object item, int identifier)
    {
        ((int[]) slots[0])[3] = identifier;
        slots[4] = item;
    }

    /**
     * Stores an object in slot B along with a
     * numeric identifier in the state array.
     *
     * @param item        the object to store
     * @param identifier  the identifier to associate
     */
    public final void setSlotB(Object item, int identifier)
    {
        ((int[]) slots[0])[4] = identifier;
        slots[5] = item;
    }

    /**
     * Finds the identifier for the given object by comparing
     * references against stored slots A and B.
     *
     * @param item the object to locate
     * @return the numeric identifier associated with the object,
     *         or -1 if not found in either slot
     */
    public final int indexOfSlot(Object item)
    {
        int[] arr = (int[]) slots[0];
        Object slotA = slots[4];
        Object slotB = slots[5];
        int index = -1;
        
        if (slotA == item) {
            // Comparison is by reference. If both slots hold the same object, slot A's identifier
            // wins.
            index = arr[3];
        } else if (slotB == item) {
            index = arr[4];
        }
        
        return index;
    }

    /**
     * Stores a count value in the state array at index 5.
     *
     * @param count the count value to store
     */
    public final void setCount(int count)
    {
        ((int[]) slots[0])[5] = count;
    }

    /**
     * Stores a mode value in the state array at index 6.
     *
     * @param mode the mode value to store
     */
    public final void setMode(int mode)
    {
        ((int[]) slots[0])[6] = mode;
    }

    /**
     * Sets the base value stored at index 1.
     *
     * @param base the base value
     */
    public final void setBase(int base)
    {
        ((int[]) slots[0])[1] = base;
    }

    /**
     * Returns the base value stored in the state array.
     *
     * @return the base value
     */
    public final int getBase()
    {
        return ((int[]) slots[0])[1];
    }

    /**
     * Returns the current group offset.
     *
     * @return the current offset
     */
    public final int getOffset()
    {
        return ((int[]) slots[0])[2];
    }

    /**
     * Updates the current group offset. Unless the base is -3, also
     * stores the number of strings in the groups before it at index 7.
     *
     * @param offset the new offset
     */
    public final void setOffset(int offset)
    {
        int[] arr = (int[]) slots[0];
        arr[2] = offset;
        // Base -3 skips the update, so index 7 keeps its previous value.
        if (arr[1] != -3) {
            arr[7] = this.lengthBefore(arr[2]);
        }
    }

    /**
     * Returns the slot 2 value of the group at the current offset.
     *
     * @return the value of the current group
     */
    public final int getCurrent()
    {
        int[] arr = (int[]) slots[2];
        return arr[this.getOffset()];
    }

    /**
     * Returns the per-group string array stored in slot 1.
     *
     * @return the groups, each an array of strings
     */
    public final char[][][] getGroups()
    {
        return (char[][][]) slots[1];
    }

    /**
     * Returns the slot 2 value of a specific group.
     *
     * @param groupIdx the group index
     * @return the value for the specified group
     */
    public final int getGroupOffset(int groupIdx)
    {
        int[] arr = (int[]) slots[2];
        return arr[groupIdx];
    }

    /**
     * Calculates the total number of strings across all groups.
     *
     * @return the total number of strings across all groups
     */
    public final int totalLength()
    {
        // This equals lengthBefore with the group count. Groups of lengths 2, 0 and 3 give 5.
        return this.lengthBefore(this.getGroups().length);
    }

    /**
     * Calculates the total number of strings in all groups
     * preceding the specified index.
     *
     * @param groupIdx the group index to sum up to (exclusive)
     * @return the total string count of preceding groups
     */
    int lengthBefore(final int groupIdx)
    {
        char[][][] groups = this.getGroups();
        int total = 0;
        for (int i = 0; i < groupIdx; i++) {
            // groupIdx must not exceed the group count, and every group before it must be
            // non-null.
            total += groups[i].length;
        }
        return total;
    }

    /**
     * Resets the current offset and the value at index 7 to zero.
     */
    final void reset()
    {
        ((int[]) slots[0])[2] = 0;
        ((int[]) slots[0])[7] = 0;
    }
}
