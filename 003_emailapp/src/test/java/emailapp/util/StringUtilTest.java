package emailapp.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Stored passwords, as AccountManager encrypts and decrypts them with the salt and the address. */
public class StringUtilTest {

    @Test
    public void passwordRoundTrip() {
        String salt = "-3141592653589793" + "ann@example.org";
        String password = "s3cret \u00e9\u20ac";
        String stored = StringUtil.encrypt(salt, password);
        assertFalse(stored.indexOf("s3cret") >= 0);
        assertTrue(stored.length() == 4 * password.length());
        assertEquals(password, StringUtil.decrypt(salt, stored));
        assertFalse(password.equals(StringUtil.decrypt("-3141592653589793" + "bo@example.org", stored)));
        assertEquals("", StringUtil.decrypt(salt, StringUtil.encrypt(salt, "")));
    }
}
