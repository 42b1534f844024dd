package emailapp.ui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * One entry of a MenuScreen: a node of the screen's linked list that the screen lays out at x/y,
 * paints, focuses and hands keys and commands to. Subclasses give the size and the painting.
 */
public abstract class Item {

    /** The screen's list, and the items that take the focus together with this one. */
    public Item prev;
    public Item next;
    public Item groupPrev;
    public Item groupNext;
    public Item container;
    public MenuScreen screen;
    public int x;
    public int y;
    public boolean focusable = true;
    public boolean selectable;
    public boolean visible = true;
    /** Scrollable items move with the content; the others stay put (header, footer). */
    public boolean scrollable = true;
    /** The row ends after this item. */
    public boolean lineBreak;
    /** Item timer: period in ms (0 = none) and the time it fires next. */
    protected int timerInterval;
    protected long nextFireTime;
    private short layout;
    private String key;
    private String value;

    protected abstract void paint(Graphics g, boolean focused, boolean pressed);

    public abstract int getPreferredHeight();

    /** Width in pixels, or -1 for the full width of the screen. */
    public abstract int getLayoutWidth();

    public final int getHeight() {
        // The height never depends on the width the item is given.
        return getPreferredHeight();
    }

    public final int getRowHeight() {
        return getHeight();
    }

    public final int getWidth() {
        // A full-width item needs its screen set first, since its width is read from the screen.
        return isFullWidth() ? this.screen.getWidth2() : getLayoutWidth();
    }

    public final boolean isFullWidth() {
        // Any negative width counts as full width, not just -1.
        return getLayoutWidth() < 0;
    }

    public final boolean breaksRow() {
        return this.lineBreak;
    }

    public final void setBreakAfter(boolean lineBreak) {
        this.lineBreak = lineBreak;
    }

    /** 2 = right, 3 = centre; anything else is left. */
    public final short getAlignment() {
        return this.layout;
    }

    public final void setLayout(int layout) {
        // The cast keeps only the low 16 bits, so values outside the short range wrap.
        this.layout = (short) layout;
    }

    /** 1 marks the items stacked at the bottom of the screen. */
    public int getKind() {
        return 0;
    }

    /** A floating item takes no room in the rows: it is painted as an overlay. */
    public boolean isFloating() {
        return false;
    }

    public boolean isBottomAnchored() {
        return false;
    }

    public final void setSelectable(boolean selectable) {
        this.selectable = selectable;
        // This overwrites any focusable value set earlier; the two flags always end up equal here.
        this.focusable = selectable;
    }

    public final String getKey() {
        return this.key;
    }

    public final void setKey(String key) {
        this.key = key;
    }

    public final String getValue() {
        return this.value;
    }

    public final void setValue(String value) {
        this.value = value;
    }

    // ── Focus, keys and commands ──

    public final void focusGained() {
        setFocus(true);
    }

    public final void focusLost() {
        setFocus(false);
    }

    protected void setFocus(boolean focus) {
    }

    /** The fire key runs the item's own command. */
    public boolean keyPressed(int key) {
        Command command;
        // Only the fire key (-5) with a non-null command reaches handleCommand; any other key, a
        // missing command or a declined command returns false.
        return key == -5 && (command = getCommand()) != null && handleCommand(command);
    }

    public final boolean keyRepeated(int key) {
        return handleRepeat(key);
    }

    protected boolean handleRepeat(int key) {
        return false;
    }

    /** The command the fire key runs, or null. */
    protected Command getCommand() {
        return null;
    }

    /** The commands the screen offers while this item has the focus. */
    protected Command[] getCommands() {
        return null;
    }

    protected Command getBackCommand() {
        return null;
    }

    /** @return true if the item used the command */
    protected boolean handleCommand(Command command) {
        return false;
    }

    // ── Timer ──

    public final boolean hasTimer() {
        // A zero or negative interval means no timer.
        return this.timerInterval > 0;
    }

    public final int getTimerInterval() {
        return this.timerInterval;
    }

    public final long getNextFireTime() {
        return this.nextFireTime;
    }

    public final void rescheduleTimer() {
        // The next fire time counts from now, not from the previous fire time; with an interval of
        // 500 at time 10000 it becomes 10500.
        this.nextFireTime = System.currentTimeMillis() + this.timerInterval;
    }

    protected void onTimer(boolean focused) {
    }
}
