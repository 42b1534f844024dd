package unnamed;

import java.lang.reflect.Proxy;
import java.util.Random;
import java.util.Vector;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/**
 * A match against the computer from the main menu, its name entry, its
 * characters and animations, its results, its sounds. The players of the sounds are replaced by
 * ones that write down what the game asks of them.
 */
public class BowlingMatchTest {
    /**
     * Key codes as the game reads them, negative like the other tests' arrow and fire codes.
     */
    private static final int LEFT = -3, FIRE = -5;
    private BowlingRun run;
    private Object engine;
    /**
     * Each sound call as "player start", or with its argument, as in "0 setLoopCount -1".
     */
    private final Vector sounds = new Vector();

    @Before
    public void setUp() throws Throwable {
        run = BowlingRun.firstRun();
        engine = run.engine();
        // the game loop has begun behind the prompt: its first frame loads the players
        BowlingRun.waitFor(5000, () -> run.state() == GameEngine.STATE_TITLE);
        Object[] players = (Object[]) run.get(engine, null, "players");
        Class type = players.getClass().getComponentType();
        // Replaced after the first frame has loaded them and before anything plays, so every sound
        // call is recorded.
        for (int i = 0; i < players.length; ++i) {
            // A copy per player, since the lambda may only capture an effectively final local.
            int index = i;
            players[i] = Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, (p, m, a) -> {
                if (m.getName().matches("setLoopCount|start|stop")) {
                    sounds.addElement(index + " " + m.getName() + (a != null ? " " + a[0] : ""));
                }
                // Zero for int and long results: null there would fail to unbox in the caller.
                return m.getReturnType() == int.class ? (Object) 0 : m.getReturnType() == long.class ? (Object) 0L : null;
            });
        }
        run.play();
        run.key(FIRE);
        // The first FIRE leaves the title screen.
        run.key(FIRE); // the main menu's first entry
        assertEquals(GameEngine.STATE_NAME, run.state());
    }

    @After
    public void tearDown() throws Throwable {
        run.end();
    }

    private String text() throws Throwable {
        return new String((char[]) run.get(engine, null, "text"));
    }

    /** Presses and releases a key; the game sees it in its next frame. */
    private void tap(char key) throws Throwable {
        run.call(engine, "keyPressed", new Class[] {int.class}, (int) key);
        run.call(engine, "keyReleased", new Class[] {int.class}, (int) key);
        run.frames(2);
    }

    private Object slot(int i) throws Throwable {
        return run.flags("slots", i);
    }

    private Object renderer() throws Throwable {
        return run.get(engine, null, "sceneRenderer");
    }

    /** The number of images of the animation the renderer plays. */
    private int images(Object renderer) throws Throwable {
        return ((Object[]) ((Object[]) run.get(run.get(renderer, null, "animation"), null, "tables"))[2]).length;
    }

    /** Takes the default name and passes the intro and the profile. */
    private void toTheLane() throws Throwable {
        run.key(FIRE);
        run.key(FIRE);
        run.key(FIRE);
        assertEquals(GameEngine.STATE_AIM, run.state());
    }

    /** Ends the match from the profile: the player 20 pins, the computer 300. */
    private void toTheResult() throws Throwable {
        run.key(FIRE);
        run.key(FIRE);
        for (int i = 0; i < 20; ++i) run.call(slot(1), "addRoll", new Class[] {int.class}, 1);
        for (int i = 0; i < 12; ++i) run.call(slot(0), "addRoll", new Class[] {int.class}, 10);
        run.key(FIRE);
        assertEquals(GameEngine.STATE_RESULT, run.state());
    }

    @Test
    public void nameEntryTypesByMultiTapAndLeftDeletes() throws Throwable {
        assertEquals("#5", text()); // the default name
        // Two LEFTs delete both characters of the default name.
        run.key(LEFT);
        run.key(LEFT);
        // Two taps of 2 give B, then a 3, a different key, starts the next letter.
        tap('2');
        tap('2');
        tap('3');
        assertEquals("BD", text());
        run.key(LEFT);
        // The LEFT deleted D; 8 gives T.
        tap('8');
        run.key(FIRE);
        assertEquals("BT", run.get(run.flags("layers", 1), null, "caption"));
        assertEquals(GameEngine.STATE_INTRO, run.state());
    }

    @Test
    public void multiTapCyclesItsKeysLettersAndStopsAtFifteen() throws Throwable {
        for (int i = 0; i < 3; ++i) tap('0'); // 0, _, then 0 again
        assertEquals("#50", text());
        run.frames(22); // a second without a key: the next 0 is a new letter
        tap('0');
        assertEquals("#500", text());
        // A different key each time, so each is a new letter: 4 characters plus 11 reach 15 and
        // the twelfth tap is dropped.
        for (int i = 0; i < 12; ++i) tap(i % 2 == 0 ? '1' : '0');
        assertEquals("#50010101010101", text());
    }

    @Test
    public void theIntroSlidesThePlayersCharacterInAndTheProfileShowsTheOthers() throws Throwable {
        run.key(FIRE);
        assertEquals(55, run.call(engine, "getScreenId", new Class[0]));
        Object layer = run.flags("layers", 1);
        // The slide ends at an offset of -10.
        BowlingRun.waitFor(5000, () -> { try { return run.number(layer, "slideOffset") == -10; } catch (Throwable e) { return false; } });
        run.key(FIRE);
        assertEquals(57, run.call(engine, "getScreenId", new Class[0]));
        assertEquals(0, run.get(null, "GameFlags", "variant")); // the profile's text is 128
        assertTrue("text 128 beside the character", run.white(68, 50, 234, 90));
        run.key(FIRE);
        assertEquals(GameEngine.STATE_AIM, run.state());
    }

    @Test
    public void theComputerAimsWithItsFirstPresetAndBowls() throws Throwable {
        // A static flag, so it is set back in finally; left on it would fix the random numbers of
        // later tests.
        engine.getClass().getField("deterministic").setBoolean(null, true);
        try {
            run.key(FIRE);
            run.key(FIRE);
            run.call(slot(1), "addRoll", new Class[] {int.class}, 3);
            run.call(slot(1), "addRoll", new Class[] {int.class}, 4);
            run.key(FIRE); // the player has bowled more: the computer's turn
            assertEquals(0, run.number(engine, "player"));
            Object layer = run.flags("layers", 0);
            assertTrue((Boolean) run.get(layer, null, "ready"));
            assertSame(run.get(null, "SceneLayer", "presetA"), run.get(null, "SceneLayer", "currentPreset"));
            int power = run.number(layer, "distance");
            // Tolerance power / 500 is 1% of the expected power / 5; at power 219730 the ball
            // rolls at 43946 ± 439.
            assertTrue(power >= 219730 && power <= 384526);
            // the ball rolls at the speed of that power
            assertEquals(GameEngine.STATE_ROLL, run.state());
            Object ball = run.get(engine, null, "ball");
            assertEquals(power / 5, ((int[]) run.get(ball, null, "vel"))[1], power / 500);
            assertTrue(((int[]) run.get(ball, null, "pos"))[1] > 0);
        } finally {
            engine.getClass().getField("deterministic").setBoolean(null, false);
        }
    }

    /** With the same random numbers, the aim moves by as much as the chosen target does. */
    @Test
    public void theComputersTargetIsTheFreePinWithTheLongestChain() throws Throwable {
        engine.getClass().getField("deterministic").setBoolean(null, true);
        Object layer = run.flags("layers", 0);
        Object targets = run.get(engine, null, "targets");
        Random random = (Random) run.call(engine, "getRandom", new Class[0]);
        // Each case is a mask of standing pins and the aim's shift from the full rack (1023)
        // toward the target that mask leaves.
        int[][] cases = {{1023, 0}, {1 << 9, 12288}, {1 << 3 | 1 << 6 | 1 << 7, -8192}, {1 << 1 | 1 << 2 | 1 << 4, -8192}};
        int[] aims = new int[cases.length];
        // aims[0] starts at 0, outside the range, so at least one seed is tried; seeds go on until
        // the full rack aims between -7000 and -3000.
        for (long seed = 0; aims[0] < -7000 || aims[0] > -3000; ++seed) {
            for (int i = 0; i < cases.length; ++i) {
                // The same seed for every case, so only the target differs between the aims.
                random.setSeed(seed);
                run.call(layer, "pickTarget", new Class[] {int.class, targets.getClass()}, cases[i][0], targets);
                aims[i] = run.number(layer, "angleX");
            }
        }
        for (int i = 1; i < cases.length; ++i) assertEquals(cases[i][1], aims[i] - aims[0]);
        engine.getClass().getField("deterministic").setBoolean(null, false);
    }

    @Test
    public void aGutterBallPlaysItsAnimationOverTheLaneAndSetsThePose() throws Throwable {
        toTheLane();
        run.hold(LEFT, 26); // as far as the aim goes
        run.bowl();
        BowlingRun.waitFor(15000, () -> { try { return renderer() != null; } catch (Throwable e) { return false; } });
        assertEquals(GameEngine.STATE_ROLL, run.state());
        int images = images(renderer());
        assertTrue(images == 10 || images == 7); // 169 or 170
        assertEquals(2, run.number(run.flags("layers", 1), "poseIndex"));
        BowlingRun.waitFor(5000, () -> run.state() == GameEngine.STATE_AIM);
        assertNull(renderer());
    }

    @Test
    public void theResultIsTheLostMatchWithItsAnimation() throws Throwable {
        toTheResult();
        assertEquals(1, run.call(engine, "getResultType", new Class[0]));
        int images = images(renderer());
        assertTrue(images == 4 || images == 8); // 174 or 175
        assertTrue("text 345", run.white(100, 0, 140, 40));
        assertEquals("#343", new String((char[]) run.get(engine, null, "statusText")));
        assertEquals("#350 #343", new String(((char[][]) run.get(engine, null, "wrappedLines"))[0]));
    }

    @Test
    public void theBannerFollowsBesideTheOthersCharacter() throws Throwable {
        toTheResult();
        run.key(FIRE);
        assertEquals(GameEngine.STATE_BANNER, run.state());
        assertTrue((Boolean) run.get(null, "GameFlags", "useSessionTitle")); // the title is 345
        assertTrue("title", run.white(100, 0, 140, 40));
        assertTrue("text 352", run.white(68, 50, 234, 90));
    }

    @Test
    public void theOverviewShowsEachPlayersNameAndTotalThenTheMenu() throws Throwable {
        toTheResult();
        run.key(FIRE);
        run.key(FIRE);
        assertEquals(GameEngine.STATE_OVERVIEW, run.state());
        Vector titles = (Vector) run.get(null, "GameFlags", "entryTitles");
        Vector values = (Vector) run.get(null, "GameFlags", "entryValues");
        assertEquals("#5", new String((char[]) titles.elementAt(0)));
        assertEquals("20", new String((char[]) values.elementAt(0)));
        assertEquals("300", new String((char[]) values.elementAt(1)));
        assertEquals("[2, 20, 30, 300]", run.get(null, "GameFlags", "entryStats").toString());
        assertTrue("value", run.white(100, 50, 140, 120));
        run.key(FIRE);
        assertEquals(2, run.get(null, "GameFlags", "currentEntry"));
        run.key(FIRE);
        assertEquals(GameEngine.STATE_MENU, run.state());
        // Image 133 is released when the menu is reached.
        assertNull(run.call(engine, "getImage", new Class[] {int.class}, 133)); // transient images cleared
    }

    @Test
    public void theMenuLoopsTheMusicAGameStopsItAndARollLoopsItsSound() throws Throwable {
        run.key(FIRE);
        sounds.removeAllElements();
        // -7 is the right soft key.
        run.key(-7); // from the intro back to the menu
        run.key(FIRE); // a new game
        toTheLane();
        run.bowl();
        // The menu music (player 0) loops forever, the game stops it, and the roll sound (player
        // 1) loops.
        assertEquals("[0 setLoopCount -1, 0 start, 0 stop, 1 setLoopCount -1, 1 start]", sounds.toString());
    }
}
