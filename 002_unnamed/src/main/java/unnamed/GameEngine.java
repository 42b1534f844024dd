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
    private Image header;
    private Image splash;

    public GameEngine() {
        // Runs before GameMidlet's constructor, so GameMidlet.instance is not set yet.
        instance = this;
        current = this;
        lock = new Object();
        players = new Player[0];
        currentIndex = -1;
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
        return header;
    }

    protected Image getBackgroundImage() {
        return splash;
    }

    /** Draws the header and gives its bottom edge. */
    public int getTopOffset(Graphics g) {
        g.drawImage(header, 0, 0, 20);
        return header.getHeight();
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
    }

    public void drawContent(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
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
