package emailapp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import emailapp.core.AppController;
import emailapp.util.StringUtil;

/**
 * The items the screens are made of: images and spacers, list rows (icons and texts; the message
 * list's unread and highlighted rows), edit fields, choices, the folder selector, the header and
 * the status footer, and the cells of the character picker. Text is made of LabelItems, one a
 * word, so that MenuScreen's rows wrap it.
 */
public class FormItem extends Item {

    static final byte TEXT = 0;
    static final byte IMAGE = 1;
    static final byte SPACER = 2;
    static final byte ROW = 3;
    static final byte FIELD = 4;
    static final byte CHOICE = 5;
    static final byte SELECTOR = 6;
    static final byte HEADER = 7;
    static final byte FOOTER = 8;
    static final byte CELL = 9;
    static final byte SEPARATOR = 10;

    /** Field flag of a value that cannot be edited (the fixed To of a reply). */
    public static final int READ_ONLY = 0x2000000;
    /** Text marker of a link (layoutText, StringUtil.createTextItems). */
    public static final char LINK = '\ue001';

    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    /**
     * Decides which of the fields below an item uses.
     */
    final byte type;
    /** The text, the label of a field or choice, the char of a cell. */
    String text;
    Font font = MenuScreen.defaultFont;
    /** Text color, -1 for the default. */
    int color = -1;
    /** -1 spans the screen; spacers and cells have a fixed size. */
    private int width = -1;
    private int height;
    private int image;
    private boolean floating;
    /** Row: texts and icons in the order of format (2 an icon, anything else a text); lines under the text. */
    private String[] texts;
    private int[] icons;
    private int[] format;
    private String[] lines;
    private boolean twoLine;
    private boolean highlighted;
    /** Field: the value, the caret, READ_ONLY, the longest value, rows shown, where the box starts. */
    private StringBuffer buffer;
    private int caret;
    private int constraints;
    private int maxSize;
    private int rows;
    private int indent;
    /** Choice: the options ticked, and the focused option. Selector: the chosen value (index). */
    private boolean[] selected;
    private boolean multiple;
    private int index;
    private boolean active;
    /** Frame of the busy indicator of a header or footer. */
    private int frame;

    FormItem(byte type, MenuScreen screen) {
        this.type = type;
        this.screen = screen;
    }

    /** Called by the first MenuScreen. The items' images are made on first use: nothing to load. */
    public static void initialize() {
    }

    // ── Text ──

    /** The text as word items (layoutText), not added to the screen. The last two arguments are not used. */
    public static Item[] createItems(MenuScreen screen, String text, boolean focusable, boolean breakAfter, int color,
            boolean title, int n, boolean b) {
        Vector items = new Vector();
        // Always glued, so the first word gets no leading space.
        layoutText(screen, items, title ? MenuScreen.fontTitle : MenuScreen.defaultFont, text, focusable, color,
                breakAfter, false, false, n, b, screen.getWidth2(), '\0', true);
        Item[] result = new Item[items.size()];
        items.copyInto(result);
        return result;
    }

    /** The text's word items, added to the screen; returns the last of them. */
    public static Item createText(MenuScreen screen, String text, boolean focusable, boolean breakAfter, int color,
            boolean title, int n, boolean b) {
        Item[] items = createItems(screen, text, focusable, breakAfter, color, title, n, b);
        screen.addItems(items, true);
        // An empty text gives no items; this index is then -1 and throws, so the text needs at
        // least one char.
        return items[items.length - 1];
    }

