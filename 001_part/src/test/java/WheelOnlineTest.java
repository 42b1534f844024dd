import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import licence.LicenceServer;
import puzzle.PuzzleServer;

import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// the jobs that talk to the servers (stand-ins on 127.0.0.1) and to the sensor, in the demo that
// the refused licence leaves
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class WheelOnlineTest extends WheelDriver
{
    private static LicenceServer licence;
    private static PuzzleServer puzzles;
    /**
     * Holds the text of the last message the emulator showed; t90 looks for the purchase address
     * in it.
     */
    private static String requested = "";

    @BeforeClass
    public static void startWithTheStandIns() throws Exception
    {
        // Both servers are made with port 0 and their real ports are read back with getPort for
        // the addresses below.
        licence = new LicenceServer(0);
        puzzles = new PuzzleServer(0, "stubs/puzzles.txt");
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable t) { requested = text; } });
        start();
        // Waits at the sound question so the addresses are replaced before any request goes out.
        openLevel(37);
        // the test's own settings point the clients at the stand-ins
        Object client = get("subscription");
        // The licence client's address is a public field on the client object.
        client.getClass().getField("serverUrl").set(client, "http://127.0.0.1:" + licence.getPort() + "/licence");
        String host = "http://127.0.0.1:" + puzzles.getPort() + "/PuzzleServer/";
        set("subscriptionUrl", host + "xupsubno.php");
        set("serverUrl", host + "Wheel2008.php");
    }

    @AfterClass
    public static void stopStandIns()
    {
        licence.stop();
        puzzles.stop();
    }

    // an answer that the connection cuts short is no puzzle: a day's puzzle that ends inside its
    // four lines, a pack that ends after its first of ten games
    @Test
    public void t00AnAnswerCutShortIsNoPuzzle() throws Exception
    {
        // parseResponse reads gameMode, so it is saved here and put back for the later tests.
        Object mode = get("gameMode");
        String game = "TYPE=8\n";
        for (int i = 0; i < 6; i++)
            game += "Thing;1c3RED1KITE3fb\n";
        set("gameMode", new Integer(2));
        // In mode 2 a day's puzzle needs its four lines; this answer stops inside the second.
        assertNull(parse("EXP=9\nTYPE=7\nThing;1c3RED1KITE3fb\nPlace;1c3OLD"));
        set("gameMode", new Integer(0));
        // In mode 0 a pack holds ten games; this answer has one TYPE line and six puzzle lines,
        // which is only the first game.
        assertNull(parse(game));
        set("gameMode", mode);
    }

    @Test
    public void t04LicenceIsRefusedSoTheGameIsADemo() throws Exception
    {
        // The left soft key leaves the sound question for the licence check.
        press(LEFT_SOFT);
        // no owner id is known here: the stand-in refuses with NO_OWNERIDENTIFIER
        openLevel(34);
        // Exactly one request reaches the licence server.
        assertEquals(1, licence.getRequests());
        assertTrue(((Boolean)get("demoMode")).booleanValue());
    }

    @Test
    public void t12DailyPuzzleIsDownloadedAndPlayed() throws Exception
    {
        press(LEFT_SOFT);
        openLevel(0);
        // past the refused check, as its SUCCESS branch goes on for the daily puzzle
        set("gameMode", new Integer(2));
        set("activeWheelCount", new Integer(1));
        set("selectedRequest", new Integer(1));
        // With gameMode 2, one wheel and request 1 in place, command 111 is sent with both flags
        // false.
        command(111);
        assertTrue(waitFor("screenState", 5, 10000));
        // the board shows the first of the day's puzzles from the stand-in, kept in record 3
        String day = new String((byte[])get("recordData3"), "ISO-8859-1");
        // The downloaded day is kept in recordData3 and stored in record 3; both must match.
        assertEquals(day, new String(loadRecord(3), "ISO-8859-1"));
        // Only the letters are compared, because the board holds letter cells only.
        assertEquals(letters(day), letters(board()));
    }

    @Test
    public void t16AShakeSpinsTheWheel() throws Exception
    {
        set("optionFlag", Boolean.TRUE);
        // fire goes past the stage's opening to the spin
        for (int i = 0; i < 30 && getInt("frameCounter") != 2; i++)
            if (!waitFor("frameCounter", 2, 700))
                press(FIRE);
        // Fire is pressed whenever the spin state 2 is not reached within 700 ms, at most 30
        // times.
        assertEquals(2, getInt("frameCounter"));
        // a swing to 900 and back past -300: the wheel spins at a speed from the swing
        assertTrue(org.microemu.cldc.sensor.Connection.feed(900, 0, 0));
        // The result of the second reading is not checked.
        org.microemu.cldc.sensor.Connection.feed(-400, 0, 0);
        // Integer division: 900 * 100 / 2300 is 39, the percentage expected in ballY.
        assertTrue(waitFor("frameCounter", 8, 2000));
        // the power meter shows the swing's strength: 900 of the full 2300
        assertEquals(900 * 100 / 2300, getInt("ballY"));
    }

    @Test
    public void t20TheDemoEndsAfterItsPlayTime() throws Exception
    {
        // 89.7 of the demo's 90 seconds of play have gone
        set("demoTimeLeft", new Integer(300));
        // With 300 ms of the demo left, the game ends play by itself and moves to level 35.
        openLevel(35);
        assertTrue(getInt("demoTimeLeft") <= 0);
    }

    @Test
    public void t20t12APackIsDownloadedButItsGameEndsAtOnceInTheDemo() throws Exception
    {
        // Starts at level 35, where t20 left off; the right soft key returns to the main menu.
        press(RIGHT_SOFT);
        openLevel(0);
        // the pack is a new game's last item; its prompt leads to the licence check, refused here
        toNewGameMenu();
        select(39);
        press(FIRE);
        openLevel(21);
        // Requests are counted from here so that only this check is measured.
        int checks = licence.getRequests();
        press(FIRE);
        openLevel(33);
        assertEquals(checks + 1, licence.getRequests());
        // past the refused check, as its SUCCESS branch goes on for a pack of games
        set("gameMode", new Integer(0));
        set("activeWheelCount", new Integer(3));
        set("selectedRequest", new Integer(0));
        command(111);
        openLevel(35);
        // the pack's first game was set up from the start of record 2
        assertEquals(9, getInt("gamesLeft"));
        String pack = new String(loadRecord(2), "ISO-8859-1");
        assertEquals(letters(pack), letters(board()));
    }

    @Test
    public void t90t13BuyOpensThePurchasePageThenEnds() throws Exception
    {
        press(LEFT_SOFT);
        // The left soft key takes the purchase offer, which ends the MIDlet.
        assertTrue(waitFor(new Check() { public boolean ok() throws Exception { return !((Boolean)get("running")).booleanValue(); } }, 5000));
        assertTrue(requested, requested.indexOf("http://127.0.0.1:8001/purchase?instanceIdentifier=null&ownerIdentifier=") >= 0);
    }

    private static Object parse(String answer) throws Exception
    {
        // ISO-8859-1 turns each char into exactly one byte.
        return canvas.getClass().getMethod("parseResponse", byte[].class).invoke(canvas, answer.getBytes("ISO-8859-1"));
    }

    private static void command(int command) throws Exception
    {
        canvas.getClass().getMethod("handleCommand", int.class, boolean.class, boolean.class).invoke(canvas, command, false, false);
    }

    // the letter cells of the board, row by row, as a puzzle line
    private static String board() throws Exception
    {
        // Wrapped in ';' and '\n' so letters() reads the board like a puzzle line.
        return ";" + new String((char[])get("cardFaces")) + "\n";
    }

    // the letters of the first puzzle line in the text
    private static String letters(String text)
    {
        // The text needs a ';' before its first '\n', or substring throws. Only A to Z are kept.
        return text.substring(text.indexOf(';') + 1, text.indexOf('\n')).replaceAll("[^A-Z]", "");
    }

    private static byte[] loadRecord(int n) throws Exception
    {
        return (byte[])canvas.getClass().getMethod("loadRecord", int.class).invoke(canvas, n);
    }
}
