package emailapp.compose;

import emailapp.core.AppController;
import emailapp.mailbox.MainController;
import emailapp.ui.FormItem;
import emailapp.ui.Item;
import emailapp.ui.MenuScreen;
import emailapp.ui.ScreenListener;

import javax.microedition.lcdui.Command;

/**
 * The sign-in and account setup form: the login (user and domain) and the password, and for an
 * account that is edited its name and address too. Signing in, and setting up a new account, posts
 * event 4103 as MainController.openAccount does; an edited account is saved with saveAccount.
 */
public final class MessageComposer implements ScreenListener {

    private int type;
    private String name;
    private String login;
    private String password;
    private String address;
    private boolean savePassword;
    /**
     * -1 means a new account is being set up.
     */
    private int index;
    private Object[] next;
    private Object[] fallback;
    private MainController controller;
    private FormItem nameField;
    private FormItem addressField;
    private FormItem loginField;
    private FormItem passwordField;

    /** Signing in to account index, or setting up a new account (index -1) of provider type. */
    public MessageComposer(int type, String server, String user, String password, String phone, String domain,
            boolean savePassword, boolean signIn, boolean b, boolean setup, int index, Object[] next,
            Object[] fallback, MainController controller, boolean flagged, boolean allFolders) {
        this(type, server, null, user, password, phone, domain, null, savePassword, signIn, b, setup, index, next,
                fallback, controller, flagged, allFolders);
    }

    /** Editing account index: its name and address as well. */
    public MessageComposer(int type, String server, String name, String user, String password, String phone,
            String domain, String address, boolean savePassword, boolean signIn, boolean b, boolean setup, int index,
            Object[] next, Object[] fallback, MainController controller, boolean flagged, boolean allFolders) {
        this.type = type;
        this.name = name;
        this.login = domain == null ? user : user + domain;
        this.password = password;
        this.address = address;
        this.savePassword = savePassword;
        this.index = index;
        // After the sign-in the mailbox opens, as from openAccount.
        this.next = next != null ? next : AppController.buildSimpleRequest("");
        this.fallback = fallback;
        this.controller = controller;
    }

    /** Shows the form, with what was typed so far. */
    public void start() {
        MenuScreen screen = new MenuScreen(this);
        screen.clearImage();
        screen.addHeader();
        // The first constructor passes a null name, so the name and address fields appear only
        // when editing.
        if (name != null) {
            nameField = FormItem.createInputField(screen, "", name, 64);
            addressField = FormItem.createInputField(screen, "", address, 64);
            screen.addItem(nameField);
            screen.addItem(addressField);
        }
        loginField = FormItem.createInputField(screen, "", login, 64);
        passwordField = FormItem.createInputField(screen, "", password, 64);
        screen.addItem(loginField);
        screen.addItem(passwordField);
        screen.appendCommand(MenuScreen.confirmCommand);
        screen.setBackCommand(MenuScreen.closeCommand);
        AppController.backend.show(screen);
    }

    /** After the provider's terms were answered. */
    public void resume(boolean accepted) {
        start();
    }

    public void onCommand(Command command, Item item, MenuScreen screen) {
        if (command == MenuScreen.closeCommand) {
            // Closing sends a refresh rather than the fallback request.
            AppController.backend.sendRequest(AppController.buildRefreshRequest());
            return;
        }
        if (command != MenuScreen.confirmCommand) {
            return;
        }
        login = loginField.getText();
        password = passwordField.getText();
        // nameField is set only when start built the edit fields, so this selects saving over
        // signing in.
        if (nameField != null) {
            String user = login;
            String domain = "";
            int at;
            if ((at = user.indexOf("@")) > -1) {
                domain = user.substring(at);
                user = user.substring(0, at);
            }
            name = nameField.getText();
            address = addressField.getText();
            controller.saveAccount(index, name, address, user, domain, password, savePassword, null, type, true, true);
            return;
        }
        // Slots are positional and must match the 4103 event from openAccount. Primitives go in as
        // wrapper objects because the array holds Object.
        Object[] event = new Object[9];
        event[0] = new Short((short) 4103);
        event[1] = login;
        event[2] = password;
        event[3] = new Integer(type);
        event[4] = new Boolean(savePassword);
        event[5] = next;
        event[6] = fallback;
        event[7] = new Integer(index);
        event[8] = new Boolean(false);
        AppController.backend.sendRequest(event);
    }

    public Command[] getItemCommands(Item item) {
        // An empty array, never null: this form has no per-item commands.
        return new Command[0];
    }

    public void onItemClick(Item item) {
    }
}
