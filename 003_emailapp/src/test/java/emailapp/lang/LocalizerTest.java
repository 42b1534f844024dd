package emailapp.lang;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Strings as Localizer holds them once /email.lng is read, each text being its id. (On Java 9 and
 * later String.class finds no resource outside java.base, so a table file is not read here.)
 */
public class LocalizerTest {

    @BeforeClass
    public static void heldStrings() throws Exception {
        // Each text is its own id, so an assertion shows which id a call picked.
        String[] held = new String[296];
        for (int i = 0; i < held.length; i++) {
            held[i] = "#" + i;
        }
        held[77] = "#77 %U";
        held[127] = "#127 %0U: %1U, %0U";
        held[52] = "#52 %U%U";
        // The private static table is set by reflection instead of reading /email.lng.
        Field strings = Localizer.class.getDeclaredField("strings");
        strings.setAccessible(true);
        strings.set(null, held);
    }

    @Test
    public void placeholdersNamedIdsAndProviderVariants() {
        // MailBrowser's account limit and MainController's new-mail notice
        assertEquals("#77 10", Localizer.getFormattedString(77, new String[] { "10" }));
        // Numbered placeholders pick values by index, so "Ann" fills both %0U.
        assertEquals("#127 Ann: 3, Ann", Localizer.getFormattedString(127, new String[] { "Ann", "3" }));
        assertEquals("#77 %U", Localizer.getString(77));
        // a value shorter than the placeholder before the next one
        assertEquals("#52 xx", Localizer.getFormattedString(52, new String[] { "x" }));
        assertEquals("#191", Localizer.getString(Localizer.YES));
        // a table names one string per provider slot: the default signature of AOL, AIM and the rest
        Localizer.initOnce();
        // One id gives 273 for AOL, 272 for AIM and 274 for any other provider name.
        Localizer.setCurrentIndex("AOL", 0);
        assertEquals("#273", Localizer.getString(Localizer.codeTableUpperD));
        Localizer.setCurrentIndex("AIM", 5);
        assertEquals("#272", Localizer.getString(Localizer.codeTableUpperD));
        Localizer.setCurrentIndex("generic", 3);
        assertEquals("#274", Localizer.getString(Localizer.codeTableUpperD));
    }
}
