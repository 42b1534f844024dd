package emailapp.ui;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import emailapp.core.AppController;
import emailapp.lang.Localizer;
import emailapp.util.StringUtil;

/**
 * Screen that keeps its items in a doubly linked list, lays them out, paints them with soft-key
 * labels and a scrollbar or arrows, and routes key presses to the focused item, the commands, the
 * extra key handlers and then item navigation. Colors, fonts, the standard commands, the overlay
 * list and the open dialog are static, so every instance shares them.
 */
public final class MenuScreen extends BaseScreen implements ScreenListener {

    // ── Static colors (initialized by loadColors) ──

    public static int colorBorder;
    public static int colorBackground;
    private static int colorArrow;
    public static int colorSeparator;
    public static int colorSelection;
    public static int colorScrollThumb;
    public static int colorFocus;
    public static int colorHeader;
    public static int colorMarker;
    public static int colorShadow;
    public static int colorPressed;
    public static int colorDisabled;
    public static int colorHint;
    public static int colorBottomBar;
    private static int colorButtonPressed;
    private static int colorPressedText;
    private static int colorBarFill;
    private static int colorBarLine;
    public static int colorItemText;
    public static int colorItemAlt;
    public static int colorFooter;
    public static int colorFooterText;
    public static int colorLabel;
    public static int colorLink;
    public static int colorWarning;
    public static int colorMenuItem;
    private static int colorTitle;
    private static int colorOverlay;
    public static int colorTheme;
    public static int colorSubtext;
    public static int colorGray;
    public static int colorBlue;
    public static int colorExtra1;
    public static int colorExtra2;
    public static int colorExtra3;
    public static int colorAccent;
    public static Font fontLarge;
    private static Font fontSmall;
    public static Font fontMedium;
    private static Font fontCommand;
    public static Font defaultFont;
    public static Font fontHeader;
    public static Font fontTitle;
    public static Font fontFooter;
    public static Font labelFont;

    /** Total height of the scrollable content rows, computed by layoutItems(). */
    private int contentHeight = 0;
    /** Scroll step in pixels, initialized by initCommands(). */
    private static int scrollStep;

    /** Timestamp of the last key press, used to throttle key repeat. */
    private long lastKeyTime = 0L;
    /** Last key code processed by handleKey. */
    private int lastKey = -1;

    static int nextId = 0;

    private int itemCount = 0;
    private Vector commands;
    private Item focusItem;
    private Item selectedItem;
    private Item lastItem;
    private Item firstItem;
    private Item titleItem;
    private Object userData;
    private ScreenListener listener;
    private boolean inSubMenu = false;
    private Item firstContentItem;
    private Item headerBoundary;
    private boolean layoutDirty = true;
    private boolean hasScrollbar = false;
    public boolean allowScrollbar = true;
    private boolean reserveScrollbarSpace = false;
    private int mode = defaultMode;
    private static short defaultMode = 0;
    private static String title = "E-Mail";
    private static String defaultTitle = "E-Mail";
    private int scrollbarMode = defaultScrollbarMode;
    private static boolean arrowPressed = false;
    private static int scrollbarWidth = 10;
    private static int arrowHeight = 6;
    public static int MODE_LIST = 2;
    private static short defaultScrollbarMode = 0;
    private int clipTop = -1;
    private int clipBottom = 0;
    /**
     * Only scrollable items are shifted by this amount. Items outside the content region keep
     * their laid-out y when painted.
     */
    private int scrollOffset = 0;            // pixels scrolled from top
    private boolean hasMoreBelow;
    private boolean scrollDirty = false;
    /** When true, moving past the last focusable item wraps to the other end. */
    private boolean wrapAround = false;
    private boolean centerItems = true;
    private boolean itemsAtBottom = false;
    private boolean inputPanelMode = false;
    private int imageIndex = -1;
    private int textColor = colorTitle;
    private Vector commandsVector;
    private Command backCommand;
    private int commandCounter;
    private MenuScreen subMenu;
    private Vector visibleCommands;
    private Command defaultCommand;
    private short commandLevel = defaultLevelThreshold;
    private static short defaultLevelThreshold = 2;
    public static short LEVEL_ITEM = 1;
    public static short LEVEL_NONE = 0;
    private Command leftCommand;
    private Command rightCommand;
    private boolean commandsBuilt;
    private Command middleCommand;
    private long timeoutMillis;
    private boolean timerNeedsStart = true;
    /** Set by resetCommands(); disables arrow-key navigation between items. */
    private boolean commandsReset = false;
    /** User-registered key handler Items, asked in registration order. */
    private Item[] handlers = null;
    /** Override width/height (-1 = use parent bounds). */
    private int customWidth = -1;
    private int customHeight = -1;
    /** When false, overlay items are not painted on this screen. */
    private boolean overlaysVisible = true;
    /** Head of the linked list of overlay items painted on top of the screen. */
    private static Item overlayHead = null;
    private static Item overlayTail = null;
    private static boolean baseInitialized;
    private static boolean commandsLoaded;
    private static int defaultImageIndex;
    private static int defaultSelection = -1;
    private static String truncationSuffix = "...";
    private static boolean trimLeft;
    private static boolean modalActive = false;
    private static Command menuCommand;
    public static Command selectCommand;
    public static Command closeCommand;
    public static Command confirmCommand;
    public static Command exitCommand;
    public static Command deleteCommand;
    public static Command replyCommand;
    public static Command forwardCommand;
    public static Command moveCommand;
    public static Command saveCommand;
    public static Command sendCommand;
    public static Command attachCommand;
    public static Command openCommand;
    public static Command cancelCommand;
    /** The OK and cancel of dialogs: the confirm and cancel commands. */
    public static Command OK;
    public static Command CANCEL;
    private static Command emptyCommand;
    private static boolean dialogClosing = false;
    /**
     * 10000 is the "no soft key pressed" value. handleKey stores the pressed key here and paint
     * takes it and clears it, so the highlight lasts exactly one frame.
     */
    private int pressedKey = 10000;
    private boolean keyLocked = false;
    private Object lock = new Object();
    private static MenuScreen dialog;
    public MenuScreen owner;
    public FormItem dialogBody;

    // ── Static keyboard character sets ──

    public static char[] emptyChars = null;
    public static char[] altChars = null;

    /** Symbol characters offered by the character picker dialog. */
    public static char[] symbolChars = {
            '.', ',', '-',                   // periods and dashes
            '!', '?', '@', '~',              // punctuation
            ':', '_', '\\', '/',             // delimiters
            '&', '"', '\'', ';',             // more delimiters
            '^', '|', '\u00a7',              // special symbols
            '(', ')', '<', '{', '}', '>',    // brackets
            '[', ']', '=', '\u20ac', '$', '\u00a3',    // math & currency
            '\u00a4', '%', '\u00a5', '*', '+', '#'    // currency & math symbols
    };

    public static char[] extraChars = null;

    protected MenuScreen() {
    }

    /**
     * Creates a screen for the given listener; the byte argument only selects this overload.
     */
    public MenuScreen(final ScreenListener listener, final byte dummy) {
        this(listener);
    }


    public MenuScreen(final ScreenListener listener) {
        if (!commandsLoaded) {
            initCommands(false);
        }

        if (!baseInitialized) {
            FormItem.initialize();
            baseInitialized = true;
        }

        this.listener = listener;
        this.imageIndex = defaultImageIndex;

        if (this.mode == 0) {
            // icon-only mode shows the default selection item
            if (defaultSelection != -1) {
                this.titleItem = FormItem.createImage(this, defaultSelection, null, false);
                this.insertItem(this.titleItem, true);
            }
        } else if (this.mode == 1 || this.mode == 2) {
            // these modes render a header item with the default title
            FormItem headerItem = FormItem.createHeader(this, defaultTitle);
            this.insertItem(headerItem, true);
        }
        this.commands = new Vector();
        this.commandCounter = 1;
    }

    public final void clearListener() {
        this.listener = null;
    }

    // ── Size ──

    /** Returns the custom height, or the inherited height if not customized */
    public final int getHeight2() {
        return this.customHeight != -1 ? this.customHeight : super.getHeight2();
    }

    /**
     * Set the level from which item and screen commands become default commands
     * (LEVEL_NONE, LEVEL_ITEM, 2 = screen commands too).
     */
    public final void setMode(final short level) {
        this.commandLevel = level;
    }

    /**
     * @param center true = center each row horizontally and the content block vertically
     */
    public final void setCentered(final boolean center) {
        this.centerItems = center;
        if (this.centerItems) {
            this.itemsAtBottom = false;
            this.inputPanelMode = false;
        }
    }

    public final Object getData() {
        return this.userData;
    }

    /**
     * Store arbitrary user data associated with this screen.
     *
     * @param data the data object to associate
     */
    public final void setUserData(final Object data) {
        this.userData = data;
    }

    /** Reset all item state for reuse of a screen instance */
    public final void reset() {
        this.imageIndex = -1;
        this.itemCount = 0;
        this.firstItem = null;
        this.lastItem = null;
        this.firstContentItem = null;
        this.headerBoundary = null;
        this.focusItem = null;
        this.selectedItem = null;
    }

    /** Stop painting overlay items on this screen. */
    public final void hideOverlays(final boolean flag) {
        this.overlaysVisible = false;
    }

    /** Remove the image from this menu */
    public final void clearImage() {
        this.imageIndex = -1;
    }

    // ── Items ──

    /**
     * Appends each item in the array via insertItem().
     *
     * @param newItems array of items to add
     */
    public final void addItems(final Item[] newItems, final boolean reorder) {
        if (newItems == null) return;
        for (int i = 0; i < newItems.length; i++) {
            this.insertItem(newItems[i], reorder);
        }
    }

    /**
     * Appends the item to the screen and updates focus and layout.
     *
     * @param item the item to add
     */
    public final void addItem(final Item item) {
        this.insertItem(item, true);
    }

    /** Add the header with the default title, as modes 1 and 2 do at creation. */
    public final void addHeader() {
        this.insertItem(FormItem.createHeader(this, defaultTitle), true);
    }

