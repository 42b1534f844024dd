/*
 * A focusable form item that draws a framed button with a fixed icon and a state icon beside it,
 * and advances that state each time its own command is handled. create is the only way to build
 * one, and it sets mode 1, the icon, the height and the command. paint and handleCommand act only
 * in the modes they check, and paint picks the state image from cycleIndex.
 */
package emailapp.ui2;

import emailapp.account.AccountManager;
import emailapp.lang.Localizer;
import emailapp.util.StringUtil;
import emailapp.ui.Item;
import emailapp.ui.MenuScreen;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A Form item that shows an Icon Button.
 */
public final class IconButton extends Item {
	/**
	 * Number of states, and also the distance between the focused and unfocused image sets.
	 */
	private static short maxCycles = 3;

	private Command command;
	private int cycleIndex = 0;
	private int height;
	private Image icon;
	private short mode;

	private IconButton(MenuScreen screen) {
		this.screen = screen;
	}

	public static IconButton create(MenuScreen screen) {
		IconButton b = new IconButton(screen);
		b.mode = 1;
		b.icon = StringUtil.getImage(1117968);
		Image gray = StringUtil.getImage(AccountManager.backgroundColor);
		// The height is the height of the image at AccountManager.backgroundColor plus 10 pixels,
		// which leaves room for the frame drawn 2 pixels in and the fill drawn 4 pixels in from
		// each edge.
		b.height = gray.getHeight() + 10;
		b.selectable = true;
		b.visible = true;
		b.command = screen.newItemCommand(Localizer.getString(189));
		return b;
	}

	protected final void paint(Graphics g, boolean focus, boolean arg) {
		if (mode == 1) {
			g.setColor(focus ?
					(MenuScreen.colorScrollThumb) :
					(MenuScreen.colorExtra2));
			final int BACK_MID = AccountManager.getProtocol();
			boolean exclude = false;
			g.drawRect(2, 2, g.getClipWidth() - 4 - 1, height - 4 - 1);
			g.setColor(focus ? MenuScreen.colorScrollThumb : MenuScreen.colorExtra1);
			g.fillRect(4, 4, g.getClipWidth() - 8, height - 8);
			g.drawImage(this.icon, 8, 4, Graphics.LEFT | Graphics.TOP);

			// pick the state icon shown next to the main icon
			int iconIndex = AccountManager.backgroundColor + this.cycleIndex;
			if (BACK_MID != -1) {
				if ((short) BACK_MID == 7) {
					exclude = false;
				}
				if ((short) BACK_MID == 2) {
					exclude = true;
				} else if ((short) BACK_MID == 1) {
					exclude = true;
				} else if ((short) BACK_MID == 3) {
					exclude = true;
				}
			}

			// This test reduces to !focus || exclude. With cycleIndex 1 and maxCycles 3, the image
			// is backgroundColor + 1 when focused under protocol 7, and backgroundColor + 4 when
			// unfocused or under protocol 1, 2 or 3.
			if ((!focus) || (true == exclude && focus)) {
				iconIndex += maxCycles;
			}

			Image current = StringUtil.getImage(iconIndex);
			g.drawImage(current, 8 + this.icon.getWidth() + 2, (height - current.getHeight()) / 2, Graphics.LEFT | Graphics.TOP);
		}
	}

	protected final Command getCommand() {
		if (!(mode == 1 || mode == 3 || mode == 4) ||  maxCycles <= 1) {
			return null;
		}
		return command;
	}

	protected final Command[] getCommands() {
		return null;
	}

	public final int getMinimumHeight() {
		return height;
	}

	public final int getPreferredHeight() {
		return height;
	}

	public final int getLayoutWidth() {
			return -1;
	}

	protected final boolean handleCommand(Command cmd) {
		if (!(mode == 1 || mode == 3 || mode == 4)) {
			return false;
		}

		if (cmd == this.command) {
			// With maxCycles 3 the index runs 0, 1, 2, 0, and the repaint makes paint pick the new
			// image.
			cycleIndex = (cycleIndex + 1) % maxCycles;
			screen.requestRepaint();
			return true;
		}

		return false;
	}

	protected final void setFocus(boolean focus) {
	}

	protected final boolean handleRepeat(int key) {
		return super.handleRepeat(key);
	}
}
