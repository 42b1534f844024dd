package unnamed;

/** Loads one section of the game's string table. */
public interface ResourceLoader {
    /**
     * Screen.getTable asks for section 0, and Session keeps section 1.
     */
    char[][] loadStrings(int section);
}