    /**
     * Links the item into the list: scrollable items go before the header boundary,
     * others are appended at the end. Caps the list at 500 items.
     *
     * @param item    the item to add
     * @param reorder true to take focus if none is set and mark the layout dirty
     */
    private void insertItem(final Item item, final boolean reorder) {
        // Items past 500 are dropped silently and the caller is not told.
        if (this.itemCount >= 500) {
            return;
        }
        // The first focusable non-scrollable item, or the first scrollable item of any kind,
        // becomes the starting point for arrow navigation.
        if (this.selectedItem == null) {
            if (!item.scrollable) {
                if (item.focusable) {
                    this.selectedItem = item;
                }
            } else {
                this.selectedItem = item;
            }
        }
        if (this.headerBoundary == null && !item.scrollable && item.getKind() == 1) {
            this.headerBoundary = item;
        } else if (this.firstContentItem == null && item.scrollable) {
            this.firstContentItem = item;
        }
        // The list is walked from lastItem along next, and firstItem is the end that plain items
        // are appended to. So firstItem.next = item adds at the tail, and the newest item becomes
        // firstItem.
        if (this.firstItem == null) {
            this.firstItem = item;
            this.lastItem = item;
        } else if (item.scrollable && this.headerBoundary != null) {
            final Item beforeHeader = this.headerBoundary.prev;
            // With nothing in front of the boundary, the item becomes the new lastItem, which is
            // the start of the walk.
            if (beforeHeader == null) {
                item.next = this.lastItem;
                this.lastItem.prev = item;
                this.lastItem = item;
            } else {
                beforeHeader.next = item;
                item.prev = beforeHeader;
                item.next = this.headerBoundary;
                this.headerBoundary.prev = item;
            }
        } else {
            this.firstItem.next = item;
            item.prev = this.firstItem;
            this.firstItem = item;
        }
        this.itemCount++;
        // Only a shorter interval restarts the screen timer, or any interval when none is running.
        // The timer therefore runs at the fastest interval among the items.
        if (item.hasTimer() && (item.getTimerInterval() < this.timerInterval || this.timerInterval <= 0)) {
            this.startTimer(item.getTimerInterval());
        }
        if (reorder) {
            // Focus is taken only when reorder is true, so the bulk path in addItems can
            // add items without moving focus.
            if (this.focusItem == null && item.focusable) {
                this.focusItem = item;
                this.invalidateCommands();
            }
            this.layoutDirty = true;
        }
        // A field that takes no focus (the code form's) takes the keys typed on the screen.
        if (!item.focusable && item instanceof FormItem && ((FormItem) item).type == FormItem.FIELD) {
            this.addHandler(item);
        }
    }

    /**
     * @param item the item to look for
     * @return true if the item is in the list
     */
    public final boolean contains(final Item item) {
        boolean found = false;
        Item current2 = this.lastItem;

        while (current2 != null) {
            if (current2.equals(item)) {
                found = true;
                break;
            }
            current2 = current2.next;
        }

        return found;
    }

    /**
     * Inserts the new item immediately before the reference item in the list
     * and updates the header/content boundary tracking.
     *
     * @param afterItem the item to insert
     * @param refItem   the item before which to insert
     */
    public final void insertBefore(final Item afterItem, Item refItem) {
        // newItem goes in front of refItem, on its prev side. If refItem was lastItem, the start
        // of the walk, the new item takes its place.
        final Item newItem = afterItem;

        newItem.next = refItem;
        newItem.prev = refItem.prev;

        if (refItem.prev != null) refItem.prev.next = newItem;

        refItem.prev = newItem;

        if (refItem == this.lastItem) this.lastItem = newItem;

        if (refItem == this.headerBoundary && !newItem.scrollable) this.headerBoundary = newItem;

        if (refItem == this.firstContentItem && newItem.scrollable) this.firstContentItem = newItem;

        this.itemCount++;
        this.layoutDirty = true;

        this.refreshItem(newItem, true);
    }

    /** Break all links between the items of this screen. */
    public final void clearItems() {
        Item item = this.lastItem;
        while (item != null) {
            final Item current = item;
            item = item.next;
            current.next = null;
            current.prev = null;
            current.container = null;
            current.groupPrev = null;
            current.groupNext = null;
        }
    }

    /**
     * Removes the item from the list.
     * Updates list head/tail, header/content boundary, focus and selection.
     *
     * @param item the item to remove
     */
    public final void removeItem(final Item item) {

        // Only an item of this screen's list is counted off (callers also remove stale ones).
        if (this.contains(item)) {
            this.itemCount--;
        }
        Item remainingItem = null;
        if (item.next != null) {
            item.next.prev = item.prev;
            remainingItem = item.next;
        }
        if (item.prev != null) {
            item.prev.next = item.next;
            remainingItem = item.prev;
        }
        if (this.headerBoundary == item) {
            this.headerBoundary = item.next;
        }
        if (this.lastItem == item) {
            this.lastItem = item.next;
        }
        if (this.firstContentItem == item) {
            if (item.next != null && item.next.scrollable) {
                this.firstContentItem = item.next;
            } else {
                this.firstContentItem = null;
            }
        }

        if (this.firstItem == item) {
            this.firstItem = item.prev;
        }
        if (this.selectedItem == item) {
            if (item.next != null) {
                this.selectedItem = item.next;
            } else {
                this.selectedItem = item.prev;
            }
        }

        if (this.focusItem == item) {
            if (item.next != null) {
                this.focusItem = item.next;
            } else {
                this.focusItem = item.prev;
            }
        }

        item.next = null;
        item.prev = null;

        // Unwire the item from its group chain
        final Item itemNext = item.groupNext;
        final Item itemPrev = item.groupPrev;
        if (itemNext != null) itemNext.groupPrev = itemPrev;
        if (itemPrev != null) itemPrev.groupNext = itemNext;
        item.groupNext = null;
        item.groupPrev = null;


        // remainingItem is the prev neighbour if there is one, else the next one, else the start
        // of the list. It only serves to trigger a relayout and a listener refresh.
        if (remainingItem == null) {
            remainingItem = this.lastItem;
        }

        if (remainingItem != null) {
            this.layoutDirty = true;
            this.refreshItem(remainingItem, false);
        }
    }

    /** Simulate a press of the down key. */
    public final void scrollDown(final boolean flag) {
        this.handleKey(-2);
    }

    /**
     * Give the focus to the item, or clear the focus when null.
     *
     * @param item the item to focus
     */
    public final void setFocusedItem(final Item item) {
        if (item == null) {
            if (this.focusItem != null) {
                this.focusItem.focusLost();
            }
            this.focusItem = null;
            return;
        }
        if (item.focusable) {
            if (this.focusItem != null) {
                this.focusItem.focusLost();
            }
            this.focusItem = item;
            this.selectedItem = item;
            item.focusGained();
            this.showItem(this.focusItem);
        }
    }

    /**
     * Select the item, lay out the screen and scroll the item into view.
     *
     * @param item the item to show
     */
    public final void showItem(final Item item) {
        if (item != null) {
            this.selectedItem = item;
            if (item.focusable) {
                this.focusItem = item;
            }
            // The first layout may switch the scrollbar on or off, which changes the usable width.
            // In that case the layout runs a second time.
            final boolean wasScrollbar = this.hasScrollbar;
            int inset = 0;
            if (this.hasScrollbar) {
                inset = this.getScrollbarWidth() + 2;
            }
            this.layoutItems(this.getWidth2() - inset, this.getHeight2());
            if (wasScrollbar != this.hasScrollbar) {
                inset = this.hasScrollbar ? this.getScrollbarWidth() + 2 : 0;
                this.layoutItems(this.getWidth2() - inset, this.getHeight2());
            }
            if (item.scrollable) {
                this.scrollTo(item.y, item.y + item.getHeight());
            }
        }
    }

    public final Item getFocusItem() {
        return this.focusItem;
    }

    public final Item getFirstItem() {
        return this.firstItem;
    }

    /** Height of a soft-key bar row for the given font. */
    private static int getItemHeight(final Font font) {
        // Example: a 14 px font gives max(17, 18) = 18, and a 20 px font gives 23.
        return Math.max(font.getHeight() + 3, 18);
    }

    /**
     * Set the image index to display as a screen background.
     *
     * @param imageIndex the image index, or -1 to clear
     */
    public final void setImageIndex(final int imageIndex) {
        this.imageIndex = imageIndex;
    }

    /**
     * Sets the timeout in milliseconds after which the empty command is dispatched.
     * The countdown starts at the next tick.
     *
     * @param millis timeout duration in milliseconds, 0 for none
     */
    public final void setTimeoutMillis(final int millis) {
        this.timerNeedsStart = true;
        this.timeoutMillis = millis;
        // The 500 ms tick only polls the deadline. tick() converts timeoutMillis into an absolute
        // time on its first run after this call.
        if (millis != 0) this.startTimer(500);
    }

    // ── Commands ──

    /**
     * Append a command to the screen commands.
     *
     * @param cmd the command to add
     * @return the added Command
     */
    public final Command appendCommand(final Command cmd) {
        return this.insertCommand(cmd, 99);
    }

    /**
     * Insert a command at the given index.
     *
     * @param cmd      the command
     * @param priority position in the command list (99 or more appends)
     * @return the inserted Command
     */
    public final Command insertCommand(final Command cmd, final int priority) {
        // An index past the end but below 99 pads the vector with null holes up to that index.
        // compactCommands removes the holes later.
        if (priority < this.commands.size()) {
            this.commands.insertElementAt(cmd, priority);
        } else if (priority < 99 && priority > this.commands.size()) {
            this.commands.setSize(priority);
            this.commands.insertElementAt(cmd, priority);
        } else {
            this.commands.addElement(cmd);
        }
        this.invalidateCommands();
        return cmd;
    }

    /**
     * Remove null holes from the commands vector.
     */
    public final void compactCommands() {
        for (int index = this.commands.size() - 1; index >= 0; --index) {
            if (this.commands.elementAt(index) == null) {
                this.commands.removeElementAt(index);
            }
        }
    }

