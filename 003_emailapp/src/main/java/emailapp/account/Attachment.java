package emailapp.account;

/** One attachment of a message: as the server lists it, or as Mailbox stores it with the body. */
public final class Attachment {
    public String name;
    public String id;
    public String mimeType;
    public String encoding;
    public String contentId;
    public int size;
    public long timestamp;
    public boolean inline;
    public String disposition;
    public String location;

    /** Takes what the server sends of an attachment, keeping the object that others hold. */
    public void update(Attachment fresh) {
        name = fresh.name;
        id = fresh.id;
        size = fresh.size;
        mimeType = fresh.mimeType;
        encoding = fresh.encoding;
    }
}
