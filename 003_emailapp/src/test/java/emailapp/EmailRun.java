package emailapp;

import static org.junit.Assert.fail;

import java.io.File;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import mail.MailService;

/**
 * Starts the e-mail client headless as the README does (EmailMIDlet, the JAD 003_emailapp/EmailApp.jad,
 * record stores in memory) against a mail.MailService of the test's own on a free port (the JAD's
 * Mail-Server-URL is pointed at it), and works its screens as a user does: keys, the soft-key menu,
 * typed text, and the texts of the items on the screen. The client's classes live in the emulator's
 * class loader, so they are reached by reflection.
 */
public class EmailRun {
    /**
     * Negative codes for the device's special keys; a typed character is passed as its own
     * positive char code (see type).
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, MENU = -6, BACK = -7, CLEAR = -8;

    public final MailService mail;
    public final MIDlet midlet;

    private EmailRun(MailService mail, MIDlet midlet) {
        this.mail = mail;
        this.midlet = midlet;
    }

    /** Starts the service (users of stubs/mail-users.txt, push to 127.0.0.1:3708) and the client on its first screen. */
    public static EmailRun start() throws Throwable {
        // Port 0 lets the service take a free port, which getPort reads back for the JAD below.
        MailService mail = new MailService(0, "127.0.0.1", 3708, "stubs/mail-users.txt");
        File jad = new File("target/email-run/EmailApp.jad");
        jad.getParentFile().mkdirs();
        // The JAD is copied under target/ with one change, so the checked-in file is never
        // rewritten.
        String text = new String(Files.readAllBytes(new File("003_emailapp/EmailApp.jad").toPath()), "UTF-8");
        // '.' does not match a line end, so only the rest of the Mail-Server-URL line is replaced.
        Files.write(jad.toPath(), text.replaceAll("Mail-Server-URL: .*", "Mail-Server-URL: http://127.0.0.1:"
                + mail.getPort() + "/").getBytes("UTF-8"));
        Headless.main(new String[] {"emailapp.EmailMIDlet", "--propertiesjad", jad.getPath(), "--rms", "memory"});
        EmailRun run = new EmailRun(mail, MIDletBridge.getCurrentMIDlet());
        // Tests begin only once the first menu screen is painted and shows a '#'.
        run.waitFor("#");
        return run;
    }

    /** Ends the client as the platform does (destroyApp) and stops the service. */
    public void end() throws Throwable {
        MIDletBridge.getMIDletAccess(midlet).destroyApp(true);
        mail.stop();
    }

    /** The client has ended (notifyDestroyed). */
    public boolean destroyed() {
        return MIDletBridge.getMIDletContext(midlet) == null;
    }

    public Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    /**
     * The current screen painted (so it is laid out as shown), then the texts of its items in
     * order, '|' after each but the words of a line: labels, row texts and lines, field values.
     * Read on the event thread, between the events.
     */
    public String text() throws Throwable {
        // One-element array, so the lambda run on the event thread can hand its result back.
        Object[] out = new Object[1];
        onEvents(() -> {
            Displayable d = current();
            // Screens other than MenuScreen read as "", so waitFor keeps polling until a menu
            // screen is shown.
            if (d == null || !clientClass("emailapp.ui.MenuScreen").isInstance(d)) {
                out[0] = "";
                return;
            }
            // Painting onto an off-screen image of the screen's size lays the items out before
            // their fields are read.
            call(d, "paint", Image.createImage(d.getWidth(), d.getHeight()).getGraphics());
            StringBuffer s = new StringBuffer();
            Class word = clientClass("emailapp.ui.LabelItem");
            for (Object item = get(d, "lastItem"); item != null; item = get(item, "next")) {
                s.append(itemText(item));
                // Every item but a LabelItem ends with '|'. A LabelItem ends with one only when
                // lineBreak is set, so the words of one line run together.
                if (!word.isInstance(item) || (Boolean) get(item, "lineBreak")) {
                    s.append('|');
                }
            }
            out[0] = s.toString();
        });
        return (String) out[0];
    }

    public interface Step {
        void run() throws Throwable;
    }

    /** Runs the step on the event thread once the events before it are handled, and waits for it. */
    public void onEvents(Step step) throws Throwable {
        // An exception thrown on the event thread is kept here and rethrown on the test thread
        // after the wait.
        Throwable[] failed = new Throwable[1];
        CountDownLatch done = new CountDownLatch(1);
        Display.getDisplay(midlet).callSerially(() -> {
            try {
                step.run();
            } catch (Throwable e) {
                failed[0] = e;
            }
            done.countDown();
        });
        // Polls every 50 ms and fails after 400 rounds, about 20 s. If the client has ended, the
        // queued step may never run, so this returns without waiting.
        for (int i = 0; !done.await(50, TimeUnit.MILLISECONDS); i++) {
            if (destroyed()) {
                return;
            }
            if (i == 400) {
                fail("the event thread is stuck");
            }
        }
        if (failed[0] != null) {
            throw failed[0];
        }
    }

