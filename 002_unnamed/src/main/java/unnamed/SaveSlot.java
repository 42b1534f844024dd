package unnamed;

/**
 * One player's scorecard: marks holds two mark characters per frame at 3f+1 and 3f+2 (the tenth
 * frame three, at 28-30), scores the running total after each frame (-1 while it has none).
 */
public final class SaveSlot {
    public String marks;
    public int[] scores;

    /** The last running total, 0 before any frame is scored. */
    public final int total() {
        int total = 0;
        for (int f = 0; f < scores.length && scores[f] != -1; ++f) {
            total = scores[f];
        }
        return total;
    }
}
