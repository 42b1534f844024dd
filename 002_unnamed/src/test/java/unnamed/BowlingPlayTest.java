package unnamed;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J10 and J13: a game from the main menu's play entry, bowled with the keys. */
public class BowlingPlayTest {
    private static final int LEFT = -3, RIGHT = -4, FIRE = -5;
    private BowlingRun run;
    private Object engine;

    @Before
    public void setUp() throws Throwable {
        BowlingRun.clearRecords();
        run = BowlingRun.start(1, ""); // a first run asks no service
        BowlingRun.await("Buy prompt", () -> "GAME".equals(run.title()));
        engine = run.engine();
        run.press("Play");
        waitFor(5000, () -> state() == GameEngine.STATE_TITLE);
        key(FIRE);
        key(FIRE); // the main menu's first entry
        assertEquals(GameEngine.STATE_AIM, state());
    }

    @After
    public void tearDown() throws Throwable {
        run.end();
    }

    private int state() {
        try { return (Integer) run.call(engine, "getState", new Class[0]); } catch (Throwable e) { return -2; }
    }

    private int number(Object o, String field) throws Throwable {
        return (Integer) run.get(o, null, field);
    }

    private Object slot(int i) throws Throwable {
        return ((Object[]) run.get(run.get(engine, null, "flags"), null, "slots"))[i];
    }

    private void waitFor(int ms, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < ms / 50 && !condition.getAsBoolean(); ++i) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the game loop run some frames. */
    private void frames(int n) throws Throwable {
        int start = run.frames();
        waitFor(10000, () -> { try { return run.frames() >= start + n * 50; } catch (Throwable e) { return false; } });
    }

    /** Holds a key down for some frames, then lets the game see it released. */
    private void hold(int code, int frames) throws Throwable {
        run.call(engine, "keyPressed", new Class[] {int.class}, code);
        frames(frames);
        run.call(engine, "keyReleased", new Class[] {int.class}, code);
        frames(2);
    }

    private void key(int code) throws Throwable {
        hold(code, 1);
    }

    /** FIRE takes the aim, FIRE again at nine tenths of the most power; waits for the roll's end. */
    private void bowl() throws Throwable {
        key(FIRE);
        Object layer = ((Object[]) run.get(run.get(engine, null, "flags"), null, "layers"))[1];
        waitFor(5000, () -> { try { return number(layer, "distance") >= 90 << 12; } catch (Throwable e) { return false; } });
        key(FIRE);
        waitFor(15000, () -> state() != GameEngine.STATE_ROLL);
    }

    /** Some white in the given part of the screen. */
    private boolean white(int x0, int y0, int x1, int y1) throws Throwable {
        Image image = Image.createImage(240, 320);
        run.call(engine, "paint", new Class[] {Graphics.class}, image.getGraphics());
        int[] rgb = new int[(x1 - x0) * (y1 - y0)];
        image.getRGB(rgb, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
        for (int i = 0; i < rgb.length; ++i) {
            if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) return true;
        }
        return false;
    }

    @Test
    public void aGutterBallPassesThePinsAndAStraightOneKnocksSomeOver() throws Throwable {
        assertEquals(1, number(engine, "player"));
        assertTrue("hint 135", white(100, 266, 140, 286));
        hold(LEFT, 40); // as far as the aim goes: the left gutter
        bowl();
        assertEquals(GameEngine.STATE_AIM, state());
        assertEquals(1023, number(engine, "standing"));
        assertEquals('-', ((String) run.get(slot(1), null, "marks")).charAt(2));
        assertFalse("hint gone", white(100, 266, 140, 286));
        hold(RIGHT, 25); // back to the head pin
        bowl();
        int down = 10 - Integer.bitCount(number(engine, "standing"));
        assertTrue(down > 0);
        assertEquals(down == 10 ? '/' : (char) ('0' + down), ((String) run.get(slot(1), null, "marks")).charAt(3));
        assertEquals(down, run.call(slot(1), "total", new Class[0]));
        // J13: the player's card after the frame, the other's by RIGHT, then the other bowls
        assertEquals(GameEngine.STATE_SCORECARD, state());
        assertEquals(54, run.call(engine, "getScreenId", new Class[0]));
        assertEquals(1, run.get(null, "MenuScreen", "currentSlot"));
        assertTrue("name panel", white(7, 220, 108, 280));
        key(RIGHT);
        assertEquals(0, run.get(null, "MenuScreen", "currentSlot"));
        key(FIRE);
        assertEquals(GameEngine.STATE_AIM, state());
        assertEquals(0, number(engine, "player"));
    }

    @Test
    public void afterBothTenthFramesEachPlayersCardShowsThenTheMenu() throws Throwable {
        for (int i = 0; i < 12; ++i) run.call(slot(0), "addRoll", new Class[] {int.class}, 10);
        for (int i = 0; i < 18; ++i) run.call(slot(1), "addRoll", new Class[] {int.class}, 1);
        hold(LEFT, 40);
        bowl();
        bowl();
        assertEquals(GameEngine.STATE_SCORECARD, state());
        assertEquals(60, run.call(engine, "getScreenId", new Class[0]));
        assertEquals("-- ", ((String) run.get(slot(1), null, "marks")).substring(37));
        assertEquals(18, run.call(slot(1), "total", new Class[0]));
        key(LEFT);
        assertEquals(59, run.call(engine, "getScreenId", new Class[0]));
        assertEquals(300, run.call(slot(0), "total", new Class[0]));
        key(FIRE);
        assertEquals(GameEngine.STATE_MENU, state());
    }
}
