/*
 * Abstract base for the mailbox screens: subclasses supply the display methods, while the shared
 * logic routes events, staged account edits and local messages to the MainController owner and
 * AccountManager. handleEvent maps an event code to a request, which is either sent directly or
 * shown first in a timed form. The current account is registered in a slot of the shared
 * MailCache, and many methods need it to be non-null. setPendingFields stages an account field
 * array that commitFields later writes and then clears.
 */
package emailapp.mailbox;

import emailapp.account.AccountManager;
import emailapp.account.Folder;
import emailapp.account.Mailbox;
import emailapp.compose.MessageViewScreen;
import emailapp.core.AppController;
import emailapp.lang.Localizer;
import emailapp.cache.MailCache;
import emailapp.command.CommandHolder;
import emailapp.protocol.Response;
import emailapp.service.EventHandler;
import emailapp.sync.Account;
import emailapp.ui.Item;
import emailapp.ui.MenuScreen;
import emailapp.ui.ScreenListener;
import emailapp.util.StringUtil;

import java.util.Date;
import java.util.Vector;

import javax.microedition.lcdui.Command;

public abstract class ViewController implements ScreenListener, EventHandler {

    /**
     * Static, so it is shared by every controller; only isOnline reads it here.
     */
    protected static boolean online = false;

    /**
     * storeAccount appends seven-string arrays here, and nothing in this class reads them.
     */
    protected Vector entries = new Vector();
    protected Account currentAccount;
    protected MainController owner;
    /**
     * A staged account field array. commitFields reads indices 0 to 20, so it needs at least 21
     * entries, and index 7 must be non-null.
     */
    protected String[] lastFields;
    protected String selectedId;
    /**
     * -1 while nothing is staged. It is passed to addAccount as the target position.
     */
    private int pendingIndex = -1;

    public ViewController(MainController owner) {
        this.owner = owner;
    }

    public abstract void showStatus(String msg, int mode);
    public abstract void showFolder(Mailbox mailbox, String[] ids, String path, String[] uids, Folder preloadedFolder, boolean hasSelection);
    public abstract void setupAccount(String email, String password, String username, int mode, boolean ics, boolean cfs, String cfw, String connectionString, String status);
    public abstract void showMessageList(String[] to, String[] cc, String[] bcc, String subject, String body, String mailbox, String id, String[] attachmentFlags, String[] flagMap);
    public abstract void loadFolder(boolean calendar, int maxMessages, Mailbox fwd, String rootUri, String url, String domain, String subject);
    public abstract boolean loadPage(int flags, int readFlag, Mailbox view, String host, String port, String queryString, Vector list, boolean status);
    public abstract void setLoading(boolean loading);
    public abstract void showProgress(int status);
    public abstract void showRecords(String[] to, String[] cc, String[] bcc, String subject, String body, String mailbox, String id);
    public abstract void showThread(String[] to, String[] cc, String[] bcc, String subject, String body, String mailbox, String id);
    public abstract void showAttachments(String[] to, String subject, String body, String[] cc, String[] bcc);
    public abstract void showError(int code, String type, String socketUri, String srcPort);
    public abstract void showFolderInfo(Mailbox mailbox, String id, boolean seen);
    public abstract void setSyncMode(boolean on);
    public abstract void onCommand(Command selected, Item index, MenuScreen current);
    public abstract void showDialog(int mode, String from, Response msg, Object current, CommandHolder alert);

