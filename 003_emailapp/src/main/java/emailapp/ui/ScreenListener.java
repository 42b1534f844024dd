package emailapp.ui;

import javax.microedition.lcdui.Command;

/** Told by a MenuScreen about its commands and items. */
public interface ScreenListener {

    /** A command was chosen; item is the focused item, or null. */
    public void onCommand(Command command, Item item, MenuScreen screen);

    /** The commands to offer while the item has the focus, or null. */
    public Command[] getItemCommands(Item item);

    /** The item was changed or refreshed. */
    public void onItemClick(Item item);
}
