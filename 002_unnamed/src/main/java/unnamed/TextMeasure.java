package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Measures and draws text in one font. Anchor bit 256 is the game's own flag, not a Graphics
 * anchor, so it is masked off before drawing.
 */
public final class TextMeasure {
    private final Font font;

    public TextMeasure(Font font) {
        this.font = font;
    }

    public final int getHeight() {
        return font.getHeight();
    }

    public final int charsWidth(char[] text, int offset, int length) {
        return font.charsWidth(text, offset, length);
    }

    public final void drawChars(Graphics g, char[] text, int offset, int length, int x, int y, int anchor) {
        // The font stays set on g after the call.
        g.setFont(font);
        // Graphics rejects an anchor with bit 256 set by throwing IllegalArgumentException.
        g.drawChars(text, offset, length, x, y, anchor & ~256);
    }

    /** A prompt (such as hint 135) is drawn like any other text. */
    public final void drawPromptChars(Graphics g, char[] text, int offset, int length, int x, int y, int anchor) {
        drawChars(g, text, offset, length, x, y, anchor);
    }
}
