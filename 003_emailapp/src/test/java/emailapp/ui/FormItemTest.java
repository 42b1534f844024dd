package emailapp.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

/** FormItems on a MenuScreen take the keys as the screens use them: typing, ticking, choosing, status, text. */
public class FormItemTest {

    /**
     * Keeps every item passed to onItemClick, in order, so a test can check which item changed
     * last.
     */
    static class Listener implements ScreenListener {
        Vector changed = new Vector();

        public void onCommand(Command command, Item item, MenuScreen screen) {
        }

        public Command[] getItemCommands(Item item) {
            return null;
        }

        public void onItemClick(Item item) {
            changed.addElement(item);
        }
    }

    @BeforeClass
    public static void emulator() {
        // The headless emulator has to be up before any Image, Font or screen is made.
        Headless.main(new String[0]);
    }

    private static void paint(MenuScreen screen) {
        // Paints at the screen's size so that layout and drawing run on the state reached so far.
        // Any exception fails the test.
        screen.paint(Image.createImage(screen.getWidth(), screen.getHeight()).getGraphics());
    }

    private static void type(MenuScreen screen, String keys) {
        for (int i = 0; i < keys.length(); i++) {
            // Characters are sent as their own key codes, which stand for typing. 8 acts as
            // backspace.
            screen.keyPressed(keys.charAt(i));
        }
    }

    @Test
    public void editFieldTakesTypedTextUpToItsSizeAndReadOnlyFieldTakesNone() {
        Listener listener = new Listener();
        MenuScreen screen = new MenuScreen(listener);
        // the compose screen's fixed To of a reply, then its Cc field
        FormItem to = FormItem.createTextItem(screen, "To:", "a@b.c", 41943040, 5);
        // Size 6: "bar@xb" fills it, so a seventh char is dropped.
        FormItem cc = FormItem.createTextItem(screen, "", "", 8388610, 6);
        screen.addItem(to);
        screen.addItem(cc);
        assertSame(to, screen.getFocusItem());
        type(screen, "x");
        assertEquals("a@b.c", to.getText());

        screen.keyPressed(-2);
        assertSame(cc, screen.getFocusItem());
        type(screen, "bob");
        assertEquals("bob", cc.getText());
        assertTrue(listener.changed.contains(cc));
        // left moves the caret, backspace deletes before it, typing goes in at it
        screen.keyPressed(-3);
        // "bob" with the caret moved left one place loses its "o" to backspace. "ar@x" then goes
        // in between the two "b"s, giving "bar@xb".
        screen.keyPressed(8);
        type(screen, "ar@x");
        assertEquals("bar@xb", cc.getText());
        // full: a seventh char is refused
        type(screen, "y");
        assertEquals("bar@xb", cc.getText());
        paint(screen);

        // the address book inserts at the end; setText replaces
        cc.setText("");
        // Inserting at size() appends.
        cc.insert("me@x", cc.size());
        assertEquals("me@x", cc.getText());
        // right at the end of the value moves on to the next item
        screen.addItem(FormItem.createTextArea(screen, "Text:", "", 4194304, 1000, 5));
        screen.keyPressed(-4);
        assertFalse(cc == screen.getFocusItem());
    }

    @Test
    public void checkBoxTogglesAndOptionOfAChoiceExcludesTheOthers() {
        Listener listener = new Listener();
        MenuScreen screen = new MenuScreen(listener);
        FormItem check = FormItem.createChoice(screen, null, 2, new String[] {"#123"}, new int[] {1117248, 1117249});
        FormItem names = FormItem.createChoice(screen, "#137", 1, new String[] {"#139", "#138"}, new int[] {1117250, 1117251});
        FormItem after = FormItem.createTextItem(screen, "#126", "", 8388610, 10);
        screen.addItem(check);
        screen.addItem(names);
        screen.addItem(after);
        // The choice starts with option 0 on, so the exclusive switch can be seen.
        names.setSelected(0, true);

        // With nothing ticked the index is -1.
        assertEquals(-1, check.getSelectedIndex());
        screen.keyPressed(-5);
        assertTrue(check.isSelected(0));
        assertEquals(0, check.getSelectedIndex());
        assertSame(check, listener.changed.lastElement());
        screen.keyPressed(-5);
        assertFalse(check.isSelected(0));

        // down enters the choice, moves to its second option, and picks it; the first goes off
        screen.keyPressed(-2);
        assertSame(names, screen.getFocusItem());
        // The first down enters the choice at its first option. The second down reaches the second
        // option.
        screen.keyPressed(-2);
        screen.keyPressed(-5);
        assertEquals(1, names.getSelectedIndex());
        assertFalse(names.isSelected(0));
        // picking it again keeps it on
        screen.keyPressed(-5);
        assertEquals(1, names.getSelectedIndex());
        paint(screen);
        // past the last option the focus leaves the choice
        screen.keyPressed(-2);
        assertSame(after, screen.getFocusItem());
    }

