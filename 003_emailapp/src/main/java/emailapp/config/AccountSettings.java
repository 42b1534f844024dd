/*
 * Holds the option state for one request in small arrays and writes it out as a single Meta
 * element. Callers set options by numeric key through setOption, which picks the target array by
 * key range and the slot by the key's offset inside that range. writeMeta then turns each flag
 * group into names through names, and appends the page values, page settings, setting name,
 * category and status. findIndex maps a name back to its position in one of the static name
 * tables.
 */
package emailapp.config;

import emailapp.lang.Localizer;
import emailapp.util.StringUtil;

public final class AccountSettings {
	/**
	 * Flag i of each flag group pairs with key i of its table: this one with folderTypeKeys,
	 * folderFieldFlags with folderFields, messageFieldFlags with messageFieldKeys, and
	 * headerFieldFlags with headerFieldKeys.
	 */
	private boolean[] folderTypeFlags = new boolean[] { true, false, false };
	private boolean[] folderFieldFlags = new boolean[] { true, false, false, false, false, false, false, false, false };
	private static String[] folderTypeKeys = new String[] { "all", "system", "user" };
	private static String[] messageFieldKeys = new String[] { "all", "from", "to", "cc", "bcc", "subject", "sentdate", "attachment", "contentsize"};
	private static String[] pageValueKeys = new String[] { "offset", "maxsize" };
	private static String[] pageModes = new String[] { "absolute", "relative" };
	private static String[] pageDirections = new String[] { "next", "previous" };
	private static String[] pageSettingKeys = new String[] { "mode", "direction" };
	private static String[] messageKeys = new String[] { "message" };
	private static String[] pageKeys = new String[] { "Page" };
	private static String[] maxSizeKeys = new String[] { "maxsize" };
	private static String[] headerFieldKeys = new String[] { "all", "from", "to", "cc", "bcc", "subject", "sentdate", "attachment", "seen" };
	private static String[] folderFields = new String[] { "all", "type", "function", "read", "write", "delete", "rename", "unread", "total" };
	/**
	 * errorCodes and errorMessages are parallel arrays of 14 entries each, so entry i of one goes
	 * with entry i of the other.
	 */
	public static final short[] errorCodes = new short[] { 400, 401, 403, 405, 406, 407, 500, 501, 502, 503, 504, 505, 205, 974 };
	public static final Object[] errorMessages = new Object[] { new Short((short) 82), Localizer.codeTableL, new Short((short) 87), new Short((short) 206), new Short((short) 83), Localizer.codeTableL, new Short((short) 86), new Short((short) 84), new Short((short) 90), new Short((short) 90), new Short((short) 90), new Short((short) 81), new Short((short) 206), new Short((short) 89) };
	public static final String[] accountTypes = new String[] { "system", "user" };
	public static final String[] folderNames = new String[] { "inbox", "outbox", "spam", "sent", "draft", "trash", "saved", "other" };
	/**
	 * Built from folderFields positions 3 to 6, which gives read, write, delete and rename.
	 */
	public static final String[] permissionNames = new String[] { folderFields[3], folderFields[4], folderFields[5], folderFields[6] };
	public static final boolean[] defaultFlags = new boolean[] { false, true, false, false };
	public static final String[] settingNames = new String[] { "term", "notification", "devid", "user", "bodypreloadmax", "bodypreloadtype", "caching" };
	/**
	 * Single-element arrays like this one act as mutable holders, and writeMeta reads element 0.
	 */
	public String[] selectedSetting = new String[] { settingNames[0] };
	private static String[] categoryKeys = new String[] { "category" };
	public static final String[] categoryModes = new String[] { "all", "off", "custom" };
	public String[] categoryMode = new String[] { categoryModes[0] };
	public static final String[] statusNames = new String[] { "status" };
	public static final String[] statusValues = new String[] { "accepted" };
	public String[] status = new String[] { statusValues[0] };
	public static final String[] answerNames = new String[] { "answer" };
	private boolean[] messageFieldFlags = new boolean[] {true, false, false, false, false, false, false, false, false};
	public int[] pageValues = new int[] { -1, -1 };
	public static final String[] messageFlags = new String[]{"answered", "flagged", "deleted", "seen"};
	private static String[] securityTypes = new String[]{"none", "ssl", "tls"};
	private static String[] authTypes = new String[]{"none", "plain", "login"};
	private static String[] protocols = new String[]{"pop3", "imap"};
	public String[] pageSettings = new String[] { pageModes[0], pageDirections[0] };
	private String[] messageValue = new String[] { "" };
	private int[] pageValue = new int[] { -1 };
	private int[] maxSizeValue = new int[] { -1 };
	private boolean[] headerFieldFlags = new boolean[] { true, false, false, false, false, false, false, false, false };

