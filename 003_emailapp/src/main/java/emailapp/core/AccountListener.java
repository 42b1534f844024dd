package emailapp.core;

/** Told when the accounts or the new-mail overlay change. */
public interface AccountListener {

    /**
     * The form of s is not fixed by this interface.
     */
    public void onEvent(String s);
}
