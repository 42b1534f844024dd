package emailapp.util;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

import emailapp.core.AppController;
import emailapp.ui.FormItem;
import emailapp.ui.Item;
import emailapp.ui.MenuScreen;

/** Text helpers, the scheme of the stored passwords, and the screens' images and fonts. */
public final class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }

    public static boolean isBlank(String s) {
        return s == null || s.trim().length() == 0;
    }

    /** The fields of a ';'-separated record, empty ones kept. */
    public static String[] split(String s) {
        // Empty fields count, so "a;;b" gives {"a", "", "b"}.
        return split(s, ';', true);
    }

    /** The parts of s between the separators; null when s is empty or no part is left. */
    public static String[] split(String s, char separator, boolean keepEmpty) {
        if (isEmpty(s)) {
            return null;
        }
        Vector parts = new Vector();
        int start = 0;
        int end;
        // A do loop, so the part after the last separator is always taken, or the whole string
        // when there is none. With keepEmpty, "a;b;" gives {"a", "b", ""}.
        do {
            end = s.indexOf(separator, start);
            String part = s.substring(start, end < 0 ? s.length() : end);
            if (keepEmpty || part.length() > 0) {
                parts.addElement(part);
            }
            start = end + 1;
        } while (end >= 0);
        // Reached only when keepEmpty is false and s holds nothing but separators, such as ";;".
        if (parts.size() == 0) {
            return null;
        }
        String[] result = new String[parts.size()];
        parts.copyInto(result);
        return result;
    }

    /**
     * values must not be null. With skipEmpty, null and "" entries are left out without a doubled
     * separator, so {"a", "", "b"} gives "a;b". Without it, a null entry appends "null".
     */
    public static String join(String[] values, char separator, boolean skipEmpty) {
        StringBuffer buf = new StringBuffer();
        boolean first = true;
        for (int i = 0; i < values.length; i++) {
            if (skipEmpty && isEmpty(values[i])) {
                continue;
            }
            if (!first) {
                buf.append(separator);
            }
            buf.append(values[i]);
            first = false;
        }
        return buf.toString();
    }

    /** The MIDlet's JAD attribute, or def when it has none. */
    public static String getAttribute(String name, String def) {
        String value = AppController.midlet.getAppProperty(name);
        return value != null ? value : def;
    }

    // ── Marked-up text: a marker char (U+E000 to U+E0FF) and a value char set the font style (the
    // value) of the text after it; the marker FormItem.LINK also makes it a link. ──

    public static void appendMarker(StringBuffer buf, char marker, short style) {
        // The style travels as one char, so only its low 16 bits are kept. createTextItems passes
        // that char back to Font.getFont as the style.
        buf.append(marker).append((char) style);
    }

    /** Plain text as marked-up text: carriage returns and marker chars are dropped; line breaks stay unless keepBreaks is false. */
    public static StringBuffer formatText(char[] text, boolean keepBreaks) {
        StringBuffer buf = new StringBuffer(text.length);
        for (int i = 0; i < text.length; i++) {
            char c = text[i];
            // Marker chars already in the plain text are dropped so they cannot be read as markup.
            if (c != '\r' && (c < '\ue000' || c > '\ue0ff')) {
                buf.append(c == '\n' && !keepBreaks ? ' ' : c);
            }
        }
        return buf;
    }

    /** The word items of marked-up text (FormItem.layoutText), not added to the screen. */
    public static Item[] createTextItems(MenuScreen screen, char[] text, boolean focusable, boolean breakAfter, Font font) {
        Vector items = new Vector();
        char marker = 0;
        int start = 0;
        for (int i = 0; i <= text.length; i++) {
            // i == text.length flushes the last run of text.
            if (i == text.length || text[i] >= '\ue000' && text[i] <= '\ue0ff') {
                if (i > start) {
                    // Only the last run gets breakAfter. marker is the one in front of this run,
                    // or 0 for text before any marker.
                    FormItem.layoutText(screen, items, font, new String(text, start, i - start), focusable, -1,
                            breakAfter && i == text.length, false, false, 0, true, screen.getWidth2(), marker, true);
                }
                // A marker as the very last char has no value char after it, so it is skipped and
                // the font stays.
                if (i + 1 < text.length) {
                    marker = text[i];
                    // ++i consumes the value char, so start lands just after it.
                    font = Font.getFont(font.getFace(), text[++i], font.getSize());
                }
                start = i + 1;
            }
        }
        Item[] result = new Item[items.size()];
        items.copyInto(result);
        return result;
    }

    /**
     * A password as stored: each char XORed with a number stream seeded by the salted key, written
     * as four hex digits.
     */
    public static String encrypt(String key, String text) {
        if (isEmpty(text)) {
            return "";
        }
        // Only the same key gives the same stream, so decrypt needs the key used here. A null key
        // throws unless text is empty.
        Random stream = new Random(key.hashCode());
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            int c = (text.charAt(i) ^ stream.nextInt()) & 0xffff;
            // OR-ing with 0x10000 and dropping the first digit pads each char to four hex digits:
            // 0x3f becomes "1003f", then "003f".
            buf.append(Integer.toHexString(c | 0x10000).substring(1));
        }
        return buf.toString();
    }

    public static String decrypt(String key, String text) {
        if (isEmpty(text)) {
            return "";
        }
        Random stream = new Random(key.hashCode());
        StringBuffer buf = new StringBuffer();
        // Only whole groups of four digits are read; a shorter tail is ignored.
        for (int i = 0; i + 4 <= text.length(); i += 4) {
            // A group that is not hex throws NumberFormatException.
            int c = Integer.parseInt(text.substring(i, i + 4), 16) ^ stream.nextInt();
            buf.append((char) (c & 0xffff));
        }
        return buf.toString();
    }

    // ── Images and fonts of the screens ──

    /**
     * Images by id (0x11GGNN: imageKeys[GG], 0x10GGNN: iconDirs[GG], NN the image within). There
     * is no art, so each id gets a blank, transparent image, made on first use and kept until the
     * next screen change.
     */
    private static Hashtable images = new Hashtable();

    /** Indexes the image files by name; there are none. */
    public static void initLocaleTables(String[] imageKeys, String[] imageDirs, String[] providers, String defaultProvider) {
    }

    /** Names the image sets to keep loaded; with no files there is nothing to keep. */
    public static void registerStrings(Vector names) {
    }

    public static Image getImage(int id) {
        Integer key = new Integer(id);
        Image image = (Image) images.get(key);
        if (image == null) {
            // Made once per id and reused until reset empties the table.
            images.put(key, image = loadImage(id));
        }
        return image;
    }

    public static Image loadImage(int id) {
        return blankImage(id);
    }

    public static Image blankImage(int id) {
        // The zeroed ARGB array is fully transparent because processAlpha is true. The id does not
        // change the image.
        return Image.createRGBImage(new int[16 * 16], 16, 16, true);
    }

    /** The image id of entry index in the strip table (one image per provider kind). */
    public static int colorFor(int table, int index) {
        // Ids of one table are consecutive: table 0x100 with index 3 gives 0x103.
        return table + index;
    }

    /** Frees the cached images; called around screen changes. */
    public static void reset() {
        images.clear();
    }

    public static void setBusy(boolean busy) {
        reset();
    }

    /** The provider's images replace the cached ones. */
    public static void clearCache(String provider) {
        reset();
    }

    public static Font defaultFont() {
        return Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }
}
