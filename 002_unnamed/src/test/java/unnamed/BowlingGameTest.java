package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Demo mode, pause and resume, exit and the keypad codes on a first run, past the Buy prompt by
 * its Play command.
 */
public class BowlingGameTest {
    private BowlingRun run;
    private Object engine;

    private void play(String jad) throws Throwable {
        BowlingRun.clearRecords();
        run = BowlingRun.start(1, jad); // a first run asks no service
        BowlingRun.await("Buy prompt", () -> "GAME".equals(run.title()));
        engine = run.engine();
        run.press("Play");
        BowlingRun.await("game", () -> run.current() == engine);
    }

    @Before
    public void setUp() throws Throwable {
        play("");
    }

    @After
    public void tearDown() throws Throwable {
        run.end();
    }

    /**
     * True if the loop counted a frame within 300 ms; a paused loop must count none in that time.
     */
    private boolean advancing() throws Throwable {
        int frames = run.frames();
        Thread.sleep(300);
        return run.frames() > frames;
    }

    /**
     * Paints a frame off screen at the 240 x 320 size and reads one pixel; the mask drops alpha so
     * only the colour is compared.
     */
    private int pixel(int x, int y) throws Throwable {
        Image image = Image.createImage(240, 320);
        run.call(engine, "paint", new Class[] {Graphics.class}, image.getGraphics());
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    public void demoModeOnlyWhenJadSaysY() throws Throwable {
        assertFalse((Boolean) run.get(engine, null, "demoMode"));
        run.end();
        play("UNITYDEMOMODE: Y\n");
        assertTrue((Boolean) run.get(engine, null, "demoMode"));
    }

    @Test
    public void pauseStopsTheLoopAndResumeGoesOnBehindTheBuyPrompt() throws Throwable {
        assertTrue(advancing());
        // The wait is for pauseState 2; the frame count is checked only after it.
        MIDletBridge.getMIDletAccess(run.midlet).pauseApp();
        BowlingRun.await("paused", () -> {
            try { return ((Integer) run.get(engine, null, "pauseState")).intValue() == 2; } catch (Throwable e) { return false; }
        });
        assertFalse(advancing());
        MIDletBridge.getMIDletAccess(run.midlet).startApp();
        // Resuming shows the Buy prompt again, so the loop advances only after Play.
        BowlingRun.await("Buy prompt again", () -> "GAME".equals(run.title()));
        run.press("Play");
        BowlingRun.await("game", () -> run.current() == engine);
        assertTrue(advancing());
    }

    @Test
    public void exitEndsTheLoopAndTheMidlet() throws Throwable {
        Thread loop = (Thread) run.get(engine, null, "gameThread");
        MIDletBridge.getMIDletAccess(run.midlet).destroyApp(true);
        loop.join(20000); // a loaded machine may take long to finish the last frame
        assertFalse(loop.isAlive());
        BowlingRun.await("MIDlet ends", run::destroyed);
    }

    @Test
    public void keypadCodesShowFramesAndMemory() throws Throwable {
        // Black at (1, 1) before any code is typed; the frame rate shows there in 0xFF00FF.
        assertEquals(0, pixel(1, 1));
        run.type("#2005");
        BowlingRun.await("frame rate shown", () -> {
            try { return pixel(1, 1) == 0xFF00FF; } catch (Throwable e) { return false; }
        });
        // Read once: the later waits see this same array, so showing and hiding must set its
        // entries in place.
        char[][] stats = (char[][]) run.get(engine, null, "stats");
        run.type("#2005");
        BowlingRun.await("frame rate hidden", () -> stats[0] == null);
        // #2006 fills stats[1] and stats[2] and typing it again empties both.
        run.type("#2006");
        BowlingRun.await("memory shown", () -> stats[1] != null && Character.isDigit(stats[1][0])
                && stats[2] != null && Character.isDigit(stats[2][0]));
        run.type("#2006");
        BowlingRun.await("memory hidden", () -> stats[2] == null);
        assertNull(stats[1]);
    }
}
