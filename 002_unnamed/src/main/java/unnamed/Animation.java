package unnamed;

import java.util.Vector;

/**
 * An animation package (.uspac) with its images. tables[2] holds its SpriteSlots. The package
 * format is not known, so an animation made by create, whatever its file, has no frames and
 * lasts the same time.
 */
public final class Animation {
    public Object[] tables = new Object[3];
    /** How long the animation plays, in ms. */
    public int length = 1500;

    /** Loads the images named in the comma-separated list into the slots of tables[2]. */
    public static Animation create(String pac, String images, Object unused) {
        Animation animation = new Animation();
        Vector slots = new Vector();
        // An empty list gives an empty table, and a trailing comma adds no entry.
        for (int start = 0, end; start < images.length(); start = end + 1) {
            end = images.indexOf(',', start);
            if (end == -1) {
                end = images.length();
            }
            try {
                slots.addElement(new SpriteSlot(images.substring(start, end)));
            } catch (Exception e) {
                // a missing image leaves its slot out
            }
        }
        // The table holds only the images that loaded, so a failed image shifts the indexes of
        // those after it.
        SpriteSlot[] table = new SpriteSlot[slots.size()];
        slots.copyInto(table);
        animation.tables[2] = table;
        return animation;
    }
}
