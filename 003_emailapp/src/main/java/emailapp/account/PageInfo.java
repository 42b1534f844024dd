package emailapp.account;

import java.util.Vector;

/**
 * The body of one message as it arrives in chunks: where each chunk starts, and which chunks the
 * message view shows. Folder.appendContent fills it.
 */
public final class PageInfo {
    /** offsets[k] is where chunk k starts; the last entry is where the next chunk starts */
    public int[] offsets;
    /** the first chunk shown and how many are shown */
    public int first;
    /**
     * The count is 1 or 2; two chunks are shown only when paged in some direction.
     */
    public int count;
    /** the chunks known to exist: one more than those held until the last has come */
    public int total;
    /** the texts of the chunks shown */
    public Vector limit = new Vector();
    /** the body's whole size, as the server gives it */
    public int size;
    /** 1 when the next chunk was asked for, -1 the previous one, 0 the first */
    public int direction;
}
