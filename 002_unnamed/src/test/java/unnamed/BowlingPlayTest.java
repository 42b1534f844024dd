package unnamed;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The roll and the scorecard: a game from the main menu's play entry, bowled with the keys. */
public class BowlingPlayTest {
    private static final int LEFT = -3, RIGHT = -4, FIRE = -5;
    private BowlingRun run;
    private Object engine;

    @Before
    public void setUp() throws Throwable {
        run = BowlingRun.firstRun();
        engine = run.engine();
        run.play();
        run.key(FIRE);
        run.key(FIRE); // the main menu's first entry
        run.key(FIRE); // the default name
        run.key(FIRE); // the player's character
        run.key(FIRE); // the other's profile
        assertEquals(GameEngine.STATE_AIM, run.state());
    }

    @After
    public void tearDown() throws Throwable {
        run.end();
    }

    private Object slot(int i) throws Throwable {
        return run.flags("slots", i);
    }

    /** Bowls and waits for the roll's end, its animation played. */
    private void bowl() throws Throwable {
        run.bowl();
        BowlingRun.waitFor(15000, () -> run.state() != GameEngine.STATE_ROLL);
    }

    @Test
    public void aGutterBallPassesThePinsAndAStraightOneKnocksSomeOver() throws Throwable {
        // Player 1 bowls first, starting at the aim with the hint shown.
        assertEquals(1, run.number(engine, "player"));
        assertTrue("hint 135", run.white(100, 266, 140, 286));
        run.hold(LEFT, 40); // as far as the aim goes: the left gutter
        bowl();
        assertEquals(GameEngine.STATE_AIM, run.state());
        // 1023 has all ten bits set: no pin fell.
        assertEquals(1023, run.number(engine, "standing"));
        // The frame's first roll is marked at index 2, its second at 3.
        assertEquals('-', ((String) run.get(slot(1), null, "marks")).charAt(2));
        assertFalse("hint gone", run.white(100, 266, 140, 286));
        run.hold(RIGHT, 25); // back to the head pin
        bowl();
        // Pins down are the ten less the bits still set in standing.
        int down = 10 - Integer.bitCount(run.number(engine, "standing"));
        assertTrue(down > 0);
        // A frame that clears all ten is marked '/', otherwise by its count.
        assertEquals(down == 10 ? '/' : (char) ('0' + down), ((String) run.get(slot(1), null, "marks")).charAt(3));
        assertEquals(down, run.call(slot(1), "total", new Class[0]));
        // the player's card after the frame, the other's by RIGHT, then the other bowls
        assertEquals(GameEngine.STATE_SCORECARD, run.state());
        assertEquals(54, run.call(engine, "getScreenId", new Class[0]));
        assertEquals(1, run.get(null, "MenuScreen", "currentSlot"));
        assertTrue("name panel", run.white(7, 220, 108, 280));
        run.key(RIGHT);
        assertEquals(0, run.get(null, "MenuScreen", "currentSlot"));
        run.key(FIRE);
        assertEquals(GameEngine.STATE_ROLL, run.state());
        assertEquals(0, run.number(engine, "player"));
    }

    @Test
    public void afterBothTenthFramesEachPlayersCardShowsThenTheResult() throws Throwable {
        // The computer has twelve strikes, 300; the player's eighteen ones fill nine frames, so
        // the two rolls below end the tenth.
        for (int i = 0; i < 12; ++i) run.call(slot(0), "addRoll", new Class[] {int.class}, 10);
        for (int i = 0; i < 18; ++i) run.call(slot(1), "addRoll", new Class[] {int.class}, 1);
        // The aim held left for both rolls: two gutter balls, so the total stays 18.
        run.hold(LEFT, 40);
        bowl();
        bowl();
        assertEquals(GameEngine.STATE_SCORECARD, run.state());
        assertEquals(60, run.call(engine, "getScreenId", new Class[0]));
        // From index 37, the tenth frame's two gutter rolls and a blank.
        assertEquals("-- ", ((String) run.get(slot(1), null, "marks")).substring(37));
        assertEquals(18, run.call(slot(1), "total", new Class[0]));
        // LEFT shows the computer's card, screen 59.
        run.key(LEFT);
        assertEquals(59, run.call(engine, "getScreenId", new Class[0]));
        assertEquals(300, run.call(slot(0), "total", new Class[0]));
        run.key(FIRE);
        assertEquals(GameEngine.STATE_RESULT, run.state());
    }
}