    /**
     * Set the back command (displayed on the right soft key).
     *
     * @param backCommand the command to use as back
     * @return the Command object
     */
    public final Command setBackCommand(final Command backCommand) {
        this.backCommand = backCommand;
        this.invalidateCommands();
        return backCommand;
    }

    /**
     * Remove all screen commands and disable item navigation.
     *
     * @param build whether to invalidate the soft keys afterwards
     */
    public final void resetCommands(final boolean build) {
        this.commands = new Vector();
        this.backCommand = null;
        this.commandsReset = true;
        if (build) {
            this.invalidateCommands();
        }
    }

    /**
     * Create a SCREEN command
     */
    public final Command newScreenCommand(final String label) {
        return this.createCommand(label, Command.SCREEN);
    }

    /**
     * Create a SCREEN command with a long label
     */
    public final Command newScreenCommandWithLong(final String label, final String longLabel) {
        return this.createCommand(label, longLabel, Command.SCREEN);
    }

    /**
     * Create an ITEM command
     */
    public final Command newItemCommand(final String label) {
        return this.createCommand(label, Command.ITEM);
    }

    /**
     * Create an ITEM command with a long label
     */
    public final Command newItemCommandWithLong(final String label, final String longLabel) {
        return this.createCommand(label, longLabel, Command.ITEM);
    }

    /**
     * Create a BACK command
     */
    public final Command newBackCommand(final String label) {
        return this.createCommand(label, Command.BACK);
    }

    // ── Paint ──