    public final Command[] getItemCommands(Item optionGroup) {
        return new Command[0];
    }
    public final void onItemClick(Item item) {
    }
    @Override
    public final void handleEvent(Object event) {
        // The event must be an Object[] of exactly two entries: an Account and an Integer code.
        // Any other length is ignored.
        Object[] args = (Object[])event;
        if (args.length != 2) return;
        int code = ((Integer)args[1]).intValue();
        String text = null;
        Object[] request = null;
        if(code == 2) {
            // toggleFlag always runs first; when it returns true, the state check is skipped.
            if (this.owner.toggleFlag((Account)args[0]) 
                    || (this.owner.getState2() == 278 && this.owner.getPreviousState() == 268)) {
                if (this.currentAccount != null && this.currentAccount.dirty) {
                    // The second argument is true unless the owner is in state 278.
                    this.owner.showMessageDetail(this.currentAccount, this.owner.getState2() != 278);
                    // Clearing dirty stops later code-2 events from showing the same detail again.
                    this.currentAccount.dirty = false;
                }
            }
            return;

        } else if (code == 5) {
            this.owner.forwardRequest(null, null, null, -1, false, "", "", "");
            return;
        } else if (code == 6) {
            text = Localizer.getString(0);
            request = AppController.buildRefreshRequest();
        } else if (code == 0 || code == 12) {
            if (code == 12) {
                // Code 12 sets no text, so its request is sent at once without a form.
                request = AppController.buildStringRequest("", true);
            } else {
                text = Localizer.getString(3);
                request = AppController.buildStringRequest("", false);
            }
        } else if (code == 1) {
            text = Localizer.getString(2);
            request = AppController.buildSimpleRequest("");
        }
        // Codes other than 0, 1, 2, 5, 6 and 12 build no request and fall through to handleResult.
        // Codes 2 and 5 returned earlier.
        if (request != null) {
            if ( ! StringUtil.isEmpty(text)) {
                // A non-empty text first shows a timed form that carries the request.
                this.owner.pushScreen(MessageViewScreen.createTimedForm(1114672, text, this.owner, request));
            } else {
                this.owner.sendRequest(request);
            }
        } else {
            this.owner.handleResult(this.currentAccount);
        }
    }

    /**
     * With needPrefix set, it only marks the account busy, and only when hasPathFlag is set,
     * without touching the backend. Otherwise it marks the account busy and then exits the backend
     * when hasPathFlag is set, or pauses it when it is not.
     */
    public final void applyRefresh(boolean hasPathFlag, boolean needPrefix) {
        if (needPrefix) {
            if (hasPathFlag && (this.currentAccount != null)) {
                this.currentAccount.setBusy(true);
            }
            return;
        }
        if (this.currentAccount != null) {
            this.currentAccount.setBusy(true);
        }
        if (hasPathFlag) {
            AppController.backend.exit();
        } else {
            AppController.backend.pause();
        }
    }
    
    public final void hideLoading() {
        if (this.currentAccount != null) {
            this.currentAccount.setBusy(false);
        }
    }


    /**
     * A narrowing cast that keeps the low 16 bits. For example, 70000 becomes 4464.
     */
    public static short toShort(int value) {
        return (short)value;
    }

    public final Account getAccount() {
        return this.currentAccount;
    }
    
    public static boolean isOnline() {
        return ViewController.online;
    }

    public final void storeAccount(String key, String value, String back, String up, String mimetype, String down, String instructionRow) {
        // The array keeps the parameter order, key through instructionRow.
        String[] data = new String[] {key, value, back, up, mimetype, down, instructionRow};
        this.entries.addElement(data);
    }

    public final void showNotice(String text, boolean failure) {
        showNoticeAndThen(text, failure, null);
    }

    /**
     * Hides loading, then builds an option form from the saved selected data. It falls back to a
     * logout request on failure or when there is no data. When next is given, the form becomes
     * next's user data, and next is pushed instead of the form.
     */
    public final void showNoticeAndThen(String text, boolean failure, MenuScreen next) {
        hideLoading();
        Object[] array = getSelectedData();
        if (failure || (array == null)) {
            array = AppController.buildLogoutRequest();
        }
        MenuScreen ne2 = MessageViewScreen.createOptionForm(1114674, text, this.owner, array);
        if (next != null) {
            next.setUserData(ne2);
            this.owner.pushScreen(next);
        } else {
            this.owner.pushScreen(ne2);
        }
    }

    public final void setPendingFields(String[] fields, int index) {
        this.lastFields = fields;
        this.pendingIndex = index;
    }