    @Test
    public void selectorChangesTheValueWithLeftAndRightAsTheScreensKeyHandler() {
        Listener listener = new Listener();
        MenuScreen screen = new MenuScreen(listener);
        FormItem selector = FormItem.createChoice(screen, new String[] {"#1", "#2", "#3"}, 1116705, 1116704);
        FormItem row = FormItem.createListItem(screen, new String[] {"#202"}, new int[] {1049281}, new int[] {2, 0}, false, false, (short) 4);
        screen.addItem(selector);
        screen.addItem(row);
        // Registered as a handler, the selector takes left and right while the focus stays on the
        // row.
        screen.addHandler(selector);
        screen.setFocusedItem(row);
        selector.setSelection(1);

        // the message list keeps the focus on its row; left and right still change the folder
        screen.keyPressed(-4);
        // Three options wrap both ways: right takes 1 to 2 to 0, and left takes 0 back to 2.
        assertEquals(2, selector.getSelection());
        assertSame(selector, listener.changed.lastElement());
        screen.keyPressed(-4);
        assertEquals(0, selector.getSelection());
        screen.keyPressed(-3);
        assertEquals(2, selector.getSelection());
        assertSame(row, screen.getFocusItem());
        paint(screen);
    }

    /** The footer's rows as painted. */
    private static int[] footerPixels(MenuScreen screen, FormItem footer) {
        Image shot = Image.createImage(screen.getWidth(), screen.getHeight());
        screen.paint(shot.getGraphics());
        int[] rgb = new int[screen.getWidth() * footer.getHeight()];
        shot.getRGB(rgb, 0, screen.getWidth(), 0, footer.y, screen.getWidth(), footer.getHeight());
        return rgb;
    }

    @Test
    public void footerStaysAtTheBottomAndShowsTheStatusUpdate() {
        // Fixed colors make the footer's text differ from its background, so a changed text shows
        // as changed pixels.
        MenuScreen.colorFooter = 0x000080;
        MenuScreen.colorFooterText = 0xffffff;
        MenuScreen screen = new MenuScreen(new Listener());
        screen.addItem(FormItem.createImage(screen, 1049344, "", true));
        FormItem footer = FormItem.create(screen, (short) 0, "#20");
        screen.addItem(footer);
        screen.addItem(FormItem.createText(screen, "#21", false, false, -1, false, 0, false));
        int[] before = footerPixels(screen, footer);
        // stacked over the soft-key bar, under the content
        int softKeys = Math.max(MenuScreen.defaultFont.getHeight() + 3, 18);
        assertEquals(screen.getHeight() - softKeys - footer.getHeight(), footer.y);

        footer.update((short) 3, "#22");
        assertFalse(java.util.Arrays.equals(before, footerPixels(screen, footer)));
        // busy: the screen's timer moves the indicator
        footer.setBusy(true);
        // While busy the screen timer runs, and it stops again when busy is cleared.
        assertEquals(300, screen.timerInterval);
        before = footerPixels(screen, footer);
        footer.onTimer(false);
        assertFalse(java.util.Arrays.equals(before, footerPixels(screen, footer)));
        footer.setBusy(false);
        assertFalse(footer.hasTimer());
    }

