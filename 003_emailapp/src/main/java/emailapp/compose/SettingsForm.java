package emailapp.compose;

import emailapp.account.Folder;
import emailapp.core.AppController;
import emailapp.mailbox.MainController;
import emailapp.sync.Account;
import emailapp.ui.FormItem;
import emailapp.ui.Item;
import emailapp.ui.MenuScreen;
import emailapp.ui.ScreenListener;

import javax.microedition.lcdui.Command;

/**
 * The about screen of the account list, and the search of the message list: the text to look for,
 * then the first message of the open folder whose sender or subject holds it has the focus. The
 * search stays on the phone. Both go back to the screen they were opened from.
 */
public final class SettingsForm implements ScreenListener {

    /**
     * Any Command other than confirm, or the close from a form with no search field, only hands
     * the account back through handleResult.
     */
    private MainController controller;
    private Object account;
    private MenuScreen screen;
    private FormItem searchField;

    public SettingsForm(MainController controller, Object account, boolean search, String title) {
        this.controller = controller;
        this.account = account;
        screen = new MenuScreen(this);
        screen.clearImage();
        screen.addItem(FormItem.createTitle(screen, title, 0));
        if (search) {
            searchField = FormItem.createInputField(screen, "", "", 64);
            screen.addItem(searchField);
            screen.appendCommand(MenuScreen.confirmCommand);
        }
        screen.setBackCommand(MenuScreen.closeCommand);
    }

    public void showForm() {
        AppController.backend.showScreen(screen);
    }

    public void onCommand(Command command, Item item, MenuScreen menu) {
        if (command == MenuScreen.confirmCommand && searchField != null) {
            // The text is lower-cased once here and each field in holds, so the match ignores
            // case.
            String text = searchField.getText().toLowerCase();
            // When the search field exists, account must be an Account with a selected folder, or
            // this cast throws.
            Folder folder = ((Account) account).getFolders().getSelected().getCurrent();
            // An empty text looks at no message but still returns to the caller.
            for (int i = 0; text.length() > 0 && i < folder.size(); i++) {
                if (holds(folder.titles[i], text) || holds(folder.fromNames[i], text) || holds(folder.fromAddrs[i], text)) {
                    // Only the first match in folder order is selected; later matches are ignored.
                    folder.select(i);
                    break;
                }
            }
        }
        controller.handleResult(account);
    }

    /**
     * A null field never matches.
     */
    private static boolean holds(String s, String text) {
        return s != null && s.toLowerCase().indexOf(text) > -1;
    }

    public Command[] getItemCommands(Item item) {
        return new Command[0];
    }

    public void onItemClick(Item item) {
    }
}
