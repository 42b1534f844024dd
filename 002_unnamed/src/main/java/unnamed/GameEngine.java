package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

/**
 * The game screen: the one concrete class of the canvas chain. GameEngine.instance,
 * GameEngine.current and GameMidlet.screen are this one object. GameMidlet shows it once the
 * subscription check lets the game run; the loop thread then calls onFrame and drawContent for
 * the current state.
 */
public class GameEngine extends MenuScreen implements ResourceLoader {
    /** The string table, read a section at a time by loadStrings. */
    static final String TEXT_FILE = "/strings.dat";

    /** The first state; the menus and the game add theirs (in state 8 the player aims). */
    public static final int STATE_START = 0;
    /** The menus' states. The main menu's "play" leads to STATE_NEW_GAME, where a game begins. */
    public static final int STATE_TITLE = 1;
    public static final int STATE_MENU = 2;
    public static final int STATE_OPTIONS = 3;
    public static final int STATE_HELP = 4;
    public static final int STATE_ABOUT = 5;
    /** Switches the sound on or off and shows the options again. */
    public static final int STATE_SOUND = 6;
    public static final int STATE_NEW_GAME = 7;
    /** Ends the game loop, and with it the MIDlet. */
    public static final int STATE_EXIT = -1;

    /**
     * Texts of the menus in section 0: the title page (9, its text 10), the soft-key labels
     * (11-13), the main menu (14, entries 15-19), the options (20, sound on 21 or off 22), help
     * (23, paragraphs 24-39) and about (40, its text 41).
     */
    static final int TEXT_TITLE = 9;
    static final int TEXT_SELECT = 11;
    static final int TEXT_BACK = 12;
    static final int TEXT_EXIT = 13;
    static final int TEXT_MENU = 14;
    static final int TEXT_OPTIONS = 20;
    static final int TEXT_SOUND_ON = 21;
    static final int TEXT_SOUND_OFF = 22;
    static final int TEXT_HELP = 23;
    static final int HELP_PARAGRAPHS = 16;
    static final int TEXT_ABOUT = 40;

    public static GameEngine instance;
    public static GameEngine current;
    /** The soft-key labels are drawn. */
    public static boolean showLabels;
    /** The opponent always takes its first preset, so that a game can be replayed. */
    public static boolean deterministic;