    @Test
    public void textWrapsAsWordsAndKeepsLineBreaksAndLinks() {
        MenuScreen screen = new MenuScreen(new Listener());
        // Even at exactly this width the two words come out as separate items, the second with its
        // leading space.
        int width = MenuScreen.defaultFont.stringWidth("aaaa bbbb");
        Vector items = new Vector();
        // a word wider than the width is cut; a line break ends the row; a blank line gets an item
        FormItem.layoutText(screen, items, MenuScreen.defaultFont, "aaaa bbbb\n\ncccccccccccccccccccc", false, 0, true,
                false, false, 0, true, width, '\0', true);
        assertEquals("aaaa", ((FormItem) items.elementAt(0)).text);
        assertEquals(" bbbb", ((FormItem) items.elementAt(1)).text);
        assertTrue(((Item) items.elementAt(1)).breaksRow());
        assertEquals("", ((FormItem) items.elementAt(2)).text);
        assertTrue(((Item) items.elementAt(2)).breaksRow());
        for (int i = 3; i < items.size(); i++) {
            assertTrue(((Item) items.elementAt(i)).getWidth() <= width);
        }
        assertTrue(((Item) items.lastElement()).breaksRow());

        // an address: its words take the focus as one group and are drawn as a link
        items.removeAllElements();
        // The address becomes two items, the name and the link, chained through groupNext so the
        // focus takes them as one.
        FormItem.layoutText(screen, items, MenuScreen.defaultFont, "Bob <b@x>", true, -1, false, false, false, 0, false,
                screen.getWidth(), FormItem.LINK, false);
        assertEquals(2, items.size());
        assertEquals(" Bob", ((FormItem) items.elementAt(0)).text);
        assertSame(items.elementAt(1), ((Item) items.elementAt(0)).groupNext);
        assertEquals(MenuScreen.colorLink, ((FormItem) items.elementAt(1)).color);

        // the message view's marked-up body: the marker sets the style of the text after it
        StringBuffer body = new StringBuffer();
        emailapp.util.StringUtil.appendMarker(body, '\ue003', (short) 1);
        // The "\r\n" ends the row after "one", so only two items come out.
        body.append(emailapp.util.StringUtil.formatText("one\r\ntwo".toCharArray(), true));
        Item[] words = emailapp.util.StringUtil.createTextItems(screen, body.toString().toCharArray(), false, false,
                MenuScreen.defaultFont);
        assertEquals(2, words.length);
        assertEquals("one", ((FormItem) words[0]).text);
        assertTrue(words[0].breaksRow());
        assertEquals(javax.microedition.lcdui.Font.STYLE_BOLD, ((FormItem) words[1]).font.getStyle());
    }

    /** A message row's subject and date lines read with the focus elsewhere, on the list's own background. */
    @Test
    public void messageRowLinesShowOffFocus() {
        // Colors are loaded before the screen is made, so colorBackground is the list's own.
        MenuScreen.loadColors();
        MenuScreen screen = new MenuScreen(new Listener());
        FormItem row = FormItem.createListItem(screen, new String[] {"bob@mail.example"}, new int[] {-1},
                new int[] {2, 0}, false, false, (short) 4);
        row.setTwoLine(true);
        row.setLines(new String[] {"Note 24", "Tue, 24 Nov 2026 10:00"});
        // Everything below rowHeight is the subject and date lines.
        int w = screen.getWidth(), h = row.getPreferredHeight(), top = row.rowHeight();
        Image image = Image.createImage(w, h);
        Graphics g = image.getGraphics();
        g.setColor(MenuScreen.colorBackground);
        g.fillRect(0, 0, w, h);
        row.paint(g, false, false);
        int[] lines = new int[w * (h - top)];
        image.getRGB(lines, 0, w, 0, top, w, h - top);
        boolean drawn = false;
        for (int i = 0; i < lines.length; i++) {
            // getRGB returns ARGB, so alpha is masked off before comparing with the background.
            drawn |= (lines[i] & 0xffffff) != (MenuScreen.colorBackground & 0xffffff);
        }
        assertTrue(drawn);
    }
}
