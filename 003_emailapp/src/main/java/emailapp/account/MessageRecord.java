/*
 * A plain mutable record of one message's fields; the constructor ignores its Mailbox argument, so
 * every field keeps its default value.
 */
package emailapp.account;

import java.util.Vector;

public final class MessageRecord {
    public int count;
    public int number;
    public boolean unread;
    public boolean deleted;
    public String title;
    public short status = 0;
    public Vector lines;
    public String sender;
    public short kind;
    public short sortOrder;
    public short priority;
    public int[] attachmentSizes;
    
    public MessageRecord(Mailbox mailbox) {
    }

}
