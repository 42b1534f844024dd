import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the jobs of the menus, in the order a user meets them; one MIDlet runs through all of them
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WheelMenuTest extends WheelDriver
{
    /**
     * These are set during the startup poll, since the loading screen and the splash pass before
     * any test runs.
     */
    private static boolean sawLogos, sawSplash;

    @BeforeClass
    public static void startGame() throws Exception
    {
        start();
        // One poll of up to 20 s watches all three screens. The logos count only while loadStep >
        // 0 and logoLeft is still set.
        waitFor(new Check() { public boolean ok() throws Exception {
            if (getInt("screenState") == 1 && get("logoLeft") != null && getInt("loadStep") > 0)
                sawLogos = true;
            if (getInt("screenState") == 2)
                sawSplash = true;
            return getInt("screenState") == 3; } }, 20000);
    }

    @Test
    public void t01LoadingScreenThenSplashThenSoundQuestion() throws Exception
    {
        assertTrue(sawLogos);
        assertTrue(sawSplash);
        // The menus open at level 37, the sound question.
        assertEquals(37, getInt("currentLevel"));
        // the logos go once the splash begins, the splash sprites once the menus open
        assertEquals(null, get("logoLeft"));
        assertEquals(null, get("splashSprites"));
    }

    @Test
    public void t03SoundQuestionAnsweredThenLicenceCheckFailsToDemo() throws Exception
    {
        openLevel(37);
        // The right soft key turns sound down.
        press(RIGHT_SOFT);
        // no sound; the licence check reaches no server, so the game runs as a demo
        assertTrue(waitFor("currentLevel", 36, 8000));
        assertTrue(((Boolean)get("demoMode")).booleanValue());
        assertFalse(soundOn());
    }

    @Test
    public void t05MainMenuMovesThroughItsItems() throws Exception
    {
        press(LEFT_SOFT);
        openLevel(0);
        select(1);
        select(8);
        select(0);
        assertEquals(12, getInt("wheelMode"));
    }

    @Test
    public void t14t15OptionsSwitchSoundAndShake() throws Exception
    {
        // Starts from the main menu at item 0, where t05 left it; the tests rely on running in
        // name order.
        select(3);
        press(FIRE);
        openLevel(3);
        select(16);
        press(FIRE);
        // Item 16 switches sound on, which t03 left off.
        assertTrue(soundOn());
        // The shake flag's starting state is not fixed, so it is read first and then checked for
        // flipping.
        boolean shake = ((Boolean)get("optionFlag")).booleanValue();
        select(17);
        press(FIRE);
        assertEquals(!shake, ((Boolean)get("optionFlag")).booleanValue());
    }

    @Test
    public void t16KeyHelpFromOptions() throws Exception
    {
        select(19);
        press(FIRE);
        openLevel(17);
        // the key help's soft key names are put in from strings 2 and 3
        assertEquals("#7", ((String[])get("textLines"))[0]);
        press(RIGHT_SOFT);
        openLevel(3);
    }

    @Test
    public void t17ResetAllDataAsksThenResets() throws Exception
    {
        // Offsets 30 and 0 are written in the live array so the reset has something to clear.
        byte settings[] = (byte[])get("settings");
        settings[30] = 5;
        settings[0] = 1;
        select(20);
        press(FIRE);
        openLevel(30);
        press(LEFT_SOFT);
        openLevel(3);
        // Read again in case the reset stored a new array in the field.
        settings = (byte[])get("settings");
        assertEquals(0, settings[30]);
        // a new contestant is asked for; the games left stay a whole int
        assertEquals(1, settings[14]);
        // Offsets 10 to 13 hold a big-endian int, which must read back as 20.
        assertEquals(20, ((settings[10] & 0xff) << 24) | ((settings[11] & 0xff) << 16) | ((settings[12] & 0xff) << 8) | (settings[13] & 0xff));
        assertTrue(((Boolean)get("avatarNeeded")).booleanValue());
        press(RIGHT_SOFT);
        openLevel(0);
        // the contestant made in the editor is not asked for again
        toNewGameMenu();
        assertEquals(0, ((byte[])get("settings"))[14]);
        press(RIGHT_SOFT);
        openLevel(0);
    }

    @Test
    public void t20StatisticsShowTheStoredCounts() throws Exception
    {
        select(5);
        press(FIRE);
        openLevel(12);
        assertEquals(9, getInt("lineCount"));
        String values[] = (String[])get("lineSubtexts");
        assertEquals("0/0", values[1]);
        assertEquals("$0", values[2]);
        press(RIGHT_SOFT);
        openLevel(0);
    }

    @Test
    public void t21HelpAndAboutWithTheVersion() throws Exception
    {
        select(6);
        press(FIRE);
        openLevel(14);
        assertEquals("#5", ((String[])get("textLines"))[0]);
        press(RIGHT_SOFT);
        openLevel(0);
        select(7);
        press(FIRE);
        openLevel(13);
        // The lines are joined so a failing assertion shows the whole text.
        String text = "";
        for (int i = 0; i < getInt("lineCount"); i++)
            text += ((String[])get("textLines"))[i] + "\n";
        assertTrue(text, text.indexOf("1.0.0") >= 0);
        press(RIGHT_SOFT);
        openLevel(0);
    }

    @Test
    public void t22BacklightIsSwitchedOnAfter15IdleSeconds() throws Exception
    {
        set("idleTime", new Integer(15001));
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return getInt("idleTime") < 15000; } }, 2000));
    }

    @Test
    public void t24ExitAsksToBuyInTheDemoThenEnds() throws Exception
    {
        // Item 8 asks at level 9; the left soft key goes on to level 38, and the right soft key
        // there ends the MIDlet.
        select(8);
        press(FIRE);
        openLevel(9);
        press(LEFT_SOFT);
        openLevel(38);
        press(RIGHT_SOFT);
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return !((Boolean)get("running")).booleanValue(); } }, 3000));
    }

    private static boolean soundOn() throws Exception
    {
        // The player's isEnabled is invoked by name, as its class is not visible here.
        Object player = get("soundPlayer");
        assertNotNull(player);
        return ((Boolean)player.getClass().getMethod("isEnabled").invoke(player)).booleanValue();
    }
}