    /**
     * Paint this screen and all visible items.
     * Handles border, background, scrollbar, soft-key labels and overlay items.
     *
     * @param g graphics context to paint into
     */
    public final void paint(Graphics g) {
        // snapshot the pressed soft key for this frame and clear it
        int savedPressedKey = this.pressedKey;
        // Clear the key before taking the lock, so a key pressed during this paint is kept for the
        // next frame.
        this.pressedKey = 10000;

        synchronized (this.lock) {
            int clipWidth;
            int clipHeight;

            // draw frame and reset clip to our bounds
            if (this.embedded) {
                g.setColor(colorBorder);
                g.drawRect(this.boundsX - 1, this.boundsY - 1, this.boundsWidth + 1, this.boundsHeight + 1);
                g.setClip(this.boundsX, this.boundsY, this.boundsWidth, this.boundsHeight);
                g.translate(this.boundsX, this.boundsY);
            }

            // A custom size counts only when both width and height are set. Otherwise the current
            // clip is the drawing area.
            if (this.customWidth != -1 && this.customHeight != -1) {
                clipWidth = this.customWidth;
                clipHeight = this.customHeight;
            } else {
                clipWidth = g.getClipWidth();
                clipHeight = g.getClipHeight();
            }

            int contentWidth = clipWidth;
            g.setClip(0, 0, clipWidth, clipHeight);

            this.applyBackColor(g);

            if (this.embedded) {
                g.fillRect(0, 0, this.boundsWidth, this.boundsHeight);
            } else {
                g.setClip(0, 0, clipWidth, clipHeight);
                g.fillRect(0, 0, clipWidth, clipHeight);
            }

            applyFrameColor(g);

            // image
            if (this.imageIndex != -1) {
                g.drawImage(StringUtil.getImage(this.imageIndex), clipWidth / 2, clipHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
            }

            // With no items, only the background and the image are painted, not the soft-key bar.
            if (this.itemCount <= 0) return;

            // 1) Compute content area inset for scroll bar
            boolean wasScrollbar = this.hasScrollbar;
            if (scrollbarMode == 1) {
                contentWidth = this.hasScrollbar ? clipWidth - 5 - 2 : clipWidth;
            } else if (scrollbarMode == 0) {
                contentWidth = this.hasScrollbar ? clipWidth - scrollbarWidth - 2 : clipWidth;
            }

            int contentTop = -1;
            int contentBottom = -1;
            // layoutItems does work only when the layout is dirty. The scrollbar test inside it
            // can change the width, so the layout is repeated once with the corrected width.
            if (this.layoutItems(contentWidth, clipHeight)) {
                if (this.hasScrollbar != wasScrollbar) {
                    if (scrollbarMode == 1) {
                        contentWidth = this.hasScrollbar ? clipWidth - 5 - 2 : clipWidth;
                    } else if (scrollbarMode == 0) {
                        contentWidth = this.hasScrollbar ? clipWidth - scrollbarWidth - 2 : clipWidth;
                    }
                    this.layoutItems(contentWidth, clipHeight);
                }
            }

            // 2) Paint regular items in list order
            Item cur = this.lastItem;
            boolean scrollPaint = false;
            while (cur != null) {
                if (cur.scrollable) {
                    if (contentTop == -1) {
                        contentTop = cur.y - this.scrollOffset;
                    }
                    // The extent of the scrollable content on screen is gathered during the paint
                    // pass and feeds the scrollbar thumb.
                    contentBottom = cur.y - this.scrollOffset + cur.getRowHeight();
                }
                int paintX = cur.x;
                int paintY = (cur.scrollable) ? (cur.y - this.scrollOffset) : cur.y;

                if (!this.isVisible(cur, clipWidth, clipHeight)) {
                    // don't paint off-screen items
                    cur = cur.next;
                    continue;
                }

                // scrollable items are clipped to the content region
                if (cur.scrollable) {
                    g.setClip(0, 0, clipWidth, clipHeight);
                    // clipRect is applied on top of the full clip, so scrollable items cannot draw
                    // outside clipTop..clipBottom. The +1 includes the row at clipBottom.
                    g.clipRect(0, this.clipTop, contentWidth, this.clipBottom - this.clipTop + 1);
                } else {
                    g.setClip(0, 0, clipWidth, clipHeight);
                }
                g.translate(paintX, paintY);
                // an item also counts as focused when the focus item is in its group chain
                boolean isFocused = (this.focusItem == cur);
                if (!isFocused && (cur.groupNext != null || cur.groupPrev != null)) {
                    onPath:
                    {
                        for (Item walker = cur.groupNext; walker != null; walker = walker.groupNext) {
                            if (this.focusItem == walker) {
                                isFocused = true;
                                break onPath;
                            }
                        }
                        for (Item walker = cur.groupPrev; walker != null; walker = walker.groupPrev) {
                            if (this.focusItem == walker) {
                                isFocused = true;
                                break onPath;
                            }
                        }
                    }
                }
                // The centre-key press highlight is drawn only on the focused item or its group.
                boolean isPressed = isFocused && savedPressedKey == -5;
                cur.paint(g, isFocused, isPressed);
                g.translate(-paintX, -paintY);
                // scrollPaint asks drawScrollbar to keep the thumb at the bottom. It is set when
                // an item anchored to the bottom is painted while focus is on the item at the
                // tail.
                if (cur.isBottomAnchored() && getFirstItem() == getFocusItem()) {
                    scrollPaint = true;
                }
                cur = cur.next;
            }

            // 3) Soft key labels
            g.setClip(0, 0, clipWidth, clipHeight);
            if (this.embedded) {
                // embedded path: back to screen coordinates
                g.translate(-this.boundsX, -this.boundsY);
                // An embedded screen draws its soft-key bar across the full display, outside its
                // own bounds.
                int width = ((Displayable) ScreenHelper.getCurrent()).getWidth();
                int height = ((Displayable) ScreenHelper.getCurrent()).getHeight();
                g.setClip(0, 0, width, height);
                clipHeight = height;
                clipWidth = width;
            }


            Font oldFont = g.getFont();
            g.setFont(fontSmall);
            setSoftkeysVisible(false);

            int softKeyH = getItemHeight(fontSmall);
            g.setColor(colorBarFill);
            g.fillRect(0, clipHeight - softKeyH + 1, clipWidth, softKeyH);
            g.setColor(colorBarLine);
            g.drawLine(0, clipHeight - softKeyH, clipWidth, clipHeight - softKeyH);

            int highlightWidth = 0;
            int highlightX = -1;
            if (savedPressedKey != 10000) {
                if (savedPressedKey == -6 && this.leftCommand != null) {
                    highlightWidth = fontSmall.stringWidth(this.leftCommand.getLabel()) + 3;
                    highlightX = 0;
                } else if (savedPressedKey == -7 && this.rightCommand != null) {
                    highlightWidth = fontSmall.stringWidth(this.rightCommand.getLabel()) + 3;
                    // With 1 px margins the highlight ends flush with the right edge, for example
                    // width 240 and label width 40 give x 200.
                    highlightX = clipWidth - highlightWidth - 1 + 1;
                } else if (savedPressedKey == -5 && this.middleCommand != null) {
                    highlightWidth = fontCommand.stringWidth(this.middleCommand.getLabel()) + 4;
                    highlightX = clipWidth / 2 - highlightWidth / 2;
                }

                if (highlightX >= 0) {
                    g.setColor(colorButtonPressed);
                    g.fillRect(highlightX, clipHeight - softKeyH + 1, highlightWidth, softKeyH);
                }
            }

            g.setColor(this.textColor);
            if (this.leftCommand != null) {
                if (savedPressedKey == -6) g.setColor(colorPressedText);
                g.drawString(this.leftCommand.getLabel(), 1, clipHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
                g.setColor(this.textColor);
            }
            if (this.rightCommand != null) {
                if (savedPressedKey == -7) g.setColor(colorPressedText);
                g.drawString(this.rightCommand.getLabel(), clipWidth - 1, clipHeight - 1, Graphics.RIGHT | Graphics.BOTTOM);
                g.setColor(this.textColor);
            }
            // center command uses its own font
            g.setFont(fontCommand);
            if (this.middleCommand != null) {
                if (savedPressedKey == -5) g.setColor(colorPressedText);
                g.drawString(this.middleCommand.getLabel(), clipWidth / 2, clipHeight - 1, Graphics.HCENTER | Graphics.BOTTOM);
                g.setColor(this.textColor);
            }
            g.setFont(oldFont);

            // 4) Scrollbar / arrows
            if (this.embedded) {
                // Go back into embedded coordinates before drawing the scroll indicators, which
                // use item positions.
                g.translate(this.boundsX, this.boundsY);
                g.setClip(0, 0, this.boundsWidth, this.boundsHeight);
                clipWidth = g.getClipWidth();
                clipHeight = g.getClipHeight();
            }
            int arrowRight = clipWidth - scrollbarWidth - 2;
            if (scrollbarMode == 0) {
                if (this.scrollOffset > 0) {
                    this.drawArrow(g, arrowRight, this.firstContentItem.y + 2, true); // up
                }
                if (this.hasMoreBelow) {
                    this.drawArrow(g, arrowRight, this.clipBottom - scrollbarWidth - 2, false); // down
                }
            } else if (this.hasScrollbar) {
                int barX = clipWidth - 5 - 2;
                this.drawScrollbar(g, barX, contentTop, contentBottom, arrowPressed, scrollPaint);
            }

            // reset to screen origin before overlays
            g.translate(0 - g.getTranslateX(), 0 - g.getTranslateY());
            g.setClip(0, 0, clipWidth, clipHeight);

            // 5) Overlay items (drawn on top)
            if (this.overlaysVisible && !this.embedded) {
                Item ov = overlayHead;
                while (ov != null) {
                    g.setColor(colorOverlay);

                    int ox = ov.x;
                    int oy = ov.y;
                    // negative positions are measured from the right/bottom edge
                    if (ox < 0) ox = ox + clipWidth - ov.getWidth();
                    if (oy < 0) oy = oy + clipHeight - ov.getHeight();
                    g.translate(ox, oy);
                    ov.paint(g, this.focusItem == ov, false);
                    g.translate(-ox, -oy);
                    ov = ov.next;
                }
            }
        }
    }

    /** Draw the vertical scrollbar with its thumb for the scrollable content. */
    private void drawScrollbar(final Graphics g, final int x, final int contentTop, final int contentBottom,
                               final boolean arrows, final boolean anchored) {
        this.applyBackColor(g);
        applyFrameColor(g);
        final int arrowSpace = arrows ? 3 : 0;
        int top = this.clipTop + 2;
        int bottom = this.clipBottom - 1;
        // range and start are the content extent in screen pixels. The thumb is sized by the
        // track/extent ratio and placed by scrollOffset over the same extent.
        final int range = contentBottom - (arrowSpace + 3);
        final int start = contentTop + arrowSpace;
        final int trackHeight = bottom - top - (arrowSpace << 1) - (arrows ? 1 : 0);
        // This divides by range - start, so the call needs content whose height differs from
        // arrowSpace + 3. paint calls it only when hasScrollbar is true.
        int thumbHeight = trackHeight * trackHeight / (range - start) - (arrows ? 1 : 0);
        int thumbY = top + (bottom - top - arrowSpace) * this.scrollOffset / (range - start) + arrowSpace;
        // Clamp the thumb so it does not run past the bottom of the track.
        if (thumbY + thumbHeight >= bottom - 1) {
            thumbHeight = bottom - thumbY - 1 * (arrowSpace + 1);
        }
        if (arrows) {
            g.drawLine(x + 2, top - 1, x + 3, top - 1);
            g.drawLine(x + 1, top, x + 4, top);
            g.drawLine(x, top + 1, x + 5, top + 1);
            g.drawLine(x, bottom - 3, x + 5, bottom - 3);
            g.drawLine(x + 1, bottom - 2, x + 4, bottom - 2);
            g.drawLine(x + 2, bottom - 1, x + 3, bottom - 1);
        }
        g.setColor(colorScrollThumb);
        // keep the thumb at the bottom while scrolling down with an anchored item
        if (anchored && thumbY + thumbHeight < top + (arrowSpace - 1) + trackHeight && this.lastKey == -2) {
            thumbY = bottom - thumbHeight;
        }
        g.fillRect(x + 1, thumbY, 4, thumbHeight);
        g.setColor(colorArrow);
        g.drawRect(x, top + arrowSpace - 1, 5, trackHeight);
    }

    private boolean isVisible(final Item item, final int clipWidth, final int clipHeight) {
        final Item hItem = item;
        if (hItem == null) return false;

        if (!item.scrollable) {
            // Non-scrollable items count as visible when either coordinate is inside the area.
            // Nothing is culled vertically for them.
            return item.x < clipWidth || item.y < clipHeight;
        }

        // scrollable items are checked against the content clip after scrolling
        int visTop = item.y - scrollOffset;
        int visBot = item.y + item.getHeight() - scrollOffset;
        if (visBot <= this.clipTop || visTop >= this.clipBottom) return false;

        return true;
    }

    // ── Key Handling ──

    /**
     * Dispatch a key event to the focused item, resolving soft-key commands and
     * moving the selection. Opens a sub-menu for overflow commands.
     *
     * @param key the key code
     */
    public final synchronized void handleKey(int key) {
        // Soft-key and menu presses are painted as pressed and flushed, then held for 50 ms before
        // the action runs, so the highlight is visible.
        if (this.pressedKey == 10000 && (key == -6 || key == -7 || key == -5 || key == 10000)) {
            // show the pressed soft key briefly
            this.pressedKey = key;
            requestRepaint();
            flushRepaint();
            try { Thread.sleep(50L); } catch (Exception e) { }
        }
        boolean handled = false;
        lastKey = key;
        lastKeyTime = System.currentTimeMillis();
        // the focused item may consume the key
        if (focusItem != null) handled = focusItem.keyPressed(key);

        if (!handled) {
            // look for commands
            Command com = null;
            // Commands are rebuilt on every unhandled key, so the soft keys match the current
            // focus and visibility.
            this.buildCommands(true);

            if (key == -6) {
                com = this.leftCommand;
            } else if (key == -7) {
                com = this.rightCommand;
            } else if (key == -5) {
                if (visibleCommands == null) {
                    this.buildCommands(true);
                }
                if (visibleCommands.size() > 0 && this.defaultCommand != null) {
                    com = this.defaultCommand;
                }
            } else if (key == 10000) {
                if (this.middleCommand != null) {
                    com = menuCommand;
                    // keyLocked is set on sub-menus, so the menu key there acts as back and does
                    // not open another menu.
                    if (this.keyLocked) com = this.backCommand;
                }
            } else if (key == -11) {
                com = this.backCommand;
            }

            if (com != null) {
                handled = true;
                // An embedded screen never opens a nested sub-menu. Its menu key goes to
                // dispatchCommand instead.
                if (com == menuCommand && visibleCommands.size() > 0 && !this.embedded) {
                    // open sub-menu for the menu command overflow list
                    this.subMenu = new MenuScreen(this, (byte) 0);
                    this.subMenu.embedded = true;
                    this.subMenu.reset();
                    this.subMenu.keyLocked = true;
                    this.subMenu.scrollbarMode = 0;
                    this.subMenu.setCentered(false);
                    this.subMenu.wrapAround = true;

                    FormItem titleItem = FormItem.createTitle(this.subMenu, menuCommand.getLabel(), 1);
                    this.subMenu.insertItem(titleItem, true);

                    // inSubMenu keeps invalidateCommands from clearing visibleCommands while the
                    // entries are built from it. Each entry's key is its index in that vector.
                    this.inSubMenu = true;
                    this.buildCommands(true);
                    this.subMenu.insertCommand(selectCommand, 99);
                    this.subMenu.setBackCommand(closeCommand);

                    for (int i = 0; i < visibleCommands.size(); ++i) {
                        Command subCmd = getCommandAt(visibleCommands, i);
                        if (subCmd != null) {
                            String cmdLabel = null;
                            if (StringUtil.isEmpty(cmdLabel = subCmd.getLongLabel())) {
                                cmdLabel = subCmd.getLabel();
                            }

                            final FormItem subItem = FormItem.createMenuEntry(this.subMenu, cmdLabel);
                            subItem.setKey(String.valueOf(i));
                            this.subMenu.insertItem(subItem, true);
                        }
                    }

                    // Room for the title row plus six entry rows and a 4 px margin. The entries
                    // past six scroll. This needs at least one entry after the title.
                    int subH = this.subMenu.lastItem.getRowHeight() + this.subMenu.lastItem.next.getRowHeight() * 6;
                    subH += 4;
                    this.subMenu.setBounds(30, this.getHeight2() - subH - 3 - fontSmall.getHeight() - 1, 180, subH);
                    AppController.backend.showScreen(this.subMenu);
                    this.inSubMenu = false;
                } else {
                    this.dispatchCommand(com);
                }
            }
        }

        if (!handled && this.handlers != null) {
            for (int i = 0; i < this.handlers.length; ++i) {
                if (handled = this.handlers[i].keyPressed(key)) {
                    break;
                }
            }
        }

        if (!handled && this.selectedItem != null) {
            final Item oldFocusItem = this.focusItem;
            final Item oldSelectedItem = this.selectedItem;

            // up and left move backwards in the list
            final boolean bForward = key == -1 || key == -3;

            // resetCommands turns arrow navigation off for this screen, but arrow keys still reach
            // the handlers above.
            if (!this.commandsReset && (key == -3 || key == -1 || key == -2 || key == -4)) {

                // start from the focused item when it is in view
                if (this.focusItem != null && this.focusItem.scrollable && this.isVisible(this.focusItem, this.getWidth2(), this.getHeight2())) {

                    // Navigation restarts from the visible focus item when the selection has moved
                    // past it in the direction of travel.
                    if ((!bForward && this.selectedItem.y <= this.focusItem.y) || (bForward && this.selectedItem.y > this.focusItem.y)) {
                        this.selectedItem = this.focusItem;

                    }

                }

                boolean itemFound = false;
                // follow the group chain while the item stays visible
                Item item = this.selectedItem;
                // Within a group, step along the group while the item stays visible, so one key
                // press leaves the whole group.
                while ((bForward && item.groupPrev != null) || (!bForward && item.groupNext != null)) {
                    if (!this.isVisible(item, this.getWidth2(), this.getHeight2())) break;
                    item = findNextItem(key, item);
                    itemFound = true;
                }
                if (!itemFound) item = findNextItem(key, item);

                while (item != null) {
                    boolean boo = false;
                    if (item.focusable) {
                        boo = true;
                    } else if (item.scrollable) {
                        if (bForward) {
                            if ((item.y) - (this.scrollOffset) < (this.clipTop)) {
                                // need to scroll up
                                this.scrollOffset -= scrollStep;
                                Item top = firstContentItem != null ? firstContentItem : lastItem;
                                if ((top.y - this.scrollOffset) > this.clipTop) this.scrollOffset = top.y - this.clipTop;
                                boo = true;
                            }
                        } else {
                            if ((item.y + item.getHeight()) - (this.scrollOffset) > (this.clipBottom)) {
                                // need to scroll down
                                this.scrollOffset += scrollStep;
                                Item bot = headerBoundary != null ? headerBoundary.prev : firstItem;
                                if ((bot.y + bot.getHeight() - this.scrollOffset) < this.clipBottom) this.scrollOffset = bot.y + bot.getHeight() - this.clipBottom;
                                boo = true;
                            }
                        }
                    }
                    if (boo) {
                        this.selectedItem = item;
                        if (item.focusable) {
                            this.focusItem = item;
                        }
                        break;
                    } else {
                        item = findNextItem(key, item);
                    }
                }
                if (item == null && this.wrapAround) {
                    // wrap around
                    item = bForward ? this.firstItem : this.lastItem;
                    // Wrapping downward jumps to the start of the list, so the scroll is reset to
                    // the top.
                    if (!bForward) this.scrollOffset = 0;

                    while (item != null) {
                        if (item.focusable) {
                            this.focusItem = item;
                            this.selectedItem = item;
                            break;
                        }
                        item = findNextItem(key, item);
                    }
                }

                if (oldFocusItem != this.focusItem) {
                    if (oldFocusItem != null) oldFocusItem.focusLost();
                    if (this.focusItem != null) this.focusItem.focusGained();
                }
            }

            // Any change of selection, even one made only by scrolling, re-scrolls, rebuilds the
            // commands and repaints.
            if (oldSelectedItem != this.selectedItem) {
                if (this.selectedItem.scrollable) {
                    this.scrollTo(this.selectedItem.y, (this.selectedItem.y + this.selectedItem.getHeight()));
                }
                this.updateScrollState();
                this.invalidateCommands();
                requestRepaint();
            }
        }
    }

    /**
     * Find the neighbouring item in the direction of the key.
     */
    private static Item findNextItem(int key, Item item) {
        if (item == null) return null;
        final Item cur = item;
        Item next = null;
        if (-3 == key && cur.prev != null) {
            // previous item
            next = cur.prev;
        } else if (-1 == key && cur.prev != null) {
            // previous item, skipping items on the same row
            next = cur.prev;
            while (next.prev != null) {
                final Item nextPrev = next.prev;
                // Up skips back over items of the same row until it reaches a full-width item or
                // one above and to the left of the start. This behaves as a row jump on
                // multi-column rows.
                if (nextPrev.focusable && !next.isFullWidth() && (next.y >= cur.y || next.x > cur.x)) {
                    next = nextPrev;
                } else break;
            }
        } else if (-4 == key && cur.next != null) {
            // next item
            next = cur.next;
        } else if (-2 == key && cur.next != null) {
            // next item, skipping items on the same row
            next = cur.next;
            while (next.next != null) {
                final Item nextP = next.next;
                if (nextP.focusable && !next.isFullWidth() && (next.y <= cur.y || next.x < cur.x)) {
                    next = nextP;
                } else break;
            }
        }
        return next;
    }

    /**
     * Handle key repeat events by forwarding to the focused item
     * or triggering handleKey if not consumed.
     *
     * @param keyCode the repeated key code
     */
    protected final synchronized void handleRepeat(final int keyCode) {
        // ignore repeats arriving within 250 ms of the last key press
        if (System.currentTimeMillis() - lastKeyTime < 250L) return;

        boolean handled = false;
        if (focusItem != null) handled = focusItem.keyRepeated(keyCode);
        if (!handled) this.handleKey(keyCode);
    }

    // ── Scrolling ──

    /**
     * Recompute hasMoreBelow from the content boundary and scroll position.
     */
    private void updateScrollState() {
        this.hasMoreBelow = false;
        // The last content row is the item just in front of the header boundary, or the tail item
        // when there is no header.
        Item start = headerBoundary != null ? headerBoundary.prev : firstItem;
        if (start != null) {
            int itemBottomInFrame = start.y + start.getHeight() - this.scrollOffset;
            if (itemBottomInFrame > this.clipBottom) this.hasMoreBelow = true;
        }
    }

    /**
     * Called by the timer. Fires item timers, the screen timeout
     * and advances the key repeat time.
     */
    protected final void tick() {
        final long now = System.currentTimeMillis();

        // fire item timers
        for (Item i = this.lastItem; i != null; i = i.next) {
            if (i.hasTimer() && i.getNextFireTime() <= now) {
                i.rescheduleTimer();
                i.onTimer(this.focusItem == i);
            }
        }

        // check timeout
        if (this.timeoutMillis != 0L) {
            if (this.timerNeedsStart) {
                // The first tick turns the relative duration into an absolute deadline. After that
                // the field holds a time stamp.
                this.timeoutMillis += now;
                this.timerNeedsStart = false;
            }

            if (now >= this.timeoutMillis) {
                // send the empty command to the listener on timeout, once: the timeout is cleared
                this.timeoutMillis = 0L;
                this.dispatchCommand(emptyCommand);
                return;
            }
        }

        // advance the key repeat time
        if (this.repeatInterval > -1 && this.nextRepeatTime < now) this.nextRepeatTime = now + this.repeatInterval;

    }

    /**
     * Called when the sub-menu confirms or cancels. Executes the chosen command
     * or shows this screen again.
     *
     * @param com    the selected command from the sub-menu
     * @param item   the focused item
     * @param screen the screen sending the command
     */
    public final void onCommand(final Command com, final Item item, final MenuScreen screen) {
        if (screen == this.subMenu && com == selectCommand) {
            // Sub-menu entry keys are indexes into visibleCommands, assigned when the sub-menu was
            // built.
            int index = Integer.parseInt(item.getKey());
            this.dispatchCommand(getCommandAt(visibleCommands, index));
        } else {
            // Cancel pressed, re-show parent
            AppController.backend.showScreen(this);
        }
        this.buildCommands(false);
        this.subMenu = null;
        dialogClosing = false;
    }

    public final Command[] getItemCommands(final Item item) {
        return null;
    }

    public final void onItemClick(final Item item) {
    }

    /**
     * Set the dirty flag so the next layout repositions all items.
     */
    public final void markDirty() {
        this.layoutDirty = true;
    }

    /**
     * Notify the listener about the item and repaint.
     *
     * @param item     the item to refresh
     * @param repaint  true to notify the listener
     */
    public final void refreshItem(final Item item, final boolean repaint) {
        this.redrawItem(item, repaint, false);
        this.requestRepaint();
    }

    /**
     * Notify the listener about the item and rebuild the commands.
     *
     * @param item    the item to refresh
     * @param repaint unused
     */
    public final void refreshItemFully(final Item item, final boolean repaint) {
        this.redrawItem(item, true, true);
    }

    /**
     * Internal: notify the listener and re-measure. Does not repaint.
     */
    final void redrawItem(final Item item, final boolean dirty, final boolean commandsOnly) {

        if (dirty) {
            // listener is used without a null check here, so clearListener must not come before a
            // refresh.
            this.listener.onItemClick(item);
            if (commandsOnly) this.invalidateCommands();
        }
        if (this.layoutDirty) {
            // With a dirty layout only the height is queried. The item itself is measured in the
            // next layout pass.
            this.getHeight2();
            return;
        }
        item.getHeight();

    }

    /**
     * Adjust scroll offset so the given pixel range is visible within the clip area.
     *
     * @param top    item top edge in pixels
     * @param bottom item bottom edge in pixels
     */
    final void scrollTo(final int top, final int bottom) {
        // The top check runs first and the bottom check second. For an item taller than the area,
        // its bottom edge ends up aligned.
        if (top - this.scrollOffset < this.clipTop) {
            this.scrollOffset = top - this.clipTop;
            this.scrollDirty = true;
        }

        if (bottom - this.scrollOffset > this.clipBottom) {
            this.scrollOffset = bottom - this.clipBottom;
            this.scrollDirty = true;
        }

        if (this.scrollDirty) {
            this.updateScrollState();
            this.requestRepaint();
        }
    }

    /**
     * Explicitly select an item, scroll it into view, and focus it.
     *
     * @param item the item to select and focus
     */
    public final void selectItem(final Item item) {
        this.layoutItems(this.getWidth2(), this.getHeight2());
        final int itemOldY = item.y;
        item.getHeight();
        this.selectedItem = item;
        if (item.focusable) this.focusItem = item;
        // For an item below clipTop, the scroll goes toward it without passing the end of the
        // content. space is how far the tail item overhangs clipBottom.
        if (itemOldY > this.clipTop) {
            final int itemBottom = this.firstItem.y + this.firstItem.getHeight();
            final int space = itemBottom - this.clipBottom;
            this.scrollOffset += (space > 0) ? Math.min(space, itemOldY - this.clipTop) : 0;
            this.scrollDirty = true;
            this.updateScrollState();
            this.requestRepaint();
        } else {
            this.showItem(item);
        }
    }

    // ── Command Dispatch ──

    private void dispatchCommand(final Command com) {
        if (this.focusItem != null) {
            // Return to this screen before handling the command, so an open sub-menu is dismissed.
            if (this.subMenu != null) {
                // sub-menu -> close it
                AppController.backend.showScreen(this);
                this.flushRepaint();
            }
            // The focused item gets the first chance at the command, and only commands it rejects
            // go to the listener.
            if (this.focusItem.handleCommand(com)) {
                this.refreshItem(this.focusItem, true);
                return;
            }
        }

        this.listener.onCommand(com, this.focusItem, this);
        System.gc();
    }

    // ── Private: Paint Helpers ──

    /** Set the background color for clearing the canvas. */
    private void applyBackColor(final Graphics g) {
        g.setColor(colorBackground);
    }

    /** Set the foreground color for the border/outline. */
    private static void applyFrameColor(final Graphics g) {
        g.setColor(colorBorder);
    }

    // ── Scrollbar ──

    /**
     * @param flag true to subtract the scrollbar width from getWidth2()
     */
    public final void setScrollbarVisible(final boolean flag) {
        this.reserveScrollbarSpace = flag;
    }

    public final int getWidth2() {
        int w;
        if (this.customWidth != -1) {
            w = this.customWidth;
        } else {
            w = super.getWidth2();
            if (this.reserveScrollbarSpace) w -= this.getScrollbarWidth();
        }
        return w;
    }

    /**
     * Returns content-area width accounting for the scrollbar strip (if any).
     *
     * @return drawable content width in pixels
     */
    public final int getUsableWidth() {
        final int w = super.getWidth2();
        return hasScrollbar ? w - getScrollbarWidth() : w;
    }

    /**
     * Set the scrollbar mode for this screen instance.
     *
     * @param mode 0 = arrows, 1 = scrollbar
     */
    public final void setScrollbarMode(final short mode) {
        this.scrollbarMode = mode;
    }

    /**
     * Set the scrollbar mode used by new instances to the scrollbar style.
     */
    public static void setDefaultScrollbarMode(final short mode) {
        defaultScrollbarMode = 1;
    }

    /**
     * Return scrollbar width including inset.
     *
     * @return scrollbar width in pixels
     */
    public final int getScrollbarWidth() {
        // 7 is the 5 px bar plus 2 px gap used in paint for mode 1. Mode 0 reserves the arrow
        // width plus 2 px.
        if (this.scrollbarMode == 1) return 7;
        if (this.scrollbarMode == 0) return scrollbarWidth + 2;
        return 0;
    }

    private void drawArrow(final Graphics g, final int x, final int y, final boolean up) {
        final int cx = x + scrollbarWidth / 2;
        g.setColor(colorBackground);
        int x1, y1, x2, x3, y2, y3;
        if (up) {
            x1 = cx;
            y1 = y;
            x2 = x;
            y2 = y + arrowHeight;
            x3 = x + scrollbarWidth;
            y3 = y2;
        } else {
            x1 = x;
            y1 = y;
            x2 = x + scrollbarWidth;
            y2 = y;
            x3 = cx;
            y3 = y + arrowHeight;
        }
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
        // shrink the triangle by one pixel for the inner fill
        if (up) {
            y1++;
            y3 = --y2;
            x2++;
            x3--;
        } else {
            y1 = ++y2;
            y3--;
            x1++;
            x2--;
        }
        g.setColor(colorArrow);
        if (up) drawTriangle(g, x2, y2, x3, y3, x1, y1);
        else drawTriangle(g, x1, y1, x2, y2, x3, y3);
    }

    /** Fill a triangle with the current color. */
    private static void drawTriangle(final Graphics g, final int x1, final int y1, final int x2, final int y2, final int x3, final int y3) {
        g.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    // ── Item Positioning ──

    /**
     * Position all items for the given area when the layout is dirty.
     *
     * @return true if a layout was done
     */
    private boolean layoutItems(final int w, final int h) {
        // Returns false with nothing changed while the layout is clean. Callers use the result to
        // decide whether to relayout for a scrollbar change.
        if (!this.layoutDirty) return false;
        this.clipTop = -1;
        this.clipBottom = 0;

        int curX = 0;
        int curY = 0;

        final int softkeyHeight;
        if (fontCommand.getHeight() > fontSmall.getHeight()) {
            softkeyHeight = getItemHeight(fontCommand);
        } else {
            softkeyHeight = getItemHeight(fontSmall);
        }

        // items from the header boundary on are stacked up from the soft-key bar
        if (this.headerBoundary != null) {
            // Items from firstItem back to the header boundary are stacked upward from just above
            // the soft-key bar, newest lowest.
            int hY = h - softkeyHeight;
            Item hIt = this.firstItem;
            while (hIt != this.headerBoundary.prev) {
                hY -= hIt.getHeight();
                hIt.x = 0;
                hIt.y = hY;
                hIt = hIt.prev;
            }

        }

        Item item = this.lastItem;
        int rowHeight = 0;
        this.contentHeight = 0;

        while (item != this.headerBoundary) {
            // Floating items take no space in the flow. They are positioned as overlays.
            if (item.isFloating()) {
                item = item.next;
                continue;
            }

            // measure item width
            int iw = item.isFullWidth() ? w : item.getWidth();
            iw = (iw > w) ? w : iw;
            final short alignment = item.getAlignment();
            // Wrap to a new line when the item does not fit. The previous item's height is used as
            // the line height, and the previous item is marked as ending its line.
            if (curX + iw > w) {
                // line wrap
                curY += item.prev.getHeight();
                if (item.scrollable) this.contentHeight += item.prev.getHeight();
                curX = 0;
                item.prev.lineBreak = true;
            }
            if (!this.centerItems) {
                if (alignment == 3) curX = (w - item.getWidth()) / 2;
                else if (alignment == 2) curX = w - item.getWidth();
            }
            item.x = curX;
            item.y = curY;
            // The last item, full-width items and row breakers close the row. They add the tallest
            // height seen in that row to curY and contentHeight.
            if (!item.isFullWidth() && !item.breaksRow() && item.next != null) {
                curX += iw;
                if (item.getHeight() > rowHeight) rowHeight = item.getHeight();
            } else {
                if (item.getHeight() > rowHeight) rowHeight = item.getHeight();
                curY += rowHeight;
                if (item.scrollable) this.contentHeight += rowHeight;
                rowHeight = 0;
                curX = 0;
            }
            item = item.next;
        }
        if (this.firstContentItem != null) {
            this.getHeight2();
            this.clipTop = this.firstContentItem.y;
            int clipBottomEnd;
            int adjust;
            if (this.headerBoundary != null) {
                clipBottomEnd = this.headerBoundary.y;
                adjust = 1;
            } else {
                clipBottomEnd = this.getHeight2();
                adjust = this.embedded ? 0 : softkeyHeight;
            }
            // Content ends one pixel above the header block. With no header it ends above the
            // soft-key bar, which an embedded screen does not reserve.
            this.clipBottom = clipBottomEnd - adjust;

            // A scrollbar is shown only when the content is taller than a non-empty clip area and
            // scrollbars are allowed.
            this.hasScrollbar = (this.clipBottom - this.clipTop) > 0 && this.contentHeight > (this.clipBottom - this.clipTop) && this.allowScrollbar;

            if (this.centerItems) {
                item = this.firstContentItem;
                while (item != this.headerBoundary) {
                    if (!item.isFullWidth()) {
                        // center the row of items with the same y-position
                        int core_start_x = item.x;
                        Item itemEnd = item;
                        while (itemEnd != this.headerBoundary) {
                            if (itemEnd.breaksRow()) break;
                            if (itemEnd.next == null) break;
                            if (itemEnd.y != itemEnd.next.y) break;
                            itemEnd = itemEnd.next;
                        }
                        final int end_x = itemEnd.x + itemEnd.getWidth() - core_start_x;
                        // Example: two 40 px items in a 200 px row give a shift of (200 - 80) / 2
                        // = 60.
                        final int adv = (w - end_x) / 2;
                        Item itemMoveX = item;

                        while (true) {
                            if (itemMoveX == itemEnd.next) break;
                            itemMoveX.x = itemMoveX.x + adv;
                            itemMoveX = itemMoveX.next;
                        }
                        item = itemEnd.next;
                    } else {
                        item = item.next;
                    }
                }
                if (this.headerBoundary != null) {
                    item = this.headerBoundary.prev;
                    clipBottomEnd = this.headerBoundary.y;
                } else {
                    item = this.firstItem;
                    clipBottomEnd = this.getHeight2() - softkeyHeight;
                }
                // Leftover space under the last content row is split, so the block moves down by
                // half. Example: 50 px of slack moves every content item 25 px down.
                final int slack = clipBottomEnd - (item.y + item.getHeight());
                if (slack > 0) {
                    // center the content block vertically when there is slack
                    final int shiftDelta = slack / 2;
                    this.clipBottom += shiftDelta;
                    item = this.firstContentItem;
                    while (item != this.headerBoundary) {
                        item.y += shiftDelta;
                        item = item.next;
                    }
                }
            }
        }

        if (this.clipTop < 0) this.clipTop = 0;

        if (this.hasScrollbar) {
            this.buildCommands(false);
        }

        this.updateScrollState();
        return true;
    }

    // ── Command Helpers ──

    private static Command getCommandAt(final Vector vector, final int index) {
        return (Command) vector.elementAt(index);
    }

    private Command createCommand(final String ff, final int type) {
        return new Command(ff, type, this.commandCounter++);
    }

    private Command createCommand(final String ff, final String longFF, final int type) {
        return new Command(ff, longFF, type, this.commandCounter++);
    }

    /**
     * Has no effect while inSubMenu is set, so a build that is iterating visibleCommands keeps its
     * data.
     */
    private void invalidateCommands() {
        if (!this.inSubMenu) {
            this.commandsBuilt = false;
            this.leftCommand = null;
            this.middleCommand = null;
            this.rightCommand = null;
            this.visibleCommands = null;
            this.layoutDirty = true;
        }
    }

    /**
     * Build the soft-key commands, and so the labels painted, from the command list and focused
     * item.
     *
     * @param rebuild true to rebuild even if the commands are current
     */
    public final boolean setSoftkeysVisible(final boolean rebuild) {
        return this.buildCommands(rebuild);
    }

    /**
     * Collect the commands of the focused item, the listener and the screen,
     * dropping listener duplicates by label, and assign the soft keys.
     */
    private boolean buildCommands(final boolean rebuild) {
        // Without rebuild, commands already built are kept.
        if (!rebuild && this.visibleCommands != null) {
            return false;
        }
        Command leftSoftKey = null, rightSoftKey = null, menuSoftKey = null;

        this.visibleCommands = null;

        Command[] itemCommands = null;
        Command itemBackCommand = null;

        // commands of the current item
        if (this.focusItem != null && this.isVisible(this.focusItem, this.getWidth2(), this.getHeight2())) {
            itemCommands = this.focusItem.getCommands();
            itemBackCommand = this.focusItem.getBackCommand();
        }

        this.visibleCommands = new Vector();

        this.defaultCommand = null;

        if (this.focusItem != null) {

            // add current item commands
            addAllUnique(itemCommands, this.visibleCommands, true);

            if (this.defaultCommand == null && itemCommands != null && itemCommands.length > 0) {
                this.defaultCommand = itemCommands[0];
            }

            if (this.listener != null && this.isVisible(this.focusItem, this.getWidth2(), this.getHeight2())) {
                final Command[] listenerCommands = this.listener.getItemCommands(this.focusItem);

                if (this.visibleCommands != null && !this.visibleCommands.isEmpty() && listenerCommands != null) {
                    for (int i = 0; i < listenerCommands.length; ++i) {

                        // Removing item commands that share a label with a listener command keeps
                        // the listener's version. After a removal j stays, for the element that
                        // moves into slot j.
                        for (int j = 0; j < this.visibleCommands.size(); ++j) {
                            // remove item commands with the same label as a listener command
                            if (listenerCommands[i].getLabel().compareTo(((Command) this.visibleCommands.elementAt(j)).getLabel()) == 0) {
                                this.visibleCommands.removeElementAt(j--);
                            }
                        }
                    }
                }

                addAllUnique(listenerCommands, this.visibleCommands, true);

                if (this.commandLevel >= LEVEL_ITEM && this.defaultCommand == null && listenerCommands != null && listenerCommands.length > 0) {
                    this.defaultCommand = listenerCommands[0];
                }
            }
        }

        // add screen commands
        for (int commandIndex = 0; commandIndex < this.commands.size(); ++commandIndex) {
            this.visibleCommands.addElement(this.commands.elementAt(commandIndex));

            // Screen commands become the default only at commandLevel 2 or above. Item commands
            // take priority at LEVEL_ITEM.
            if (this.commandLevel >= defaultLevelThreshold && this.defaultCommand == null && commandIndex == 0) {
                // the 1st command becomes the default command
                this.defaultCommand = (Command) this.commands.elementAt(commandIndex);
            }
        }

        final int availableCommands = this.visibleCommands.size();
        int appliedCommands = 0;

        // take first command
        if (availableCommands > 0 && this.commandLevel >= LEVEL_ITEM && this.visibleCommands.size() > 0) {
            leftSoftKey = getCommandAt(this.visibleCommands, 0);
            appliedCommands++;
        }

        // more than one remaining command goes into the menu
        if (availableCommands - appliedCommands > 1) {
            menuSoftKey = menuCommand;
        } else if (availableCommands - appliedCommands == 1) {
            menuSoftKey = getCommandAt(this.visibleCommands, appliedCommands);
        }

        // take back command
        if (itemBackCommand != null) {
            rightSoftKey = itemBackCommand;
            this.visibleCommands.addElement(this.backCommand);
        } else {
            rightSoftKey = this.backCommand;
        }

        if (leftSoftKey != null) assignCommand(leftSoftKey, -6);
        assignCommand(rightSoftKey, -7);
        // menuSoftKey is assigned after leftSoftKey to the same key, so when both exist the menu
        // or the second command replaces the first.
        if (menuSoftKey != null) assignCommand(menuSoftKey, -6);

        this.commandsBuilt = true;
        return true;

    }

    private void assignCommand(final Command com, final int type) {
        switch (type) {
            case -7: this.rightCommand  = com; return;
            case -6: this.leftCommand   = com; return;
            case -5:
            case 10000: this.middleCommand = com; break;
            default: break;
        }
    }

    private static void addAllUnique(final Object[] sources, final Vector destination, final boolean allowDuplicates) {
        if (sources != null) {
            for (int j = 0; j < sources.length; ++j) {
                // Adding is by identity, so a Command already present is not added twice. The
                // allowDuplicates flag is not read.
                if (sources[j] != null && destination.indexOf(sources[j]) == -1) {
                    destination.addElement(sources[j]);
                }
            }
        }
    }

    // ══════════════════════════════════════════════════════════════
    // Overlay items (drawn on top of every screen)
    // ══════════════════════════════════════════════════════════════

    /**
     * Set the image index used by new screens.
     *
     * @param imageIndex the image index, or -1 for none
     */
    public static void setDefaultImageIndex(final int imageIndex) {
        defaultImageIndex = imageIndex;
    }

    /**
     * Add a floating item as an overlay, linked via its next/prev fields.
     *
     * @param item the item to overlay
     */
    public static void addOverlay(final Item item) {
        if (item == null) return;
        // Only floating items can be overlays, because layoutItems skips them and paint places
        // them separately.
        if (!item.isFloating()) return;
        if (overlayHead == null) {
            overlayHead = item;
            overlayTail = item;
            item.next = null;
        } else {
            Item i = overlayHead;
            while (i != null) {
                // Adding an item that is already in the list does nothing, so the next chain is
                // not made circular.
                if (i == item) return; // already present
                i = i.next;
            }
            overlayTail.next = item;
            item.prev = overlayTail;
            overlayTail = item;
        }
    }

    /**
     * Remove an overlay item from the overlay list.
     *
     * @param item the overlay item to remove
     */
    public static void removeOverlay(final Item item) {
        if (item == null) return;
        if (overlayHead == item) overlayHead = item.next;
        if (overlayTail == item) overlayTail = item.prev;
        if (item.next != null) item.next.prev = item.prev;
        if (item.prev != null) item.prev.next = item.next;
        item.next = null;
        item.prev = null;
    }

    /** Clear the arrow pressed state. */
    public static void clearArrowPressed(final boolean flag) {
        arrowPressed = false;
    }

    /**
     * set the default title of the menuscreen (the provider's theme)
     */
    public static void setTheme(final String newTitle) {
        defaultTitle = newTitle;
    }

    public final int getMode() {
        return this.mode;
    }

    /**
     * set the mode for new menuscreens (the provider's theme)
     */
    public static void setTheme(final short mode) {
        defaultMode = mode;
    }

    /**
     * set the default selected item
     */
    public static void setDefaultSelection(final int resourceId) {
        defaultSelection = resourceId;
    }

    public static void loadColors() {
        colorBorder = Localizer.getColor(9);
        colorBackground = Localizer.getColor(0);
        colorArrow = Localizer.getColor(26);
        colorSeparator = Localizer.getColor(44);
        colorSelection = Localizer.getColor(43);
        colorScrollThumb = Localizer.getColor(29);
        colorFocus = Localizer.getColor(32);
        colorHeader = Localizer.getColor(34);
        colorMarker = Localizer.getColor(14);
        colorShadow = Localizer.getColor(15);
        colorPressed = Localizer.getColor(17);
        colorDisabled = Localizer.getColor(18);
        colorHint = Localizer.getColor(16);
        colorBottomBar = Localizer.getColor(12);
        Localizer.getColor(10);
        Localizer.getColor(39);

        colorPressedText = Localizer.getColor(6);
        colorButtonPressed = Localizer.getColor(5);
        colorBarFill = Localizer.getColor(3);
        colorBarLine = Localizer.getColor(4);
        colorItemText = Localizer.getColor(19);
        colorItemAlt = Localizer.getColor(20);
        colorLabel = Localizer.getColor(31);
        colorLink = Localizer.getColor(33);
        colorWarning = Localizer.getColor(13);
        Localizer.getColor(37);
        colorMenuItem = Localizer.getColor(28);
        colorTitle = Localizer.getColor(2);
        colorOverlay = Localizer.getColor(22);
        colorTheme = Localizer.getColor(21);
        colorSubtext = Localizer.getColor(30);
        Localizer.getColor(25);
        colorGray = Localizer.getColor(38);
        colorBlue = Localizer.getColor(45);
        colorExtra1 = Localizer.getColor(1);
        Localizer.getColor(24);
        Localizer.getColor(27);
        Localizer.getColor(11);
        Localizer.getColor(35);
        Localizer.getColor(36);
        colorFooter = Localizer.getColor(8);
        colorFooterText = Localizer.getColor(7);
        Localizer.getColor(40);
        colorExtra2 = Localizer.getColor(41);
        colorExtra3 = Localizer.getColor(42);
        colorAccent = Localizer.getColor(23);
    }

    /**
     * set the fonts of the application
     */
    public static void setFonts(
            final Font defaultFont, final Font fontMedium, 
            final Font fontLarge, final Font fontSmall, 
            final Font fontCommand, final Font fontHeader,
            final Font fontTitle, final Font fontFooter, 
            final Font labelFont) {
        MenuScreen.defaultFont = defaultFont;
        MenuScreen.fontMedium = fontMedium;
        MenuScreen.fontLarge = fontLarge;
        MenuScreen.fontSmall = fontSmall;
        MenuScreen.fontCommand = fontCommand;
        MenuScreen.fontHeader = fontHeader;
        MenuScreen.fontTitle = fontTitle;
        MenuScreen.fontFooter = fontFooter;
        MenuScreen.labelFont = labelFont;
    }

    /** Force the static commands to be created again by the next screen. */
    public static void resetStaticCommands(final boolean flag) {
        commandsLoaded = false;
    }

    public static void setModalActive(final boolean active) {
        if (active) {
            modalActive = true;
            return;
        }
        modalActive = false;
    }

    public static boolean isModalActive() {
        return modalActive;
    }

    public static void resetTrimLeft(final boolean enabled) {
        trimLeft = false;
    }

    public static String trimText(final String text, final int maxWidth) {
        return trimTextToWidth(defaultFont, text, maxWidth);
    }

    public static String trimTextToWidth(final Font font, final String text, final int maxWidth) {
        return trimTextWithSuffix(font, text, maxWidth, truncationSuffix);
    }

    public static String trimTextWithSuffix(final Font font, final String text, final int maxWidth, final String suffixOverride) {
        if (text == null) return "";
        int charW = font.stringWidth(text);
        if (charW <= maxWidth) {
            return text;
        }
        final int textLengthLimit = text.length() - 1;
        String suffix = suffixOverride;
        // The empty check is reached only after the width test. An empty string returns early in
        // practice.
        if (text.length() == 0) return "";

        if (trimLeft) {
            // append the end part of the string, up to a quarter of the width, to the suffix
            String tail;
            int ix = textLengthLimit;
            tail = text.substring(ix);
            // In trim-left mode the suffix gets the string's tail, at least a quarter of maxWidth
            // wide, so the end of the text stays visible after the ellipsis.
            final int _maxWidth = maxWidth / 4;
            int currentW;
            while (ix > 0) {
                currentW = font.stringWidth(tail);
                if (currentW < _maxWidth) {
                    --ix;
                    tail = text.substring(ix);
                } else {
                    break;
                }
            }
            suffix = suffix + tail;
        }

        // keep the longest prefix that fits in front of the suffix
        charW = font.stringWidth(suffix);
        String visibleW = text;
        final int _maxWidth = maxWidth - charW;
        for (int currentW = 1; currentW <= text.length(); currentW++) {
            // This keeps the longest prefix that is strictly narrower than maxWidth minus the
            // suffix width. Example: width 100 with a 12 px "..." keeps characters while the
            // prefix is under 88 px.
            if (font.stringWidth(text.substring(0, currentW)) >= _maxWidth) {
                visibleW = text.substring(0, currentW - 1);
                break;
            }
        }

        return visibleW + suffix;
    }

    /**
     * Create the static commands and default fonts on first call.
     * Subsequent calls are no-ops.
     */
    private static synchronized void initCommands(final boolean force) {
        if (commandsLoaded) return;
        if (defaultFont == null) {
            Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
            defaultFont = font;
            fontFooter = font;
            fontTitle = font;
            fontHeader = font;
            fontMedium = font;
            fontLarge = font;
            fontSmall = font;
            fontCommand = font;
            labelFont = font;
        }
        try {
            selectCommand = new Command(Localizer.getString(194), Command.OK, 1);
            deleteCommand = new Command(Localizer.getString(180), Command.CANCEL, 9);
            closeCommand = new Command(Localizer.getString(178), Command.BACK, 1);
            exitCommand = new Command(Localizer.getString(191), Command.OK, 1);
            OK = confirmCommand = new Command(Localizer.getString(184), Command.EXIT, 14);
            sendCommand = new Command(Localizer.getString(188), Command.SCREEN, 1);
            attachCommand = new Command(Localizer.getString(196), Command.SCREEN, 1);
            CANCEL = cancelCommand = new Command(Localizer.getString(181), Command.BACK, 1);
            openCommand = new Command(Localizer.getString(194), Command.SCREEN, 1);
            menuCommand = new Command(Localizer.getString(192), Command.SCREEN, 1);
            replyCommand = new Command(Localizer.getString(Localizer.REPLY), Command.SCREEN, 1);
            forwardCommand = new Command(Localizer.getString(179), Command.SCREEN, 1);
            moveCommand = new Command(Localizer.getString(195), Command.SCREEN, 1);
            saveCommand = new Command(Localizer.getString(200), Command.SCREEN, 1);
            emptyCommand = new Command("", Command.SCREEN, 1);
        } catch (Exception e) {
        }
        // One arrow-key scroll step equals one line of the default font.
        scrollStep = defaultFont.getHeight();

        commandsLoaded = true;
    }

    /**
     * Add a key handler item to the screen.
     * Handlers receive key events not consumed by the focused item or the commands.
     *
     * @param h the item to add as handler
     */
    public final void addHandler(final Item h) {
        if (this.handlers == null) {
            this.handlers = new Item[]{h};
            return;
        }
        // The new array is typed FormItem[], so every handler after the first must be a FormItem.
        final Item[] grown = new FormItem[this.handlers.length + 1];
        System.arraycopy(this.handlers, 0, grown, 0, this.handlers.length);
        grown[grown.length - 1] = h;
        this.handlers = grown;
    }

    public static void showDialog(final MenuScreen owner, final FormItem dialogBody, final int dialogType, final boolean alertMode) {
        // create modal character picker screen
        char[] sourceText;
        int scrollbarSpace = 0;
        int titleGap = 0;
        int cellIndex = 0;
        int partialRow = 0;
        // Only one dialog exists at a time. The static field is replaced with each call.
        dialog = new MenuScreen(owner, (byte) 0);
        dialog.embedded = true;
        dialog.owner = owner;
        dialog.dialogBody = dialogBody;
        dialog.reset();
        dialog.setCentered(false);
        dialog.wrapAround = true;
        dialog.scrollbarMode = 1;
        // inSubMenu stays set while the dialog is built, so its commands are not invalidated on
        // each insert. It is cleared and the commands are built once the dialog is shown.
        dialog.inSubMenu = true;
        dialog.insertCommand(selectCommand, 99);
        dialog.setBackCommand(closeCommand);

        switch (dialogType) {
            case 0:
                sourceText = null;
                break;
            case 1:
                sourceText = null;
                break;
            case 2:
                sourceText = symbolChars;
                break;
            case 3:
                sourceText = null;
                break;
            default:
                sourceText = new char[]{'E', 'R', 'R', 'O', 'R'};
                break;
        }

        // Types 0, 1 and 3 leave sourceText null, so they get past this point only in alertMode,
        // and then only until sourceText.length is read.
        if (!alertMode) {
            // drop the first line break
            StringBuffer sbc = new StringBuffer(sourceText.length);
            sbc.append(sourceText);
            int newline;
            if ((newline = sbc.toString().indexOf(10)) >= 0) {
                sbc.deleteCharAt(newline);
                sourceText = sbc.toString().toCharArray();
            }
        }

        // Cells are square and sized to fit both a line of text and a 'W'.
        final int itemWH = Math.max(defaultFont.getHeight() + 4, defaultFont.charWidth('W') + 4);
        // The grid fits a 116 x 146 px box. Example: itemWH 20 gives 5 columns and 7 rows, and the
        // 36 symbols need 8 rows, so 7 are shown and a scrollbar is reserved.
        final int numItemsXC = (116 - 116 % itemWH) / itemWH;
        final int numItemsC = (146 - 146 % itemWH) / itemWH;
        int numRowsC = numItemsC;

        if (sourceText.length > 0) {
            numRowsC = Math.min(numRowsC, sourceText.length / numItemsXC);
            if ((sourceText.length % numItemsXC) > 0) numRowsC++;
        }

        numRowsC = Math.min(numItemsC, numRowsC);

        String body = AppController.backend.getTitle();
        if (StringUtil.isEmpty(body)) {
            body = "";
        }

        // The body text is cut to one grid row of characters.
        if (body.length() > numItemsXC) {
            body = body.substring(0, numItemsXC);
        }
        if (!alertMode) {
            StringBuffer sb = new StringBuffer(body.length());
            sb.append(body);
            int newline;
            if ((newline = sb.toString().indexOf(10)) >= 0) {
                sb.deleteCharAt(newline);
                body = sb.toString();
            }
        }
        if (sourceText.length > 0) {
            FormItem[] cells;
            if (body.length() > 0) {
                cells = new FormItem[sourceText.length + body.length() + 1];
            } else {
                cells = new FormItem[sourceText.length];
            }

            // reserve scrollbar width when the rows do not fit
            if ((sourceText.length % numItemsXC) > 0) partialRow = 1;
            if ((sourceText.length / numItemsXC) + partialRow > numRowsC) {
                scrollbarSpace = 7;
            } else if (body.length() > 0 && ((sourceText.length / numItemsXC) + partialRow + 1 > numRowsC)) {
                scrollbarSpace = 7;
            }

            // the body text row comes first, followed by a spacer
            if (body.length() > 0) {
                // Body characters are added last first. The list inserts each at the tail, so they
                // come out in reverse text order.
                for (int i = body.length() - 1; i >= 0; --i) {
                    final Character c = new Character(body.charAt(i));
                    cells[cellIndex] = FormItem.createCharCell(dialog, c, true, false, itemWH, itemWH, false);
                    ++cellIndex;
                }
                // The spacer spans the full grid width plus the scrollbar, which forces the symbol
                // cells onto a new row.
                cells[cellIndex] = FormItem.createSpacer(dialog, 2, numItemsXC * itemWH + scrollbarSpace + 1, false);
                titleGap = 2;
                ++cellIndex;
            }

            for (int i = 0; i < sourceText.length; ++i) {
                final Character c = new Character(sourceText[i]);
                cells[cellIndex + i] = FormItem.createCharCell(dialog, c, true, false, itemWH, itemWH, true);
            }
            dialog.addItems(cells, true);
        }

        final int left_x = (ScreenHelper.getScreenWidth() - (numItemsXC * itemWH + scrollbarSpace)) / 2;
        // The dialog sits just above the soft-key bar, and the grid is centred horizontally.
        final int top_y = ScreenHelper.getScreenHeight() - getItemHeight(fontSmall) - numRowsC * itemWH - titleGap - 1;

        dialog.setBounds(left_x, top_y, numItemsXC * itemWH + scrollbarSpace + 2, numRowsC * itemWH + titleGap);

        // push the dialog
        AppController.backend.showScreen(dialog);
        dialog.inSubMenu = false;
        dialog.buildCommands(true);

    }

    public static void hideDialog() {
        // hideDialog and clearDialog assume a dialog exists. They clear it only when it has an
        // owner.
        if (dialog.owner != null) {
            AppController.backend.showScreen(dialog.owner);
            dialog = null;
        }
    }

    public static void clearDialog() {
        if (dialog.owner != null) {
            dialog = null;
        }
    }

    public static boolean isDialogShowing() {
        return dialog != null;
    }

}