    /** The text of an item: its label, its row texts and lines, or its field's value. */
    public String itemText(Object item) throws Throwable {
        StringBuffer s = new StringBuffer();
        // Fields are read in this order, and each absent or empty one is skipped. Non-empty values
        // and array elements are joined with single spaces.
        String[] fields = {"text", "texts", "lines", "buffer"};
        for (int i = 0; i < fields.length; i++) {
            Object v = has(item, fields[i]) ? get(item, fields[i]) : null;
            if (v instanceof String[]) {
                for (int j = 0; j < ((String[]) v).length; j++) {
                    s.append(s.length() > 0 ? " " : "").append(((String[]) v)[j]);
                }
            } else if (v != null && v.toString().length() > 0) {
                s.append(s.length() > 0 ? " " : "").append(v);
            }
        }
        return s.toString();
    }

    /** The text of the item that has the focus on the current screen. */
    public String focused() throws Throwable {
        // Paints first, so the focus item is the one the layout gives.
        text();
        Object item = call(current(), "getFocusItem");
        return item == null ? null : itemText(item);
    }

    /** Presses and lets go of keys as the device does (on the event thread), each once the screen is painted. */
    public void key(int... keys) throws Throwable {
        DisplayAccess device = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
        for (int i = 0; i < keys.length; i++) {
            // Each key waits until earlier events are handled and the screen is painted. The last
            // text() does the same for the effect of the last key.
            text();
            device.keyPressed(keys[i]);
            device.keyReleased(keys[i]);
        }
        text();
    }

    /** Types the text into the focused field, a key a char. */
    public void type(String s) throws Throwable {
        for (int i = 0; i < s.length(); i++) {
            // The char widens to its positive code, which the device takes as a typed character.
            key(s.charAt(i));
        }
    }

    /** Empties the focused field (caret to the end, then clear) and types the text. */
    public void fill(String s) throws Throwable {
        // n is the focused field's length. n RIGHT presses bring the caret to the end wherever it
        // starts; then n CLEARs empty the field.
        int n = get(call(current(), "getFocusItem"), "buffer").toString().length();
        for (int i = 0; i < n; i++) {
            key(RIGHT);
        }
        for (int i = 0; i < n; i++) {
            key(CLEAR);
        }
        type(s);
    }

    /** Opens the soft-key menu and chooses the nth (from 1) entry with the label, as a user moves down to it. */
    public void choose(String label, int nth) throws Throwable {
        Displayable screen = current();
        key(MENU);
        // The menu's focus can be read only after the menu screen has replaced the one the menu
        // was opened from.
        await(() -> current() != screen);
        for (int i = 0; i < 20; i++) {
            // nth counts down only on entries with the label, so nth 2 picks the second such
            // entry. At most 20 entries are tried.
            if (label.equals(focused()) && --nth == 0) {
                key(FIRE);
                return;
            }
            key(DOWN);
        }
        fail("no entry " + label + " in the menu " + text());
    }

    public void choose(String label) throws Throwable {
        choose(label, 1);
    }

    /** Waits until the current screen's texts hold the part, and returns them. */
    public String waitFor(String part) throws Throwable {
        String s = "";
        // 200 polls 50 ms apart, about 10 s.
        for (int i = 0; i < 200; i++) {
            try {
                if ((s = text()).indexOf(part) >= 0) {
                    return s;
                }
            } catch (RuntimeException e) {
                // the screen changed while it was read
            }
            Thread.sleep(50);
        }
        fail("no " + part + " on the screen: " + s);
        return s;
    }

    public interface Condition {
        boolean holds() throws Throwable;
    }

    public static void await(Condition c) throws Throwable {
        for (int i = 0; i < 200 && !c.holds(); i++) {
            Thread.sleep(50);
        }
        // Checked once more after the loop, so the last state decides.
        if (!c.holds()) {
            fail("waited in vain");
        }
    }

    /** A class of the client (as the emulator loaded it). */
    public Class clientClass(String name) throws ClassNotFoundException {
        // The client's classes must come from the emulator's loader. The same name loaded by the
        // test's loader is a different class, and isInstance would be false.
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    private static boolean has(Object o, String name) {
        // getDeclaredField sees only one class, so superclasses are walked too.
        for (Class c = o.getClass(); c != null; c = c.getSuperclass()) {
            try {
                c.getDeclaredField(name);
                return true;
            } catch (NoSuchFieldException e) {
            }
        }
        return false;
    }

    /** A field's value; o is the object, or the Class for a static field. */
    public static Object get(Object o, String name) throws Throwable {
        // No loop condition: the loop ends by a return or by rethrowing at the top class.
        for (Class c = o instanceof Class ? (Class) o : o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(o instanceof Class ? null : o);
            } catch (NoSuchFieldException e) {
                if (c.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    /**
     * Calls the method of that name and number of arguments; o is the object, or the Class for a
     * static method. Method handles, as reflection's generated accessors would not load there.
     */
    public static Object call(Object o, String name, Object... args) throws Throwable {
        for (Class c = o instanceof Class ? (Class) o : o.getClass(); c != null; c = c.getSuperclass()) {
            Method[] methods = c.getDeclaredMethods();
            for (int i = 0; i < methods.length; i++) {
                Method m = methods[i];
                // Only the name and the argument count are matched, so the first such method in
                // the most derived class wins. invokeWithArguments unboxes the arguments as the
                // method needs.
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return o instanceof Class ? MethodHandles.lookup().unreflect(m).invokeWithArguments(args)
                            : MethodHandles.lookup().unreflect(m).bindTo(o).invokeWithArguments(args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }
}