    /**
     * Writes the staged fields only when diff is true and fields are staged. The account's folder
     * path and name come from fields 9 and 12 when non-empty. Staging is cleared in every case,
     * and the result is -1 when nothing was written.
     */
    public final int commitFields(boolean diff) {
        int index = -1;
        if (diff && (this.lastFields != null)) {
            if (this.currentAccount != null) {
                if ( ! StringUtil.isEmpty(this.lastFields[9])) {
                    this.currentAccount.folderPath = this.lastFields[9];
                }
                if ( ! StringUtil.isEmpty(this.lastFields[12])) {
                    this.currentAccount.accountName = this.lastFields[12];
                }
            }
            // Field 7 becomes the boolean flag by matching "1". Field 0 falls back to -1 when
            // parseIntOr cannot parse it.
            index = AccountManager.addAccount(
                    AccountManager.parseIntOr(this.lastFields[0], -1), 
                    this.lastFields[4], 
                    this.lastFields[5], 
                    AccountManager.decryptPassword(this.lastFields), 
                    this.lastFields[7].equals("1"), 
                    this.lastFields[9], 
                    this.lastFields[12], 
                    this.pendingIndex, 
                    this.lastFields[10], 
                    this.lastFields[19], 
                    this.lastFields[20]);
            // Only the last field write passes true.
            AccountManager.setAccountField(index, 13, this.lastFields[13], false);
            AccountManager.setAccountField(index, 15, this.lastFields[15], false);
            AccountManager.setAccountField(index, 16, this.lastFields[16], false);
            AccountManager.setAccountField(index, 17, this.lastFields[17], false);
            AccountManager.setAccountField(index, 14, this.lastFields[14], false);
            // Field 18 is "1" only when a current account exists and is active.
            AccountManager.setAccountField(index, 18, (this.currentAccount != null) && this.currentAccount.active ? "1" : "0", true);
        }
        this.lastFields = null;
        this.pendingIndex = -1;
        return index;
    }
    /** The outbox message being sent; it leaves the outbox once the server has it. */
    public final void setSentFolder(String s) {
        // Stores s as the account's pending text; the current account must be non-null.
        this.currentAccount.pendingText = s;
    }

    public final void setDisplayName(String s) {
        // An empty name is ignored, and a non-empty one needs a current account.
        if ( ! StringUtil.isEmpty(s)) {
            this.currentAccount.accountName = s;
        }
    }

    /**
     * Returns without a change when the account has no mailbox or no current folder. An id
     * already in the folder overwrites that row in place; a new id is inserted at the end.
     * recipients, ccList, bccList and body must not be null.
     */
    public final void addMessage(String id, String[] recipients, String subject, String body, String[] ccList, String[] bccList, 
            int flags, String[] attKeys, String[] attTypes, String[] attUrls, boolean notification) {
        Mailbox mailbox = this.currentAccount.getMailbox();
        if (mailbox == null) return;
        Folder fe = mailbox.getCurrent();
        if (fe == null) return;
        if (StringUtil.isEmpty(id)) {
            // An empty id is replaced with the account's default id before the lookup.
            id = this.currentAccount.getDefaultId();
        }
        if (!mailbox.linked) {
            // Attaches the current folder when the mailbox is not yet linked to it.
            mailbox.attach(fe);
        }
        // Starts at the append position, and an existing id redirects it to that row.
        int row = fe.size();
        int existing = fe.indexOf(id);
        if (existing > -1) {
            row = existing;
        } else {
            // If reserveSlot refuses the new row, the method returns before any column is written.
            if ( ! fe.reserveSlot(row, id)) return;
        }
        // Every parallel column at the row is overwritten, so a reused row keeps nothing from its
        // earlier message.
        fe.uids[row] = id;
        fe.sourceIds[row] = "";
        fe.titles[row] = subject;
        fe.fromNames[row] = "";
        fe.fromAddrs[row] = "";
        fe.replyAddrs[row] = "";
        fe.replyNames[row] = "";
        fe.to[row] = AccountManager.toVector(recipients);
        fe.toNames[row] = new Vector();
        fe.toTruncated[row] = false;
        fe.toCounts[row] = recipients.length;
        fe.cc[row] = AccountManager.toVector(ccList);
        fe.ccNames[row] = new Vector();
        fe.ccTruncated[row] = false;
        fe.ccCount[row] = ccList.length;
        fe.bcc[row] = AccountManager.toVector(bccList);
        fe.bccNames[row] = new Vector();
        // The date is the current time, formatted by AccountManager.
        fe.dates[row] = AccountManager.formatDate(new Date(System.currentTimeMillis()), true, true);
        fe.answered[row] = fe.flagged[row] = fe.deleted[row] = false;
        fe.states[row] = 0;
        fe.sizes[row] = 0;
        fe.iconFlags[row] = false;
        fe.modes[row] = flags;
        // The extra columns take attKeys only when it has exactly eight entries; attTypes and
        // attUrls are read only then. Otherwise the defaults are empty strings, with "0" in extra7
        // and extra8.
        if ((attKeys != null) && (attKeys.length == 8)) {
            fe.extra1[row] = attKeys[0];
            fe.extra2[row] = attKeys[1];
            fe.extra3[row] = attKeys[2];
            fe.extra4[row] = attKeys[3];
            fe.primaryTexts[row] = attKeys[4];
            fe.extra6[row] = attKeys[5];
            fe.extra7[row] = attKeys[6];
            fe.extra8[row] = attKeys[7];
            fe.toRecipients[row] = AccountManager.toVector(attTypes);
            fe.ccRecipients[row] = AccountManager.toVector(attUrls);
        } else {
            fe.extra1[row] = "";
            fe.extra2[row] = "";
            fe.extra3[row] = "";
            fe.extra4[row] = "";
            fe.primaryTexts[row] = "";
            fe.extra6[row] = "";
            fe.extra7[row] = "0";
            fe.extra8[row] = "0";
            fe.toRecipients[row] = new Vector(0);
            fe.ccRecipients[row] = new Vector(0);
        }
        fe.bodies[row] = null;
        // Only a new row raises the count; overwriting keeps it.
        if (existing <= -1) {
            fe.count++;
        }
        // The body reaches the folder here, with its length passed as the size, while the bodies
        // column stays null.
        fe.appendContent(id, body.length(), 0, "", false, 0, body, true, false);
        int action = 0;
        if (notification) {
            action = 12;
        }
        // Action 12 runs for a notification, and action 0 otherwise, on the single id.
        this.currentAccount.runAction(action, new String[]{id});
        // The mailbox is marked obsolete once the message is stored.
        mailbox.obsolete = true;
    }

