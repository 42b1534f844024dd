package unnamed;

import java.io.File;
import java.io.FileWriter;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Starts Bowling headless in MicroEmulator with a JAD of the test's own, record stores in files
 * under a temporary home. The game's classes live in the emulator's class loader, so they are
 * reached by reflection.
 */
class BowlingRun {
    /**
     * The emulator's home; clearRecords looks for record stores in its ".microemulator" folder.
     */
    static final File HOME = new File("target/bowling-home").getAbsoluteFile();

    static {
        // This runs before the first start, so the emulator's file record stores are created under
        // HOME rather than the real home.
        System.setProperty("user.home", HOME.getPath());
    }

    final MIDlet midlet;

    BowlingRun(MIDlet midlet) {
        this.midlet = midlet;
    }

    /** Empties the record stores: the next start is a first run. */
    static void clearRecords() {
        // There is one folder per suite, with store files inside. listFiles gives null when a
        // folder does not exist yet, as before the first start.
        File[] suites = new File(HOME, ".microemulator").listFiles();
        for (int i = 0; suites != null && i < suites.length; ++i) {
            File[] stores = suites[i].listFiles();
            for (int j = 0; stores != null && j < stores.length; ++j) {
                stores[j].delete();
            }
        }
    }

    /** Starts Bowling with the JAD's attributes, the service URL pointing at the port. */
    static BowlingRun start(int port, String extraAttributes) throws Throwable {
        HOME.mkdirs();
        File jad = new File(HOME, "Bowling.jad");
        FileWriter w = new FileWriter(jad);
        // The port only goes into these two URLs. extraAttributes follows a newline, so each of
        // its lines is read as one more attribute.
        w.write("MIDlet-1: Bowling, , com.ixtatec.bowling.Bowling\nMIDlet-Name: Bowling\nMIDlet-Vendor: 002_unnamed\n"
                + "MIDlet-Version: 1.0.0\nMicroEdition-Profile: MIDP-2.0\nMicroEdition-Configuration: CLDC-1.1\n"
                + "SUBSCRIPTIONURL: http://127.0.0.1:" + port + "/\nUNITYPURCHASEURL: http://127.0.0.1:" + port + "/buy\n"
                + extraAttributes);
        w.close();
        Headless.main(new String[] {"com.ixtatec.bowling.Bowling", "--propertiesjad", jad.getPath(), "--rms", "file"});
        // Headless.main has already started the MIDlet, so the bridge's current MIDlet is Bowling.
        return new BowlingRun(MIDletBridge.getCurrentMIDlet());
    }

    /** A first run, which asks no service: Bowling waits at its Buy prompt. */
    static BowlingRun firstRun() throws Throwable {
        clearRecords();
        BowlingRun run = start(1, "");
        // "GAME" is the title of the Buy prompt's screen.
        await("Buy prompt", () -> "GAME".equals(run.title()));
        return run;
    }

    /** Plays on from the Buy prompt to the title page. */
    void play() throws Throwable {
        press("Play");
        waitFor(5000, () -> state() == 1);
    }

    /**
     * Ends the MIDlet as the platform does (destroyApp), or, after it ended itself, as the end of
     * its VM would; then waits for its game loop, whose end notifies once more.
     */
    void end() throws Throwable {
        // getMethod finds only public methods, so this relies on Bowling declaring destroyApp
        // public.
        midlet.getClass().getMethod("destroyApp", boolean.class).invoke(midlet, true);
        // This is null when the loop never started; then there is nothing to join.
        Thread loop = (Thread) get(engine(), null, "gameThread");
        if (loop != null) loop.join(5000);
        // notifyDestroyed is needed only while the MIDlet still has a context; destroyed() tests
        // for that context being gone.
        if (!destroyed()) midlet.notifyDestroyed();
        await("MIDlet ends", this::destroyed);
    }

    Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    Object engine() throws Throwable {
        return get(null, "GameEngine", "instance");
    }

    boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    /** The value of a field, static if o is null (then the class is given by its simple name). */
    Object get(Object o, String className, String name) throws Throwable {
        // Loading through the MIDlet's loader gives the class the game itself uses, not a copy
        // from the test's loader.
        Class c = o != null ? o.getClass() : midlet.getClass().getClassLoader().loadClass("unnamed." + className);
        for (; ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
                // The search climbs to Object, then rethrows so a misspelt name fails the test.
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** Calls a method through a method handle (reflection's generated accessors would not load). */
    Object call(Object o, String name, Class[] types, Object... args) throws Throwable {
        for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Method m = c.getDeclaredMethod(name, types);
                m.setAccessible(true);
                return MethodHandles.lookup().unreflect(m).bindTo(o).invokeWithArguments(args);
            } catch (NoSuchMethodException e) {
                if (c.getSuperclass() == null) throw e;
            }
        }
    }

    /** The labels of the current screen's commands. */
    String commands() throws Throwable {
        Vector v = (Vector) call(current(), "getCommands", new Class[0]);
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < v.size(); ++i) {
            s.append(i == 0 ? "" : ",").append(((Command) v.elementAt(i)).getLabel());
        }
        return s.toString();
    }

