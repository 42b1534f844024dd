package emailapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** A MenuScreen lays out its items, moves the focus with the keys and hands commands to its listener. */
public class MenuScreenTest {

    /** An item of a fixed size; width -1 spans the screen. */
    static class Box extends Item {
        final int width;
        final int height;

        Box(int width, int height, boolean focusable) {
            this.width = width;
            this.height = height;
            this.focusable = focusable;
        }

        protected void paint(Graphics g, boolean focused, boolean pressed) {
        }

        public int getPreferredHeight() {
            return height;
        }

        public int getLayoutWidth() {
            return width;
        }
    }

    static class Listener implements ScreenListener {
        Command[] itemCommands;
        Command command;
        Item item;
        MenuScreen screen;

        public void onCommand(Command command, Item item, MenuScreen screen) {
            this.command = command;
            this.item = item;
            this.screen = screen;
        }

        public Command[] getItemCommands(Item item) {
            return itemCommands;
        }

        public void onItemClick(Item item) {
        }
    }

    @BeforeClass
    public static void emulator() {
        // the emulator's device (display, fonts) with its launcher as the MIDlet
        Headless.main(new String[0]);
    }

    @Test
    public void laysOutItemsMovesFocusWithKeysAndHandsCommandsToTheListener() {
        Listener listener = new Listener();
        MenuScreen screen = new MenuScreen(listener);
        screen.setCentered(false);
        Box title = new Box(-1, 20, false);
        Box a = new Box(-1, 30, true);
        int half = screen.getWidth() / 2;
        Box b = new Box(half, 30, true);
        Box c = new Box(half, 30, true);
        screen.addItem(title);
        screen.addItem(a);
        screen.addItem(b);
        screen.addItem(c);
        Command open = screen.newItemCommand("open");
        listener.itemCommands = new Command[] {open};
        Command done = screen.appendCommand(screen.newScreenCommand("done"));
        Command back = screen.setBackCommand(screen.newBackCommand("back"));

        screen.paint(Image.createImage(screen.getWidth(), screen.getHeight()).getGraphics());
        // full-width rows stack, two narrow items share a row
        assertEquals(0, title.y);
        assertEquals(20, a.y);
        assertEquals(50, b.y);
        assertEquals(0, b.x);
        assertEquals(50, c.y);
        assertEquals(half, c.x);
        // the first focusable item has the focus; down, right, up move it
        assertSame(a, screen.getFocusItem());
        screen.keyPressed(-2);
        assertSame(b, screen.getFocusItem());
        screen.keyPressed(-4);
        assertSame(c, screen.getFocusItem());
        screen.keyPressed(-1);
        assertSame(a, screen.getFocusItem());

        // fire runs the listener's item command; the left soft key the screen's, the right one back
        screen.keyPressed(-5);
        assertSame(open, listener.command);
        assertSame(a, listener.item);
        assertSame(screen, listener.screen);
        screen.keyPressed(-6);
        assertSame(done, listener.command);
        screen.keyPressed(-7);
        assertSame(back, listener.command);
    }

    /** Items taken off are counted off: after many added and removed, a new one still goes in. */
    @Test
    public void takesItemsAfterOthersWereRemoved() {
        MenuScreen screen = new MenuScreen(new Listener());
        for (int i = 0; i < 500; i++) {
            Box box = new Box(-1, 10, true);
            screen.addItem(box);
            screen.removeItem(box);
        }
        Box last = new Box(-1, 10, true);
        screen.addItem(last);
        assertTrue(screen.contains(last));
    }

    /** The screen's timeout hands the listener its empty command once, not again on each later tick. */
    @Test
    public void timeoutFiresOnce() throws InterruptedException {
        final int[] fired = new int[1];
        MenuScreen screen = new MenuScreen(new Listener() {
            public void onCommand(Command command, Item item, MenuScreen screen) {
                fired[0]++;
            }
        });
        screen.setTimeoutMillis(1);
        Thread.sleep(2200);
        screen.hideNotify();
        assertEquals(1, fired[0]);
    }
}