    /**
     * Needs exactly 31 fields and otherwise returns "". It starts from field 5 and appends field
     * 17 unless field 0 parses to 6. For example, "1", "Re: " and "Hello" give "Re: Hello". Field
     * 0 must be numeric.
     */
    protected static String buildSubject(String[] subject) {
        if ((subject != null) && (subject.length == 31)) {
            String s = subject[5];
            int type = Integer.parseInt(subject[0]);
            if (type != 6) {
                if ( ! StringUtil.isEmpty(subject[17])) {
                    s = new StringBuffer().append(s).append(subject[17]).toString();
                }
            }
            return s;
        }
        return "";
    }

    /**
     * Matches when the owner's first saved argument, a Short, equals code. It is false with no
     * saved arguments.
     */
    protected final boolean matchesCommand(short code) {
        Object[] args = this.owner.getSavedArgs();
        if (args == null) return false;
        if (((Short)args[0]).shortValue() == code) return true;
        return false;
    }

    protected final void setCurrentAccount(Account account) {
        if(this.currentAccount != null) {
            // release the slot held by the previous account
            MailCache cache = AppController.store;
            // Frees only the first slot that holds the previous account by identity.
            for (int k = 0; k < cache.slots.length; k++) {
                if (cache.slots[k] == this.currentAccount) {
                    cache.slots[k] = null;
                    break;
                }
            }
            // Clearing first means a full cache leaves no current account.
            this.currentAccount = null;
        }

        // the account only becomes current if a free slot is found
        MailCache cache = AppController.store;
        boolean ok = false;
        for (int k = 0; k < cache.slots.length; k++) {
            // Takes the first free slot. For example, slots [A,B] with current A and a new C give
            // [C,B].
            if (cache.slots[k] == null) {
                cache.slots[k] = account;
                ok = true;
                break;
            }
        }
        if (ok) {
            this.currentAccount = account;
        }
    }

    /**
     * Returns saved argument 6 only when the saved code is 4103, and null otherwise. The array
     * then needs at least seven entries, with entry 6 an Object[].
     */
    protected final Object[] getSelectedData() {
        Object[] array = this.owner.getSavedArgs();
        int slot = -1;
        if (array != null) {
            short code = ((Short)array[0]).shortValue();
            if (code == 4103) {
                slot = 6;
            }
            if (slot == -1) {
                return null;
            }
        } else {
            return null;
        }
        return (Object[])array[6];
    }
}
