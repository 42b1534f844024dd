import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// a classic game against two computer players, played with the keys (in the demo's 90 seconds)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WheelPlayTest extends WheelDriver
{
    @BeforeClass
    public static void toMainMenu() throws Exception
    {
        // The left soft key at levels 37 and 36 answers the sound question and the licence prompt.
        start();
        openLevel(37);
        press(LEFT_SOFT);
        openLevel(36);
        press(LEFT_SOFT);
        openLevel(0);
    }

    @Test
    public void t06t11NewGameAsksForAContestantFirst() throws Exception
    {
        select(1);
        press(FIRE);
        openLevel(25);
        // settings[0] is 0 or 1 and LEFT flips it, hence 1 - type.
        byte type = ((byte[])get("settings"))[0];
        press(LEFT);
        assertEquals(1 - type, ((byte[])get("settings"))[0]);
        press(LEFT_SOFT);
        openLevel(1);
        assertFalse(((Boolean)get("avatarNeeded")).booleanValue());
    }

    @Test
    public void t07ClassicGameWithTheSecondDifficulty() throws Exception
    {
        // Continues at level 1, where t06 left off: item 36 opens level 2, and item 13 there gives
        // gameVariant 1.
        select(36);
        press(FIRE);
        openLevel(2);
        select(13);
        press(FIRE);
        assertTrue(waitFor("screenState", 5, 8000));
        assertEquals(0, getInt("gameMode"));
        assertEquals(1, getInt("gameVariant"));
        assertEquals(3, getInt("activeWheelCount"));
    }

    @Test
    public void t09aFirstStagesAreWonBySolvingTheRevealedPuzzle() throws Exception
    {
        // The first two stages are solved as soon as their puzzle is shown.
        for (int stage = 0; stage < 2; stage++)
        {
            assertTrue(waitFor("frameCounter", 20, 8000));
            press(FIRE);
            assertTrue(waitFor("frameCounter", 18, 2000));
            solve();
            assertTrue(waitFor("frameCounter", 19, 3000));
            // The scores add up: 1000 after stage 0 and 3000 after stage 1, from 1000 * (s + 1) *
            // (s + 2) / 2.
            assertEquals(1000 * (stage + 1) * (stage + 2) / 2, ((int[][])get("wheelValues"))[0][12]);
            press(LEFT_SOFT);
        }
        assertTrue(waitFor("stage", 2, 3000));
    }

    @Test
    public void t09bt23SpinWithItsTickSoundThenPickAConsonantThatOpensOnTheBoard() throws Exception
    {
        // a value asks for a consonant; bankrupt or lose a turn gives the turn away until it comes back
        for (int spin = 0; spin < 8 && getInt("frameCounter") != 4; spin++)
        {
            // The result is not checked; after 40 s without the player's turn, the assertion below
            // fails instead.
            waitFor(new Check() { public boolean ok() throws Exception { return getInt("frameCounter") == 1 && getInt("currentPlayer") == 0; } }, 40000);
            Thread.sleep(800);
            press(FIRE);
            assertTrue(waitFor("frameCounter", 2, 2000));
            press(FIRE);
            // State 4 asks for a consonant and 13 gives the turn away; the loop ends at 4 or after
            // 8 spins.
            assertTrue(waitFor(new Check() { public boolean ok() throws Exception { int s = getInt("frameCounter"); return s == 4 || s == 13; } }, 20000));
            // the spin's tick sound is a MIDI file built for this spin: a tick is a note that
            // sounds, the padding after it sounds none
            String notes = new String((byte[])get("packBuffer"), "ISO-8859-1");
            assertTrue(notes.startsWith("MThd"));
            // The search starts at offset 40, so the match must lie past the start of the file.
            assertTrue(notes.indexOf(new String(new byte[] {-103, 74, 0, 0, -112, 65}, "ISO-8859-1"), 40) > 0);
            // Fewer than 80 pieces means the sounding pattern occurs fewer than 79 times.
            assertTrue(notes.split(new String(new byte[] {-103, 74, 127}, "ISO-8859-1")).length < 80);
        }
        assertEquals(getInt("lastResult"), getInt("spinValue"));
        // the cursor moves on to a hidden consonant of the puzzle
        for (int i = 0; i < 26 && ((byte[])get("letterFlags"))[getInt("choice")] <= 0; i++)
            press(RIGHT);
        // At most 26 RIGHT presses, after which the choice must be a consonant with flag > 0.
        assertTrue(((byte[])get("letterFlags"))[getInt("choice")] > 0);
        char letter = (char)('A' + getInt("choice"));
        press(FIRE);
        assertTrue(waitFor("frameCounter", 5, 2000));
        // its cells open one by one, then the turn goes on
        assertTrue(waitFor("frameCounter", 1, 15000));
        Thread.sleep(500);
        char faces[] = (char[])get("cardFaces");
        byte cells[] = (byte[])get("cardStates");
        javax.microedition.lcdui.Image screen = (javax.microedition.lcdui.Image)get("buffer");
        // Rows 0 and 3 have 12 cells and rows 1 and 2 have 14, so 52 cells in all, matching cursor
        // < 52 in solve. Each cell is 16 by 20 pixels from x 8, y 40, and the short rows are
        // indented by 16.
        for (int card = 0, row = 0; row < 4; row++)
            for (int column = 0; column < (row == 0 || row == 3 ? 12 : 14); column++, card++)
            {
                int x = 8 + (row == 0 || row == 3 ? 16 : 0) + column * 16, y = 40 + row * 20;
                int rgb[] = new int[16 * 20];
                screen.getRGB(rgb, 0, 16, x, y, 16, 20);
                int grey = 0;
                for (int i = 0; i < rgb.length; i++)
                    if ((rgb[i] & 0xffffff) == 0xa0a0a0)
                        grey++;
                // on the screen: the tiles of the puzzle (8 by 8 in the placeholder art), and the
                // letter that is open on its tile
                if (faces[card] != 0)
                    assertTrue(grey >= 64);
                if (faces[card] == letter)
                {
                    // An opened cell is in state 9, with bit 16 ignored.
                    assertEquals(9, cells[card] & ~16);
                    assertTrue(grey > 64);
                }
            }
    }

    @Test
    public void t09cComputerPlayersTakeTheirTurns() throws Exception
    {
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception {
            int state = getInt("frameCounter");
            // Keys are pressed only on the player's own turn, in states 1, 2 and 4.
            if (getInt("currentPlayer") == 0 && (state == 1 || state == 2 || state == 4))
            {
                // spin, then a consonant that is not in the puzzle gives the turn away
                Thread.sleep(500);
                if (state == 4)
                    for (int i = 1; i < 26; i++)
                        if (((byte[])get("letterFlags"))[i] == 0 && i != 4 && i != 8 && i != 14 && i != 20)
                            set("choice", new Integer(i));
                press(FIRE);
            }
            // Done once a computer player is in states 8 to 10, within 30 s.
            return getInt("currentPlayer") > 0 && state >= 8 && state <= 10; } }, 30000));
    }

    @Test
    public void t08PauseAndResume() throws Exception
    {
        // Pause is pressed only once the right soft key shows label 8.
        assertTrue(waitFor("rightLabelId", 8, 3000));
        press(RIGHT_SOFT);
        assertTrue(waitFor("currentLevel", 5, 2000));
        assertTrue(((Boolean)get("paused")).booleanValue());
        Thread.sleep(800);
        press(RIGHT_SOFT);
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return !((Boolean)get("paused")).booleanValue(); } }, 2000));
        // an interruption (the phone hides the game) pauses it too
        canvas.getClass().getMethod("hideNotify").invoke(canvas);
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return ((Boolean)get("paused")).booleanValue(); } }, 2000));
        Thread.sleep(800);
        // Resumes so the game is not left paused.
        press(RIGHT_SOFT);
    }

    // types the hidden letters: the cursor letter is put on the one asked for, then fire enters it
    private static void solve() throws Exception
    {
        // Typing goes on only while the state it started in lasts, up to cursor 52.
        int state = getInt("frameCounter");
        for (int i = 0; i < 60 && getInt("cursor") < 52 && getInt("frameCounter") == state; i++)
        {
            int cursor = getInt("cursor");
            set("choice", new Integer(((char[])get("cardFaces"))[cursor] - 'A'));
            press(FIRE);
        }
    }
}