	/**
	 * Returns the index of {@code requestedValue} in {@code names}, or -1 if
	 * the value is empty or not found.
	 */
	public static short findIndex(String[] names, String requestedValue) {
		// If a name occurs more than once, the first index is returned, narrowed to short.
		if (StringUtil.isEmpty(requestedValue))
			return -1;
		int index = 0;
		while (index < names.length) {
			if (names[index].equals(requestedValue))
				return (short) index;
			index++;
		}
		return -1;
	}

	/**
	 * Sets an option key.
	 *
	 * <p>Routes the setting by key range into the matching boolean, numeric
	 * or string array. Negative or out-of-range keys are ignored.</p>
	 */
	public final void setOption(short key, boolean enabled, int value, String str) {
		// Key ranges: 0–2 folder type flags, 3–11 folder field flags, 100–108 message field flags,
		// 109–199 page values, 200 page mode, 201 page direction, 202 message text, 203 page, 204
		// maxsize, 205–213 header field flags, 300–301 setting name; other keys change nothing.
		if (key < 0)
			return;
		try {
			if (key < 100) {
				if (key < 3) {
					this.folderTypeFlags[key] = enabled;
					return;
				}
				if (key < 12) {
					// Keys 3 to 11 map to slots 0 to 8; for example, key 7 sets slot 4, which
					// writeMeta writes as write.
					this.folderFieldFlags[key-3] = enabled;
					return;
				}
			} else if (key < 200) {
				if (key < 109) {
					this.messageFieldFlags[key - 100] = enabled;
					return;
				}
				if (key < 200) {
					// Only keys 109 and 110 fall inside the two-slot array. A larger key throws an
					// index exception, which the catch below swallows, so the state stays as it
					// was.
					this.pageValues[key - 109] = value;
					return;
				}
			} else if (key < 300) {
				if (key < 202) {
					if (key == 200) {
						// value indexes pageModes, so 0 gives absolute and 1 gives relative. Any
						// other value throws, and the exception is swallowed, so the old mode
						// stays.
						this.pageSettings[key - 200] = pageModes[value];
						return;
					}
					if (key == 201) {
						this.pageSettings[key-200] = pageDirections[value];
						return;
					}
				} else {
					if (key < 203) {
						this.messageValue[key - 202] = str;
						return;
					}
					if (key < 205) {
						if (key < 204) {
							this.pageValue[key - 203] = value;
							return;
						}
						this.maxSizeValue[key - 204] = value;
						return;
					}
					if (key <214) {
						// Key 210 sets slot 5, which is written as subject in the header
						// attribute.
						this.headerFieldFlags[key-205] = enabled;
						return;
					}
				}
			} else if (key < 302) {
				// value indexes settingNames; for example, 4 selects bodypreloadmax.
				this.selectedSetting[key - 300] = settingNames[value];
			}
		} catch (Exception e) {}
	}

	public final SettingEntry createEntry(short key, String text, short type) {
		return new SettingEntry(this, key, text, type);
	}

	/**
	 * The options as a request command carries them: the names set in each group of flags, the
	 * page values and settings, the setting name, the category and the status.
	 */
	public final void writeMeta(StringBuffer buf) {
		// With the default values the output is <Meta type="all" folder="all" message="all"
		// header="all" offset="-1" mode="absolute" maxsize="-1" direction="next" setting="term"
		// category="all" status="accepted"/>.
		buf.append("<Meta type=\"").append(names(folderTypeFlags, folderTypeKeys)).append("\" folder=\"")
				.append(names(folderFieldFlags, folderFields)).append("\" message=\"")
				.append(names(messageFieldFlags, messageFieldKeys)).append("\" header=\"")
				.append(names(headerFieldFlags, headerFieldKeys));
		// Each pass closes the previous attribute's quote, so page value i and page setting i come
		// out interleaved: offset, mode, then maxsize, direction.
		for (int i = 0; i < 2; i++) {
			buf.append("\" ").append(pageValueKeys[i]).append("=\"").append(pageValues[i]).append("\" ")
					.append(pageSettingKeys[i]).append("=\"").append(pageSettings[i]);
		}
		buf.append("\" setting=\"").append(selectedSetting[0]).append("\" ").append(categoryKeys[0]).append("=\"")
				.append(categoryMode[0]).append("\" ").append(statusNames[0]).append("=\"").append(status[0]).append("\"/>");
	}

	private static String names(boolean[] flags, String[] keys) {
		StringBuffer buf = new StringBuffer();
		for (int i = 0; i < flags.length; i++) {
			if (flags[i]) {
				// A space goes before every key except the first. If no flag is set, the result is
				// empty and the attribute holds an empty string.
				buf.append(buf.length() > 0 ? " " : "").append(keys[i]);
			}
		}
		return buf.toString();
	}
}
