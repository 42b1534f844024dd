package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Fonts, header and scroll state of the menu and text screens. The scroll state keeps up to four
 * entries of 8 shorts in table, the current one at count << 3: [0] first line shown, [1] rows
 * that fit, [2] rows that do not fit, [3] row height, [4] total rows.
 */
public abstract class Session extends GameOverScreen {
    /**
     * Block count starts at count << 3, so count 1 uses table[8] to table[15].
     */
    public short[] table = new short[40];
    public int count;
    /** Extra lines drawn under a -9 list. */
    public char[][] lines;
    public boolean showFooter;
    /**
     * The right soft-key label (titleText is the left one). It hides GameOverScreen's footerText
     * (text 345), so that MenuScreen draws the label.
     */
    public char[] footerText;
    /** Section 1 of the string table, loaded on first use. */
    public char[][] strings;

    private static final char[] UP_HINT = {'^'};
    private static final char[] DOWN_HINT = {'v'};

    public abstract TextMeasure getFont();

    public abstract TextMeasure getSmallFont();

    /** The header image. */
    public abstract Image getIcon();

    public final void resetScroll() {
        // This selects the first block; the contents of every block are kept.
        count = 0;
    }

    public final int highlight() {
        return table[count << 3];
    }

    public final int visibleRows() {
        return table[(count << 3) + 1];
    }

    /** The first line is shown. */
    public final boolean hasTop() {
        return table[count << 3] <= 0;
    }

    /** The last line is shown. */
    public final boolean hasBottom() {
        // With [2] the rows that do not fit, 12 rows of which 5 fit give 7, and the last line
        // shows once the first line shown reaches 7.
        return table[count << 3] >= table[(count << 3) + 2];
    }

    /** Moves the first line shown by step lines, as far as the first or the last line. */
    public final void scroll(int step) {
        if (step < 0 ? !hasTop() : !hasBottom()) {
            // The step is not clamped, so a step above 1 can pass 0 or [2], and hasTop and
            // hasBottom still hold past either end.
            table[count << 3] += step;
        }
    }

    public final char[] getLeftHints() {
        return UP_HINT;
    }

    public final char[] getRightHints() {
        return DOWN_HINT;
    }

    public final boolean hasItems() {
        return lines != null;
    }

    /** Draws the soft-key labels at the two ends of the footer band; null draws nothing. */
    public final void drawTitles(Graphics g, char[] left, char[] right) {
        TextMeasure font = getFont();
        // White, 0xFFFFFF.
        g.setColor(16777215);
        if (left != null) {
            // Anchor 36 is LEFT | BOTTOM and 40 is RIGHT | BOTTOM, so the labels' bottoms sit at y
            // 318, the left one starting at x 3 and the right one ending at x 237.
            font.drawChars(g, left, 0, left.length, 3, 318, 36);
        }
        if (right != null) {
            font.drawChars(g, right, 0, right.length, 237, 318, 40);
        }
    }
}
