package unnamed;

/** The pin triangle: the index of the first pin of each row (rows of 1, 2, 3 and 4 pins). */
public final class LevelTable {
    /**
     * Row r holds r + 1 pins and starts at r(r+1)/2, for example row 3 at 6, for 10 pins in all.
     */
    public static byte[] rowStarts = {0, 1, 3, 6};
}
