package emailapp.ui;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A text of one piece, as wide as the text: a word of a text, or a label in front of a value. */
public class LabelItem extends FormItem {

    /** Pixels after the text. */
    protected int padding;

    LabelItem(MenuScreen screen, String text, Font font, int color, boolean focusable, boolean breakAfter) {
        super(TEXT, screen);
        this.text = text;
        this.font = font;
        this.color = color;
        this.focusable = focusable;
        this.lineBreak = breakAfter;
    }

    public int getLayoutWidth() {
        return FormItem.getLabelWidth(this, null);
    }

    public int getPreferredHeight() {
        // One spare pixel above and one below the font; paint draws the text at y 1 so it sits in
        // the middle of this height.
        return this.font.getHeight() + 2;
    }

    protected void paint(Graphics g, boolean focused, boolean pressed) {
        // The focus background goes first so the text is drawn over it.
        paintFocus(g, getLayoutWidth(), getPreferredHeight(), focused, pressed);
        g.setFont(this.font);
        g.setColor(textColor());
        g.drawString(this.text, 0, 1, Graphics.TOP | Graphics.LEFT);
    }
}
