package unnamed;

import java.util.Vector;

/**
 * What the screens read about the game in progress: the two players' layers and scorecards, and
 * the entries of the results overview.
 */
public final class GameFlags {
    /** Character variant of the profile text: 5 reads text 130, any other 128. */
    public static int variant;
    /** Number of scorecards; more than one shows the switch arrows. */
    public static int slotCount;
    /**
     * Not described by its name alone; the shown code neither reads nor sets it.
     */
    public static boolean hintSeen;
    /** The banner's title is text 345 instead of text 4. */
    public static boolean useSessionTitle;
    /** Results overview: a title and a value (char[]) and two stats (Integer) per entry. */
    public static Vector entryTitles = new Vector();
    /**
     * entryTitles and entryValues hold one element per entry, so with currentEntry counted from 1,
     * entry n is at index n - 1.
     */
    public static Vector entryValues = new Vector();
    public static Vector entryStats = new Vector();
    /** The entry shown, counted from 1. */
    public static int currentEntry;

    /** The players' character panels and scorecards, by slot. */
    public SceneLayer[] layers;
    public SaveSlot[] slots;
}