    /** Chooses the current screen's command with this label, as its soft key would. */
    void press(String label) throws Throwable {
        Displayable d = current();
        Vector v = (Vector) call(d, "getCommands", new Class[0]);
        for (int i = 0; i < v.size(); ++i) {
            Command c = (Command) v.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((CommandListener) call(d, "getCommandListener", new Class[0])).commandAction(c, d);
                return;
            }
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Types keys on the game screen (key codes as the device sends them). */
    void type(String keys) throws Throwable {
        Object e = engine();
        for (int i = 0; i < keys.length(); ++i) {
            // Each character's code is the key code, e.g. '5' sends 53 and '#' sends 35.
            call(e, "keyPressed", new Class[] {int.class}, (int) keys.charAt(i));
            call(e, "keyReleased", new Class[] {int.class}, (int) keys.charAt(i));
        }
    }

    int frames() throws Throwable {
        return ((Integer) call(engine(), "getGameTime", new Class[0])).intValue();
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // This polls at most 100 times, 50 ms apart (5 s). The final check decides, so a condition
        // that becomes true at the last moment still passes.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); ++i) {
            Thread.sleep(50);
        }
        assertTrue(what, condition.getAsBoolean());
    }

    /** The licence check's stage: 1 first run, 2 checking, 3 and 4 refused, 5 checked. */
    int stage() throws Throwable {
        return ((Integer) get(get(midlet, null, "license"), null, "screen")).intValue();
    }

    /** The game screen is shown after a check. */
    boolean checkedGame() {
        try {
            // Any failure, for example before GameEngine.instance exists, counts as not yet.
            return stage() == 5 && current() == engine();
        } catch (Throwable e) {
            return false;
        }
    }

    int state() {
        // -2 stands for "no state yet" so that waits keep polling instead of failing.
        try { return (Integer) call(engine(), "getState", new Class[0]); } catch (Throwable e) { return -2; }
    }

    int number(Object o, String field) throws Throwable {
        return (Integer) get(o, null, field);
    }

    /** A field of flags.slots[i] or flags.layers[i]. */
    Object flags(String field, int i) throws Throwable {
        return ((Object[]) get(get(engine(), null, "flags"), null, field))[i];
    }

    static void waitFor(int ms, BooleanSupplier condition) throws InterruptedException {
        // This makes ms / 50 tries, so 5000 gives 100 tries of 50 ms each.
        for (int i = 0; i < ms / 50 && !condition.getAsBoolean(); ++i) Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /** Lets the game loop run some frames. */
    void frames(int n) throws Throwable {
        int start = frames();
        // getGameTime must grow by n * 50, e.g. 100 for n = 2. The wait fails after 10 s.
        waitFor(10000, () -> { try { return frames() >= start + n * 50; } catch (Throwable e) { return false; } });
    }

    /** Holds a key down for some frames, then lets the game see it released. */
    void hold(int code, int frames) throws Throwable {
        call(engine(), "keyPressed", new Class[] {int.class}, code);
        frames(frames);
        call(engine(), "keyReleased", new Class[] {int.class}, code);
        // The two frames after the release let the loop see the key up before the next key.
        frames(2);
    }

    void key(int code) throws Throwable {
        hold(code, 1);
    }

    /** FIRE takes the aim, FIRE again at nine tenths of the most power. */
    void bowl() throws Throwable {
        key(-5);
        Object layer = flags("layers", 1);
        // 90 << 12 is 368640, which is 90 with twelve fraction bits, as FixedMath uses.
        waitFor(5000, () -> { try { return number(layer, "distance") >= 90 << 12; } catch (Throwable e) { return false; } });
        key(-5);
    }

    /** Some white in the given part of the screen. */
    boolean white(int x0, int y0, int x1, int y1) throws Throwable {
        // The engine paints into an off-screen 240×320 image, so the rectangle must lie inside it.
        Image image = Image.createImage(240, 320);
        call(engine(), "paint", new Class[] {Graphics.class}, image.getGraphics());
        int[] rgb = new int[(x1 - x0) * (y1 - y0)];
        image.getRGB(rgb, 0, x1 - x0, x0, y0, x1 - x0, y1 - y0);
        for (int i = 0; i < rgb.length; ++i) {
            // Alpha is masked off, so only the colour decides.
            if ((rgb[i] & 0xFFFFFF) == 0xFFFFFF) return true;
        }
        return false;
    }

    String title() {
        Displayable d = current();
        return d == null ? null : d.getTitle();
    }
}
