package emailapp.cache;

import emailapp.account.AccountManager;
import emailapp.storage.RmsStore;

/** The stored mail and the signed-in sessions, one per slot. */
public final class MailCache {

    public RmsStore db = new RmsStore(AccountManager.specialStoreNames[0], -1, -1, false);
    /**
     * Holds one session only: index 0 is the single slot.
     */
    public Object[] slots = new Object[1];
}
