package emailapp.config;

/** One request option of an account's settings, as AccountSettings.createEntry makes it. */
public final class SettingEntry {
	public final AccountSettings settings;
	public final short key;
	public final String text;
	public final short type;

	/**
	 * Holds the values as given; none is checked here.
	 */
	public SettingEntry(AccountSettings settings, short key, String text, short type) {
		this.settings = settings;
		this.key = key;
		this.text = text;
		this.type = type;
	}
}
