package emailapp.ui;

import javax.microedition.lcdui.Font;

/** A label with room after it, such as the message view's "From:" in front of the addresses. */
public final class NormalItem extends LabelItem {

    NormalItem(MenuScreen screen, String text, Font font, int color, boolean focusable, boolean breakAfter) {
        super(screen, text, font, color, focusable, breakAfter);
        // Four pixels after the text, where a plain LabelItem keeps padding at 0.
        this.padding = 4;
    }

    public void setPadding(int padding) {
        this.padding = padding;
    }
}