    /**
     * Appends the text to items as word items no wider than width. A word keeps the space in
     * front of it; unless glue is set, the text starts with a space. A line break ends the row of
     * the last item in items. The words of a focusable text take the focus together (a group); the
     * LINK marker colors them as a link. The four arguments between breakAfter and width are not used.
     */
    public static void layoutText(MenuScreen screen, Vector items, Font font, String text, boolean focusable, int color,
            boolean breakAfter, boolean b1, boolean b2, int n, boolean b3, int width, char marker, boolean glue) {
        if (!glue) {
            // The added space becomes part of the first word.
            text = " " + text;
        }
        LabelItem last = null;
        int start = 0;
        while (start < text.length()) {
            if (text.charAt(start) == '\n') {
                // A line break ends the row of the last item so far, even when that item came from
                // an earlier text.
                Item end = items.isEmpty() ? null : (Item) items.lastElement();
                // For "a\n\nb", the first break ends "a". The second finds "a" already ended and
                // adds an empty item for the blank line.
                if (end == null || end.lineBreak) {
                    // an empty line
                    items.addElement(end = new LabelItem(screen, "", font, color, false, true));
                }
                end.lineBreak = true;
                start++;
                continue;
            }
            int end = start + 1;
            // A word runs to the next space or break and begins at start, so the space in front of
            // it is part of it: " big day" gives " big" and " day".
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n') {
                end++;
            }
            // A word too wide is cut down to what fits, but to no less than one char. The rest
            // becomes the next item, so a long word is split without a mark.
            while (end - start > 1 && font.substringWidth(text, start, end - start) > width) {
                end--;
            }
            LabelItem item = new LabelItem(screen, text.substring(start, end), font,
                    marker == LINK ? MenuScreen.colorLink : color, focusable, false);
            // Only the words of one call are grouped, and the first word's groupPrev is left
            // unset.
            if (focusable && last != null) {
                last.groupNext = item;
                item.groupPrev = last;
            }
            items.addElement(last = item);
            start = end;
        }
        // A text made only of breaks, or of nothing, adds no word, and breakAfter then does
        // nothing.
        if (breakAfter && last != null) {
            last.lineBreak = true;
        }
    }

    /** A text of one piece in the label font, not added to the screen. */
    public static LabelItem createLabel(MenuScreen screen, String text, boolean focusable, boolean breakAfter) {
        return new LabelItem(screen, text, MenuScreen.labelFont, -1, focusable, breakAfter);
    }

    /** A label in the color, with room after it (NormalItem.setPadding). The last argument is not used. */
    public static NormalItem createLabel(MenuScreen screen, String text, boolean focusable, boolean breakAfter, int color,
            boolean title, boolean b) {
        return new NormalItem(screen, text, title ? MenuScreen.fontTitle : MenuScreen.labelFont, color, focusable,
                breakAfter);
    }

    /** A text of one piece in the font and color, not added to the screen. */
    public static FormItem create(MenuScreen screen, String text, boolean focusable, boolean breakAfter, int color,
            Font font) {
        return new LabelItem(screen, text, font, color, focusable, breakAfter);
    }

    /** The width of the label with the room after it, its text measured in font (null: its own). */
    public static int getLabelWidth(LabelItem label, Font font) {
        return (font != null ? font : label.font).stringWidth(label.text) + label.padding;
    }

    // ── Images and spacers ──

    /** An image (StringUtil.getImage) with the text, if any, after it. */
    public static FormItem createImage(MenuScreen screen, int imageId, String text, boolean scrollable) {
        FormItem item = new FormItem(IMAGE, screen);
        item.image = imageId;
        item.text = text;
        item.scrollable = scrollable;
        item.focusable = false;
        return item;
    }

    /**
     * An image and text at x, y (negative: from the right or bottom edge); a floating one is
     * painted over every screen (MenuScreen.addOverlay).
     */
    public static FormItem create(MenuScreen screen, int imageId, String text, int x, int y, boolean floating) {
        FormItem item = createImage(screen, imageId, text, false);
        item.x = x;
        item.y = y;
        item.floating = floating;
        return item;
    }

    /** Empty room across the screen. */
    public static FormItem createSpacer(MenuScreen screen, int height, boolean scrollable) {
        return createSpacer(screen, height, -1, scrollable);
    }

    public static FormItem createSpacer(MenuScreen screen, int height, int width, boolean scrollable) {
        FormItem item = new FormItem(SPACER, screen);
        item.height = height;
        item.width = width;
        item.scrollable = scrollable;
        item.focusable = false;
        return item;
    }

    /** A line across the screen between parts of the message view. The text is not used. */
    public static FormItem createSeparator(MenuScreen screen, String text) {
        FormItem item = new FormItem(SEPARATOR, screen);
        item.height = 5;
        item.focusable = false;
        return item;
    }

    /** A cell of the character picker (MenuScreen.showDialog); selecting it types its char. The fourth argument is not used. */
    public static FormItem createCharCell(MenuScreen dialog, Character c, boolean focusable, boolean b, int width,
            int height, boolean scrollable) {
        FormItem cell = new FormItem(CELL, dialog);
        cell.width = width;
        cell.height = height;
        cell.scrollable = scrollable;
        cell.focusable = focusable;
        // c must not be null.
        cell.text = c.toString();
        return cell;
    }

    // ── Rows ──

    /**
     * A row of icons and texts in the order of format: 2 takes the next icon (-1: none), anything
     * else the next text, drawn in color. Arguments 5 to 7 are not used.
     */
    public static FormItem create(MenuScreen screen, String[] texts, int[] icons, int[] format, boolean b1, boolean b2,
            short n, int color) {
        FormItem item = new FormItem(ROW, screen);
        item.texts = texts;
        item.icons = icons;
        item.format = format;
        item.color = color;
        return item;
    }

    public static FormItem createListItem(MenuScreen screen, String[] texts, int[] icons, int[] format, boolean b1,
            boolean b2, short n) {
        return create(screen, texts, icons, format, b1, b2, n, -1);
    }

    /** A row with the one text. */
    public static FormItem create(MenuScreen screen, int color, String text) {
        // Format {0} is a single text entry.
        return create(screen, new String[] {text}, null, new int[] {0}, false, false, (short) 0, color);
    }

    /** An entry of the sub-menu of commands. */
    public static FormItem createMenuEntry(MenuScreen screen, String label) {
        return create(screen, -1, label);
    }

    /** A row in the title font that takes no focus. The style is not used. */
    public static FormItem createTitle(MenuScreen screen, String title, int style) {
        FormItem item = create(screen, -1, title);
        item.font = MenuScreen.fontTitle;
        item.focusable = false;
        return item;
    }

    /** The bar on top of a screen, with the title and a busy indicator (setBusy). */
    public static FormItem createHeader(MenuScreen screen, String title) {
        return createBar(HEADER, screen, title, MenuScreen.fontHeader);
    }

    /** The status footer at the bottom of a screen: the status text (update) and a busy indicator (setBusy). */
    public static FormItem create(MenuScreen screen, short code, String text) {
        return createBar(FOOTER, screen, text, MenuScreen.fontFooter);
    }

    private static FormItem createBar(byte type, MenuScreen screen, String text, Font font) {
        FormItem item = new FormItem(type, screen);
        item.text = text;
        item.font = font;
        item.scrollable = false;
        item.focusable = false;
        return item;
    }

    // ── Fields and choices ──

    /** A one-line edit field: the label, then the box with the value (at most maxSize chars). */
    public static FormItem createTextItem(MenuScreen screen, String label, String text, int constraints, int maxSize) {
        return createTextArea(screen, label, text, constraints, maxSize, 1);
    }

    public static FormItem createInputField(MenuScreen screen, String label, String text, int maxSize) {
        return createTextItem(screen, label, text, 0, maxSize);
    }

    /** An edit field of the given rows; the value wraps and the rows follow the caret. */
    public static FormItem createTextArea(MenuScreen screen, String label, String text, int constraints, int maxSize,
            int rows) {
        FormItem item = new FormItem(FIELD, screen);
        item.text = label;
        item.buffer = new StringBuffer(text);
        item.constraints = constraints;
        item.maxSize = maxSize;
        item.rows = rows;
        return item;
    }

    /**
     * Options under the label (or none): type 1 chooses one of them, type 2 ticks each on its
     * own. icons are the images of an option off and on.
     */
    public static FormItem createChoice(MenuScreen screen, String label, int type, String[] options, int[] icons) {
        FormItem item = new FormItem(CHOICE, screen);
        item.text = label;
        item.multiple = type == 2;
        item.texts = options;
        item.icons = icons;
        item.selected = new boolean[options.length];
        return item;
    }

    /** One of the values, changed with left and right (also as the screen's key handler); the images of next and previous. */
    public static FormItem createChoice(MenuScreen screen, String[] values, int nextIcon, int previousIcon) {
        FormItem item = new FormItem(SELECTOR, screen);
        item.texts = values;
        item.icons = new int[] {previousIcon, nextIcon};
        return item;
    }

    // ── Size and painting ──

    /** 1: the footer, stacked at the bottom of the screen. */
    public int getKind() {
        return this.type == FOOTER ? 1 : 0;
    }

    public boolean isFloating() {
        return this.floating;
    }

    public int getLayoutWidth() {
        if (this.type == IMAGE) {
            // The image, a 2 px gap, then the text: an image 16 wide and a text 40 wide make 58.
            return StringUtil.getImage(this.image).getWidth()
                    + (StringUtil.isEmpty(this.text) ? 0 : 2 + this.font.stringWidth(this.text));
        }
        // This is -1 for items that span the screen.
        return this.width;
    }

    public int getPreferredHeight() {
        int lineHeight = this.font.getHeight();
        switch (this.type) {
            case IMAGE:
                return Math.max(StringUtil.getImage(this.image).getHeight(), StringUtil.isEmpty(this.text) ? 0 : lineHeight);
            case SPACER:
            case CELL:
            case SEPARATOR:
                return this.height;
            case ROW:
                // With a 12 px font and no icons, the row is 14, plus 2 makes 16; two lines under
                // it add 24, for 40 in all.
                return rowHeight() + 2 + (this.twoLine && this.lines != null ? this.lines.length * lineHeight : 0);
            case FIELD:
                // Three rows of a 12 px font give 36 + 4 = 40, unless the label font is taller.
                return Math.max(MenuScreen.labelFont.getHeight(), this.rows * lineHeight) + 4;
            case CHOICE:
                return (this.text == null ? 0 : MenuScreen.labelFont.getHeight()) + this.texts.length * rowHeight();
            default:
                return rowHeight() + 2;
        }
    }

    /** Height of a line of text or icons. */
    int rowHeight() {
        int h = this.font.getHeight();
        for (int i = 0; this.icons != null && i < this.icons.length; i++) {
            // -1 marks a missing icon, which is skipped.
            if (this.icons[i] >= 0) {
                h = Math.max(h, StringUtil.getImage(this.icons[i]).getHeight());
            }
        }
        return h + 2;
    }

    int textColor() {
        return this.color < 0 ? MenuScreen.colorItemText : this.color;
    }

    /** The focused (or highlighted, active) item's background; whether it was painted. */
    boolean paintFocus(Graphics g, int w, int h, boolean focused, boolean pressed) {
        // highlighted and active paint the background whether focused or not; focus counts only
        // for a focusable item.
        if (focused && this.focusable || this.highlighted || this.active) {
            // pressed wins over focused, and focused over selection.
            g.setColor(pressed ? MenuScreen.colorPressed : focused ? MenuScreen.colorFocus : MenuScreen.colorSelection);
            g.fillRect(0, 0, w, h);
            return true;
        }
        return false;
    }

    protected void paint(Graphics g, boolean focused, boolean pressed) {
        int w = getWidth();
        int h = getPreferredHeight();
        int lineHeight = this.font.getHeight();
        boolean filled = paintFocus(g, w, h, focused, pressed);
        g.setFont(this.font);
        g.setColor(textColor());
        switch (this.type) {
            case IMAGE: {
                Image img = StringUtil.getImage(this.image);
                g.drawImage(img, 0, (h - img.getHeight()) / 2, TOP_LEFT);
                if (!StringUtil.isEmpty(this.text)) {
                    g.drawString(this.text, img.getWidth() + 2, (h - lineHeight) / 2, TOP_LEFT);
                }
                break;
            }
            case ROW: {
                int x = 2;
                int textX = -1;
                // icon and t each count format's entries of their own kind, so icons needs one
                // entry for every 2 in format.
                for (int i = 0, icon = 0, t = 0; i < this.format.length; i++) {
                    if (this.format[i] == 2) {
                        if (this.icons[icon] >= 0) {
                            Image img = StringUtil.getImage(this.icons[icon]);
                            g.drawImage(img, x, 2, TOP_LEFT);
                            x += img.getWidth() + 2;
                        }
                        icon++;
                    } else if (t < this.texts.length && this.texts[t] != null) {
                        g.drawString(this.texts[t], x, 2, TOP_LEFT);
                        // The lines under the row start below the first text drawn.
                        textX = textX < 0 ? x : textX;
                        // A text is followed by 4 px, an icon by 2.
                        x += this.font.stringWidth(this.texts[t++]) + 4;
                    }
                }
                if (this.twoLine && this.lines != null) {
                    // the light sub-text colour reads on the focus background, not on the list's
                    g.setColor(filled ? MenuScreen.colorSubtext : textColor());
                    for (int i = 0; i < this.lines.length; i++) {
                        if (this.lines[i] != null) {
                            // With no text drawn, textX is -1 and the lines start at 2.
                            g.drawString(this.lines[i], Math.max(textX, 2), rowHeight() + i * lineHeight, TOP_LEFT);
                        }
                    }
                }
                break;
            }
            case FIELD:
                paintField(g, w, h, focused);
                break;
            case CHOICE: {
                int y = 0;
                if (this.text != null) {
                    g.setFont(MenuScreen.labelFont);
                    g.setColor(MenuScreen.colorLabel);
                    g.drawString(this.text, 0, 0, TOP_LEFT);
                    y = MenuScreen.labelFont.getHeight();
                }
                int rowHeight = rowHeight();
                // With a 12 px font the box is 6 px square, and an option that is on fills 3 px
                // inside it.
                int box = lineHeight - 6;
                g.setFont(this.font);
                for (int i = 0; i < this.texts.length; i++, y += rowHeight) {
                    // a box that is filled when on, under the option's image
                    g.setColor(MenuScreen.colorBorder);
                    g.drawRect(2, y + 3, box, box);
                    if (this.selected[i]) {
                        g.fillRect(4, y + 5, box - 3, box - 3);
                    }
                    // icons[0] is the image of an option that is off, icons[1] of one that is on.
                    Image img = StringUtil.getImage(this.icons[this.selected[i] ? 1 : 0]);
                    g.drawImage(img, 2, y + 1, TOP_LEFT);
                    g.setColor(textColor());
                    // The text starts after the wider of the box and the image.
                    g.drawString(this.texts[i], Math.max(box, img.getWidth()) + 6, y + 1, TOP_LEFT);
                    if (focused && i == this.index) {
                        g.drawRect(0, y, w - 1, rowHeight - 1);
                    }
                }
                break;
            }
            case SELECTOR: {
                g.drawImage(StringUtil.getImage(this.icons[0]), 2, 2, TOP_LEFT);
                g.drawImage(StringUtil.getImage(this.icons[1]), w - 2, 2, Graphics.TOP | Graphics.RIGHT);
                // An index past the values shows only the arrows.
                if (this.index < this.texts.length) {
                    g.drawString(this.texts[this.index], w / 2, 2, Graphics.TOP | Graphics.HCENTER);
                }
                break;
            }
            case HEADER:
            case FOOTER:
                g.setColor(this.type == HEADER ? MenuScreen.colorHeader : MenuScreen.colorFooter);
                g.fillRect(0, 0, w, h);
                g.setColor(MenuScreen.colorFooterText);
                if (this.text != null) {
                    g.drawString(this.text, 2, 2, TOP_LEFT);
                }
                // busy: one of three squares filled, moving on with the timer
                for (int i = 0; hasTimer() && i < 3; i++) {
                    // With w = 100 the squares sit at 80, 86 and 92; frame % 3 picks the filled
                    // one.
                    int bx = w - 6 * (3 - i) - 2;
                    if (i == this.frame % 3) {
                        g.fillRect(bx, h / 2 - 2, 4, 4);
                    } else {
                        g.drawRect(bx, h / 2 - 2, 3, 3);
                    }
                }
                break;
            case SEPARATOR:
                g.setColor(MenuScreen.colorSeparator);
                g.drawLine(0, h / 2, w, h / 2);
                break;
            case CELL:
                g.drawString(this.text, w / 2, (h - lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);
                break;
            default:
                break;
        }
    }

    /** The label, then the box with the value and, when focused, the caret. */
    private void paintField(Graphics g, int w, int h, boolean focused) {
        // The label must not be null. The box starts at indent or 2 px past the label, whichever
        // is further; an empty label needs no gap.
        int x = Math.max(this.indent, this.text.length() == 0 ? 0 : MenuScreen.labelFont.stringWidth(this.text) + 2);
        g.setFont(MenuScreen.labelFont);
        g.setColor(MenuScreen.colorLabel);
        g.drawString(this.text, 0, 2, TOP_LEFT);
        g.setColor(MenuScreen.colorBackground);
        g.fillRect(x, 0, w - x - 1, h - 1);
        g.setColor(MenuScreen.colorBorder);
        g.drawRect(x, 0, w - x - 1, h - 1);
        // Clipped to the inside of the border, so a value wider than the box does not spill out.
        g.clipRect(x + 1, 1, w - x - 2, h - 2);
        g.setFont(this.font);
        g.setColor(textColor());
        String s = this.buffer.toString();
        int caretX;
        int caretY = 2;
        if (this.rows == 1) {
            // the value moves left to keep the caret in the box
            caretX = this.font.substringWidth(s, 0, this.caret);
            // dx shifts the value left just enough to show the caret: an inner width (w - x - 6)
            // of 80 and a caretX of 100 give dx -20. It never shifts right.
            int dx = Math.min(0, w - x - 6 - caretX);
            g.drawString(s, x + 2 + dx, 2, TOP_LEFT);
            caretX += x + 2 + dx;
        } else {
            // Wraps char by char to the inner width (lineStarts).
            Vector starts = lineStarts(s, this.font, w - x - 6);
            int caretLine = 0;
            // The caret's line is the last one starting at or before it, so a caret at a line's
            // start belongs to that line.
            while (caretLine + 1 < starts.size() && start(starts, caretLine + 1) <= this.caret) {
                caretLine++;
            }
            int first = Math.max(0, caretLine - this.rows + 1);
            for (int k = first; k < starts.size() && k < first + this.rows; k++) {
                int begin = start(starts, k);
                int end = k + 1 < starts.size() ? start(starts, k + 1) : s.length();
                // The break that ends a line is not drawn.
                if (end > begin && s.charAt(end - 1) == '\n') {
                    end--;
                }
                g.drawSubstring(s, begin, end - begin, x + 2, 2 + (k - first) * this.font.getHeight(), TOP_LEFT);
            }
            caretX = x + 2 + this.font.substringWidth(s, start(starts, caretLine), this.caret - start(starts, caretLine));
            caretY += (caretLine - first) * this.font.getHeight();
        }
        if (focused && (this.constraints & READ_ONLY) == 0) {
            g.drawLine(caretX, caretY, caretX, caretY + this.font.getHeight() - 1);
        }
    }

    /** Where each line of s starts when it is wrapped to width; a line break starts a line too. */
    private static Vector lineStarts(String s, Font font, int width) {
        Vector starts = new Vector();
        starts.addElement(new Integer(0));
        int lineWidth = 0;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            lineWidth += font.charWidth(c);
            // A char that would overrun starts the next line and counts toward it: at width 10
            // with chars 4 wide, "abc" breaks before "c", which starts its line at 4.
            if (c == '\n' || lineWidth > width) {
                starts.addElement(new Integer(c == '\n' ? i + 1 : i));
                // After a break, the new line starts empty.
                lineWidth = c == '\n' ? 0 : font.charWidth(c);
            }
        }
        return starts;
    }

    private static int start(Vector starts, int line) {
        return ((Integer) starts.elementAt(line)).intValue();
    }

    // ── Keys and commands ──

    public boolean keyPressed(int key) {
        switch (this.type) {
            case FIELD:
                if ((this.constraints & READ_ONLY) == 0 && edit(key)) {
                    return true;
                }
                break;
            case CHOICE:
                if (key == -5) {
                    // A single choice turns the others off (setSelected); a multiple choice
                    // toggles the option.
                    setSelected(this.index, this.multiple ? !this.selected[this.index] : true);
                    changed();
                    return true;
                }
                // The focus stops at the first and last option; it does not wrap.
                if (key == -1 && this.index > 0 || key == -2 && this.index < this.texts.length - 1) {
                    this.index += key == -1 ? -1 : 1;
                    this.screen.requestRepaint();
                    return true;
                }
                break;
            case SELECTOR:
                if ((key == -3 || key == -4) && this.texts.length > 0) {
                    // Wraps both ways. Stepping back adds length - 1, so the remainder stays
                    // non-negative: with 3 values, stepping back from index 0 gives 2.
                    this.index = (this.index + (key == -3 ? this.texts.length - 1 : 1)) % this.texts.length;
                    changed();
                    return true;
                }
                break;
            default:
                break;
        }
        // Keys not used here go to Item.
        return super.keyPressed(key);
    }

    /**
     * A typed char goes in at the caret; backspace or clear deletes the char before it; left and
     * right move it; the star key opens the character picker (MenuScreen.showDialog).
     */
    private boolean edit(int key) {
        // Tested before the range test, because KEY_STAR is '*' (42), which would otherwise be
        // typed.
        if (key == Canvas.KEY_STAR) {
            MenuScreen.showDialog(this.screen, this, 2, false);
        } else if (key >= 32) {
            // At maxSize a typed char is dropped, yet the key still counts as handled.
            if (size() < this.maxSize) {
                insert(String.valueOf((char) key), this.caret);
            }
        } else if ((key == 8 || key == -8) && this.caret > 0) {
            this.buffer.deleteCharAt(--this.caret);
            changed();
        } else if (key == -3 && this.caret > 0 || key == -4 && this.caret < size()) {
            this.caret += key == -3 ? -1 : 1;
            this.screen.requestRepaint();
        } else {
            // Other keys return false, and keyPressed hands them on to Item.
            return false;
        }
        return true;
    }

    /** Tells the screen's listener that the value changed, and repaints. */
    private void changed() {
        if (this.screen != null) {
            this.screen.refreshItem(this, true);
        }
    }

    /** The fire key picks a cell of the character picker. */
    protected Command getCommand() {
        return this.type == CELL ? MenuScreen.selectCommand : null;
    }

    /** A picked cell types its char into the field that opened the picker, which is shown again. */
    protected boolean handleCommand(Command command) {
        if (this.type != CELL || command != MenuScreen.selectCommand) {
            return false;
        }
        // dialogBody is the field the picker was opened for (MenuScreen.showDialog).
        FormItem field = this.screen.dialogBody;
        MenuScreen.hideDialog();
        // A full field takes no char from the picker.
        if (field.size() < field.maxSize) {
            field.insert(this.text, field.caret);
        }
        // Passed on even when the field is full.
        AppController.backend.appendKey(this.text.charAt(0));
        return true;
    }

    // ── Field ──

    public String getText() {
        return this.buffer.toString();
    }

    public void setText(String text) {
        this.buffer = new StringBuffer(text);
        // The caret stays where it was, but never past the new end.
        this.caret = Math.min(this.caret, text.length());
        changed();
    }

    public void insert(String s, int position) {
        this.buffer.insert(position, s);
        // A caret at the insertion point moves past the new text, so typing at the caret leaves it
        // after the new char.
        if (this.caret >= position) {
            this.caret += s.length();
        }
        changed();
    }

    public int size() {
        return this.buffer.length();
    }

    public void moveCaretToEnd() {
        this.caret = size();
    }

    /** Where the box starts at the least, to line up with the label of the field above. */
    public void setIndent(int indent) {
        this.indent = indent;
    }

    // ── Choice and selector ──

    public boolean isSelected(int option) {
        return this.selected[option];
    }

    public void setSelected(int option, boolean on) {
        if (on && !this.multiple) {
            // A single choice starts from all options off. Turning one off leaves the rest as they
            // are.
            this.selected = new boolean[this.selected.length];
        }
        this.selected[option] = on;
    }

    /** The first option that is on, or -1. */
    public int getSelectedIndex() {
        for (int i = 0; i < this.selected.length; i++) {
            if (this.selected[i]) {
                return i;
            }
        }
        return -1;
    }

    public short getSelection() {
        return (short) this.index;
    }

    public void setSelection(int index) {
        this.index = index;
    }

    /** The selector goes on another screen. */
    public void setForm(MenuScreen screen) {
        this.screen = screen;
    }

    /** An active selector is drawn as selected. */
    public void setActive(boolean active) {
        this.active = active;
    }

    // ── Rows ──

    public void setFont(Font font) {
        this.font = font;
    }

    /** An unread row is drawn in the bold variant of its font. */
    public boolean isUnread() {
        // The unread state is kept only in the font's style.
        return (this.font.getStyle() & Font.STYLE_BOLD) != 0;
    }

    public void setUnread(boolean unread, boolean repaint) {
        int style = this.font.getStyle();
        // Same face and size; only bold is toggled.
        this.font = Font.getFont(this.font.getFace(), unread ? style | Font.STYLE_BOLD : style & ~Font.STYLE_BOLD,
                this.font.getSize());
        if (repaint) {
            this.screen.requestRepaint();
        }
    }

    /** A highlighted row keeps the selection color without the focus. */
    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    /** The lines a two-line row shows under its text. */
    public void setLines(String[] lines) {
        this.lines = lines;
    }

    public void setTwoLine(boolean twoLine) {
        this.twoLine = twoLine;
    }

    // ── Header and footer ──

    /** The footer shows the status text; the status code is not shown. */
    public void update(short code, String text) {
        this.text = text;
        this.screen.requestRepaint();
    }

    /** The busy indicator moves on with a timer of the screen, or stops. */
    public void setBusy(boolean busy) {
        // The item's own timer period, inherited from Item: 300 ms a frame.
        this.timerInterval = busy ? 300 : 0;
        // Starts the screen's timer only when none is set; a screen already ticking keeps its
        // period.
        if (busy && this.screen.timerInterval <= 0) {
            this.screen.startTimer(300);
        }
        rescheduleTimer();
        this.screen.requestRepaint();
    }

    protected void onTimer(boolean focused) {
        // Each tick moves the filled square on by one.
        this.frame++;
        this.screen.requestRepaint();
    }
}
