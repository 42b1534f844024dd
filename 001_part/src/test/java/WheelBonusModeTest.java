import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// the one-player bonus mode: letters appear by themselves and an early solution is worth more
public class WheelBonusModeTest extends WheelDriver
{
    @Test
    public void bonusModeIsPlayedAlone() throws Exception
    {
        start();
        // The left soft key at levels 37 and 36 answers the sound question and the licence prompt,
        // leading to the main menu at level 0.
        openLevel(37);
        press(LEFT_SOFT);
        openLevel(36);
        press(LEFT_SOFT);
        openLevel(0);
        toNewGameMenu();
        select(37);
        press(FIRE);
        assertTrue(waitFor("screenState", 5, 8000));
        assertEquals(3, getInt("gameMode"));
        assertEquals(1, getInt("activeWheelCount"));
        assertTrue(waitFor("frameCounter", 20, 8000));
        press(FIRE);
        assertTrue(waitFor("frameCounter", 18, 2000));
        // The worth is read before the solution goes in, because the score after solving must
        // equal it.
        int worth = getInt("timeLimit");
        assertTrue(worth > 0);
        enterSolution(0);
        assertTrue(waitFor("frameCounter", 19, 3000));
        // The bonus award ends up in wheelValues[0][12].
        assertEquals(worth, ((int[][])get("wheelValues"))[0][12]);
        press(LEFT_SOFT);
        assertTrue(waitFor("stage", 1, 3000));
        // wrong letters in the next solution end the game: it is counted once, and the soft
        // key goes on to the menu after a game
        assertTrue(waitFor("frameCounter", 20, 8000));
        press(FIRE);
        assertTrue(waitFor("frameCounter", 18, 2000));
        enterSolution(1);
        assertTrue(waitFor("frameCounter", 19, 5000));
        press(LEFT_SOFT);
        openLevel(18);
        assertEquals(3, getInt("screenState"));
        // The finished game is counted once in the settings int at offset 35.
        assertEquals(1, readInt(35));
    }

    // enters the letter asked for at each cell, moved on in the alphabet by shift (1: all wrong)
    private static void enterSolution(int shift) throws Exception
    {
        // Stops after 60 presses, at cursor 52, or as soon as frameCounter leaves 18, so a wrong
        // letter that ends the stage ends the typing too.
        for (int i = 0; i < 60 && getInt("cursor") < 52 && getInt("frameCounter") == 18; i++)
        {
            set("choice", new Integer((((char[])get("cardFaces"))[getInt("cursor")] - 'A' + shift) % 26));
            press(FIRE);
        }
    }

    private static int readInt(int offset) throws Exception
    {
        // readInt is found by name because the canvas class comes from the emulator's class
        // loader.
        return ((Integer)canvas.getClass().getMethod("readInt", byte[].class, int.class).invoke(canvas, get("settings"), new Integer(offset))).intValue();
    }
}
