package emailapp.cache;

import emailapp.storage.RmsStore;

/** The stored mail and the signed-in sessions, one per slot. */
public final class MailCache {

    public RmsStore db = new RmsStore("OZEMAIL-SPECIAL-FILE-USER-DATA", -1, -1, false);
    public Object[] slots = new Object[1];
}
