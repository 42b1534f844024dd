import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// starts the game's MIDlet headless (as the README command does) and presses its keys
public class WheelDriver
{
    /**
     * These codes are handed as they are to the canvas's keyPressed and keyReleased.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
    public static MIDlet midlet;
    public static Canvas canvas;

    public static void start() throws Exception
    {
        org.microemu.app.Headless.main(new String[] {"WheelOfFortuneMIDlet", "--propertiesjad",
            "001_part/WheelOfFortune.jad", "--rms", "memory", "--resizableDevice", "240", "320"});
        midlet = org.microemu.MIDletBridge.getCurrentMIDlet();
        // The wait's result is not checked, so if the current display is not a Canvas after 5 s,
        // the cast below throws.
        waitFor(new Check() { public boolean ok() { return Display.getDisplay(midlet).getCurrent() instanceof Canvas; } }, 5000);
        canvas = (Canvas)Display.getDisplay(midlet).getCurrent();
    }

    // the game's classes live in the emulator's class loader: fields are read by name
    public static Object get(String name) throws Exception
    {
        return field(name).get(canvas);
    }

    public static int getInt(String name) throws Exception
    {
        return ((Number)get(name)).intValue();
    }

    public static void set(String name, Object value) throws Exception
    {
        field(name).set(canvas, value);
    }

    private static Field field(String name) throws Exception
    {
        // Walks up the superclasses because getDeclaredField sees only one class's own fields; the
        // match nearest the runtime class wins.
        for (Class c = canvas.getClass(); c != null; c = c.getSuperclass())
            try
            {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            }
            catch (NoSuchFieldException e) { }
        throw new NoSuchFieldException(name);
    }

    public static Object call(String name) throws Exception
    {
        // getMethod finds only public methods, inherited ones included.
        Method m = canvas.getClass().getMethod(name);
        return m.invoke(canvas);
    }

    public static void press(int key) throws Exception
    {
        // The 150 ms pauses keep a press apart from its release and from the next key.
        key("keyPressed", key);
        Thread.sleep(150);
        key("keyReleased", key);
        Thread.sleep(150);
    }

    private static void key(String name, int key) throws Exception
    {
        // keyPressed and keyReleased are protected in Canvas, so they are looked up there and made
        // accessible; invoke still runs the game's override.
        Method m = Canvas.class.getDeclaredMethod(name, int.class);
        m.setAccessible(true);
        m.invoke(canvas, key);
    }

    public interface Check
    {
        boolean ok() throws Exception;
    }

    /**
     * Polls every 50 ms and returns true as soon as the check holds, even on the first try, or
     * false once ms have passed. An exception from the check propagates.
     */
    public static boolean waitFor(Check check, long ms) throws Exception
    {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok())
        {
            if (System.currentTimeMillis() > end)
                return false;
            Thread.sleep(50);
        }
        return true;
    }

    public static boolean waitFor(final String name, final int value, long ms) throws Exception
    {
        return waitFor(new Check() { public boolean ok() throws Exception { return getInt(name) == value; } }, ms);
    }

    // the menus take a moment to open; the level's menu is ready once isIdle says so
    public static void openLevel(int level) throws Exception
    {
        // Once the level is reached, a fixed 900 ms pause follows before the next key.
        if (!waitFor("currentLevel", level, 8000))
            throw new AssertionError("level " + level + " not reached, at " + getInt("currentLevel"));
        Thread.sleep(900);
    }

    // from the main menu, a new game takes the contestant that the editor shows and opens the new game menu
    public static void toNewGameMenu() throws Exception
    {
        // Main menu item 1 leads to level 25, the contestant editor; its left soft key goes on to
        // level 1.
        select(1);
        press(FIRE);
        openLevel(25);
        press(LEFT_SOFT);
        openLevel(1);
    }

    // moves the menu selection to an item (up and down move it in every menu)
    public static void select(int item) throws Exception
    {
        // At most 20 steps, each toward item by the currentTile order. After 400 ms the tile must
        // have landed on item, or an AssertionError is thrown.
        for (int i = 0; i < 20 && getInt("currentTile") != item; i++)
            press(getInt("currentTile") < item ? DOWN : UP);
        Thread.sleep(400);
        if (getInt("currentTile") != item)
            throw new AssertionError("item " + item + " not selected, at " + getInt("currentTile"));
    }
}