    public GameFlags flags = new GameFlags();
    public AnimationCache cache = new AnimationCache();
    /** Set by the JAD attribute UNITYDEMOMODE=Y. */
    public boolean demoMode;
    private int state = STATE_START;
    private int screenId;
    private int resultType;
    private final Random random = new Random();
    private final TextMeasure bodyFont = new TextMeasure(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    private final TextMeasure smallFont = new TextMeasure(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
    private final TextMeasure narrowFont = new TextMeasure(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
    private Image splash;
    /** The menu or text page of the menu states. */
    private RecordBuffer page = new RecordBuffer();

    public GameEngine() {
        // Runs before GameMidlet's constructor, so GameMidlet.instance is not set yet.
        instance = this;
        current = this;
        lock = new Object();
        players = new Player[0];
        currentIndex = -1;
        enabled = true;
        showLabels = true;
        setFont(bodyFont);
    }

    public void enableDemoMode() {
        demoMode = true;
    }

    public int getState() {
        return state;
    }

    /** The screen MenuScreen draws: -4096 is the title, 54-60 the scorecard and profile screens. */
    public int getScreenId() {
        return screenId;
    }

    /** The match result: 0, 1 or 2 (texts 342-344). */
    public int getResultType() {
        return resultType;
    }

    public Random getRandom() {
        return random;
    }

    public TextMeasure getFont() {
        return bodyFont;
    }

    public TextMeasure getSmallFont() {
        return smallFont;
    }

    public TextMeasure getNarrowFont() {
        return narrowFont;
    }

    public Image getIcon() {
        return ResourceLoader2.load("/header.png");
    }

    protected Image getBackgroundImage() {
        return splash;
    }

    /** Draws the header and gives its bottom edge. */
    public int getTopOffset(Graphics g) {
        g.drawImage(getIcon(), 0, 0, 20);
        return getIcon().getHeight();
    }

    public Image getImage(int id) {
        return cache.getImage(id);
    }

    public byte[] loadResource(int id) {
        return cache.getBytes(id);
    }

    /** The name a player starts with: the name of the player's character. */
    public String getDefaultName() {
        return flags.layers[0].caption;
    }

    public char[][] loadStrings(int section) {
        return loadSection(TEXT_FILE, section);
    }

    public void onFrame(int interval) {
        switch (state) {
            case STATE_START:
                // Images load once the MIDlet runs: MicroEmulator finds none in its constructor.
                cache.loadBytes(26, "/26.png");
                cache.loadImage(130, "/arrowLeft.png");
                cache.loadImage(131, "/arrowRight.png");
                setState(STATE_TITLE);
                break;
            case STATE_TITLE:
                if (isPressed(22)) {
                    setState(STATE_EXIT);
                } else if (isPressed(14) || isPressed(21)) {
                    setState(STATE_MENU);
                }
                break;
            case STATE_MENU:
            case STATE_OPTIONS:
                // UP and DOWN move the selection as far as the first or last entry; FIRE takes it.
                if (isPressed(15) || isPressed(16)) {
                    int entry = page.getOffset() + (isPressed(15) ? -1 : 1);
                    page.setOffset(Math.max(0, Math.min(entry, page.getGroups().length - 1)));
                } else if (isPressed(14) || isPressed(21)) {
                    setState(page.getCurrent());
                } else if (isPressed(22) && state == STATE_OPTIONS) {
                    setState(STATE_MENU);
                }
                break;
            case STATE_HELP:
            case STATE_ABOUT:
                if (isPressed(15) || isPressed(16)) {
                    scroll(isPressed(15) ? -1 : 1);
                } else if (isPressed(14) || isPressed(21) || isPressed(22)) {
                    setState(STATE_MENU);
                }
                break;
        }
    }

    /** Enters a state; a menu state lays out its page. */
    private void setState(int next) {
        if (next == STATE_EXIT) {
            running = false;
            return;
        }
        if (next == STATE_SOUND) {
            setEnabled(!enabled);
            next = STATE_OPTIONS;
        }
        state = next;
        titleText = null;
        footerText = getEntry(TEXT_BACK, getTable(), 0);
        switch (next) {
            case STATE_TITLE:
                titleText = getEntry(TEXT_SELECT, getTable(), 0);
                footerText = getEntry(TEXT_EXIT, getTable(), 0);
                showPage(-4096, -3, TEXT_TITLE, new int[] {TEXT_TITLE + 1}, new int[1]);
                break;
            case STATE_MENU:
                showPage(-2, -2, TEXT_MENU, new int[] {TEXT_MENU + 1, TEXT_MENU + 2, TEXT_MENU + 3, TEXT_MENU + 4, TEXT_MENU + 5},
                        new int[] {STATE_NEW_GAME, STATE_OPTIONS, STATE_HELP, STATE_ABOUT, STATE_EXIT});
                break;
            case STATE_OPTIONS:
                showPage(-2, -2, TEXT_OPTIONS, new int[] {enabled ? TEXT_SOUND_ON : TEXT_SOUND_OFF, TEXT_BACK},
                        new int[] {STATE_SOUND, STATE_MENU});
                break;
            case STATE_HELP:
                int[] texts = new int[HELP_PARAGRAPHS];
                for (int i = 0; i < texts.length; ++i) {
                    texts[i] = TEXT_HELP + 1 + i;
                }
                showPage(-8, -8, TEXT_HELP, texts, new int[texts.length]);
                break;
            case STATE_ABOUT:
                showPage(-3, -3, TEXT_ABOUT, new int[] {TEXT_ABOUT + 1}, new int[1]);
                break;
        }
    }

    /**
     * Lays out a page of the given base under its title text: one group a text, wrapped, each
     * with the state its entry leads to.
     */
    private void showPage(int screen, int base, int title, int[] texts, int[] states) {
        RecordBuffer buffer = new RecordBuffer();
        buffer.setBase(base);
        buffer.setNames(new char[][] {getEntry(title, getTable(), 0)});
        buffer.setGroupCount(texts.length);
        for (int i = 0; i < texts.length; ++i) {
            buffer.setGroup(i, wrapText(getEntry(texts[i], getTable(), 0), null), states[i]);
        }
        layoutItems(buffer, page.getBase());
        page = buffer;
        screenId = screen;
    }

    public void drawContent(Graphics g) {
        if (state > STATE_START && state < STATE_NEW_GAME) {
            drawScreen(g, page, screenId);
        } else {
            g.setColor(0);
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    public int frameInterval() {
        return 50;
    }

    /** Only the two codes of GameLoop are registered. */
    public void onItemSelected(String code) {
    }

    /** UP, DOWN, LEFT, RIGHT and FIRE also answer to the keys 2, 8, 4, 6 and 5. */
    public int parentKey(int key) {
        switch (key) {
            case 14:
                return 5;
            case 15:
                return 2;
            case 16:
                return 8;
            case 17:
                return 4;
            case 18:
                return 6;
            default:
                return -1;
        }
    }

    /** Redraws the screen while the loop is paused. */
    public void draw() {
        repaint();
    }

    public void release() {
        for (int i = 0; i < players.length; ++i) {
            if (players[i] != null) {
                players[i].close();
            }
        }
    }

    public void onTextChanged() {
    }

    public void onSoftLeftKey() {
    }

    public void onSoftRightKey() {
    }
}
