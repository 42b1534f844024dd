package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The title screen, the menus and text pages, the sound option and exit, from the title screen
 * past the Buy prompt by its Play command.
 */
public class BowlingMenuTest {
    /**
     * Key codes as the game reads them.
     */
    private static final int UP = -1, DOWN = -2, FIRE = -5, SOFT_RIGHT = -7;
    private BowlingRun run;
    private Object engine;

    @Before
    public void setUp() throws Throwable {
        run = BowlingRun.firstRun();
        engine = run.engine();
        run.press("Play");
        BowlingRun.await("title", () -> {
            // Waits for the title state with screen -4096, the title screen asserted below.
            try { return run.state() == GameEngine.STATE_TITLE && screen() == -4096; } catch (Throwable e) { return false; }
        });
    }

    @After
    public void tearDown() throws Throwable {
        // The exit test destroys the MIDlet itself, and ending it again is skipped.
        if (!run.destroyed()) run.end();
    }

    private int screen() throws Throwable {
        return (Integer) run.call(engine, "getScreenId", new Class[0]);
    }

    /** Presses and releases a key, then lets the game loop see it. */
    private void key(int code) throws Throwable {
        run.call(engine, "keyPressed", new Class[] {int.class}, code);
        run.call(engine, "keyReleased", new Class[] {int.class}, code);
        int frames = run.frames();
        // More than 100 frames past the press, or the loop stopped after exit, so the wait cannot
        // hang on an ended game.
        BowlingRun.await("two frames", () -> {
            try { return run.frames() > frames + 100 || !(Boolean) run.get(engine, null, "running"); } catch (Throwable e) { return false; }
        });
    }

    private String text(String field) throws Throwable {
        return new String((char[]) run.get(engine, null, field));
    }

    private Object page() throws Throwable {
        return run.get(engine, null, "page");
    }

    /** The first line shown and the lines that do not fit, of the current scroll entry. */
    private int[] scroll() throws Throwable {
        short[] table = (short[]) run.get(engine, null, "table");
        // Eight shorts per scroll entry: index 0 is the first line shown, index 2 the lines that
        // do not fit; entry 2 starts at 16.
        int base = ((Integer) run.get(engine, null, "count")) << 3;
        return new int[] {table[base], table[base + 2]};
    }

    @Test
    public void titleScreenDrawsBothSoftKeyLabels() throws Throwable {
        assertEquals(-4096, screen());
        assertEquals("#11", text("titleText"));
        assertEquals("#13", text("footerText"));
        assertTrue("left label", run.white(0, 300, 40, 320));
        assertTrue("right label", run.white(200, 300, 240, 320));
        assertFalse("between them", run.white(80, 300, 160, 320));
        key(FIRE);
        assertEquals(GameEngine.STATE_MENU, run.state());
    }

    @Test
    public void theSelectedMenuEntryIsDrawnBlackOnAWhiteBar() throws Throwable {
        key(FIRE);
        Image image = Image.createImage(240, 320);
        run.call(engine, "paint", new Class[] {Graphics.class}, image.getGraphics());
        int[] rgb = new int[240 * 320];
        image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
        int bar = 0, text = 0;
        // Rows from 300 down hold the soft key labels and are left out.
        for (int y = 0; y < 300; ++y) {
            // White at x 10 marks a bar row; black between x 100 and 139 is the entry's text on
            // it.
            if ((rgb[y * 240 + 10] & 0xFFFFFF) != 0xFFFFFF) continue;
            ++bar; // a row of the bar, left of the entry's text
            for (int x = 100; x < 140; ++x) if ((rgb[y * 240 + x] & 0xFFFFFF) == 0) ++text;
        }
        assertTrue("bar " + bar, bar > 5);
        assertTrue("text on it", text > 0);
    }

    @Test
    public void helpScrollsBetweenItsFirstAndLastLineAndAboutIsAPage() throws Throwable {
        key(FIRE);
        assertEquals(-2, screen());
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertEquals(GameEngine.STATE_HELP, run.state());
        assertEquals(-8, screen());
        // Help must be longer than the screen, or the scroll checks below prove nothing.
        int overflow = scroll()[1];
        assertTrue("help is longer than the screen", overflow > 0);
        key(UP);
        assertEquals("first line stays first", 0, scroll()[0]);
        key(DOWN);
        assertEquals(1, scroll()[0]);
        for (int i = 0; i < overflow; ++i) key(DOWN);
        assertEquals("last page stays", overflow, scroll()[0]);
        assertTrue((Boolean) run.call(engine, "hasBottom", new Class[0]));
        key(SOFT_RIGHT);
        assertEquals(GameEngine.STATE_MENU, run.state());
        key(UP); // the first entry stays selected
        key(DOWN);
        key(DOWN);
        key(DOWN);
        key(FIRE);
        assertEquals(GameEngine.STATE_ABOUT, run.state());
        assertEquals(-3, screen());
        assertEquals("#12", text("footerText"));
        key(FIRE);
        assertEquals(GameEngine.STATE_MENU, run.state());
    }

    @Test
    public void longTextWrapsWithinTheWidthAndKeepsEveryWord() throws Throwable {
        StringBuffer words = new StringBuffer();
        // Sixty short words, "#0" to "#413", then one word too wide for a line.
        for (int i = 0; i < 60; ++i) words.append(i == 0 ? "" : " ").append("#").append(i * 7);
        String wide = "#0123456789012345678901234567890123456789";
        String text = words + " " + wide;
        char[][] lines = (char[][]) run.call(engine, "wrapText", new Class[] {char[].class, char[][].class}, text.toCharArray(), null);
        Object font = run.call(engine, "getFont", new Class[0]);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; ++i) {
            int width = (Integer) run.call(font, "charsWidth", new Class[] {char[].class, int.class, int.class}, lines[i], 0, lines[i].length);
            // No wrapped line is wider than 230 pixels.
            assertTrue("line " + i + " is " + width + " wide", width <= 230);
            joined.append(lines[i]);
        }
        assertTrue(lines.length > 5);
        // Compared without spaces, since the breaks may drop them; every other character must
        // stay, even of the split word.
        assertEquals(text.replace(" ", ""), joined.toString().replace(" ", ""));
    }

    @Test
    public void optionsSwitchTheSoundOffAndOn() throws Throwable {
        key(FIRE);
        key(DOWN);
        key(FIRE);
        assertEquals(GameEngine.STATE_OPTIONS, run.state());
        // Sound is on at the start, and each FIRE on the option turns it the other way.
        assertTrue((Boolean) run.get(engine, null, "enabled"));
        key(FIRE);
        assertFalse((Boolean) run.get(engine, null, "enabled"));
        char[][][] groups = (char[][][]) run.call(page(), "getGroups", new Class[0]);
        assertEquals("#22", new String(groups[0][0]));
        key(FIRE);
        assertTrue((Boolean) run.get(engine, null, "enabled"));
        key(SOFT_RIGHT);
        assertEquals(GameEngine.STATE_MENU, run.state());
    }

    @Test
    public void exitFromTheMenuEndsTheMidlet() throws Throwable {
        key(FIRE);
        for (int i = 0; i < 5; ++i) key(DOWN); // one more than it takes to the last entry
        key(FIRE);
        BowlingRun.await("MIDlet ends", run::destroyed);
    }
}
