package unnamed;

/**
 * One player's scorecard: marks holds two mark characters per frame at 4f+2 and 4f+3 (the tenth
 * frame three, at 37-39), as MenuScreen.drawSlots reads them; scores holds the running total
 * after each frame (-1 while it has none). A strike is 'X', a spare '/', no pin '-'.
 */
public final class SaveSlot {
    public String marks;
    public int[] scores = new int[10];
    /** The frame being bowled, from 0; 10 once the tenth frame is over. */
    public int frame;
    /** Pins knocked down by each roll, at most 21 rolls in a game. */
    private final int[] rolls = new int[21];
    private int rollCount;

    public SaveSlot() {
        update();
    }

    /** The last running total, 0 before any frame is scored. */
    public final int total() {
        int total = 0;
        // Frames are scored from 0 without gaps, so the first -1 ends the totals.
        for (int f = 0; f < scores.length && scores[f] != -1; ++f) {
            total = scores[f];
        }
        return total;
    }

    /** Adds a roll; the frame is over when frame moves on. */
    public final void addRoll(int pins) {
        // A 22nd roll throws ArrayIndexOutOfBoundsException.
        rolls[rollCount++] = pins;
        update();
    }

    /** Fills marks, scores and frame from the rolls: a strike or spare counts the next rolls. */
    private void update() {
        // Forty blanks give four columns per frame, with the tenth frame at 37 to 39.
        char[] m = "                                        ".toCharArray();
        int r = 0;
        int total = 0;
        // 10 means every frame has its own rolls, and the first frame short of them lowers it and
        // ends the loop.
        frame = 10;
        for (int f = 0; f < 10; ++f) {
            scores[f] = -1;
        }
        for (int f = 0; f < 10 && frame == 10; ++f) {
            int a = roll(r);
            int b = roll(r + 1);
            int c = roll(r + 2);
            // rolls this frame takes (the tenth frame all its own), rolls its score needs
            int own = a == 10 && f < 9 ? 1 : 2;
            int needed = a == 10 || a + b == 10 ? 3 : 2;
            if (f == 9) {
                own = needed;
                m[37] = mark(a, -1);
                // After a tenth-frame strike, the second roll is on a fresh rack.
                m[38] = a == 10 ? mark(b, -1) : mark(b, a);
                m[39] = a == 10 && b != 10 ? mark(c, b) : mark(c, -1);
            } else if (a == 10) {
                m[4 * f + 3] = 'X';
            } else {
                m[4 * f + 2] = mark(a, -1);
                m[4 * f + 3] = mark(b, a);
            }
            if (r + own > rollCount) {
                frame = f;
            }
            // Requiring the previous frame's score keeps every total cumulative.
            if (r + needed <= rollCount && (f == 0 || scores[f - 1] != -1)) {
                total += a + b + (needed == 3 ? c : 0);
                scores[f] = total;
            }
            r += own;
        }
        marks = new String(m);
    }

    private int roll(int r) {
        // -1 stands for a roll not yet bowled; mark shows it blank, and sums use it only after
        // rollCount has been checked.
        return r < rollCount ? rolls[r] : -1;
    }

    /**
     * The mark of a roll, blank if not bowled; before is the roll before it on the same rack, -1
     * on a new rack.
     */
    private static char mark(int pins, int before) {
        if (pins < 0) {
            return ' ';
        }
        // The spare test comes first, so 0 then 10 on one rack shows '/', not 'X'.
        return before >= 0 && before + pins == 10 ? '/' : pins == 10 ? 'X' : pins == 0 ? '-' : (char) ('0' + pins);
    }
}
