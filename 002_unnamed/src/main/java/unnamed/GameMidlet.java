/*
 * Drives the application lifecycle around a license check. startApp runs the checker until it
 * reaches a screen that lets the game proceed, then starts the game loop. Depending on the license
 * status it shows the game directly, lays a Buy/Play prompt over the running game, or shows a
 * thank-you form once. screenState records which form is up, so commandAction can map its commands
 * to buying, playing or quitting. The game canvas is held statically in screen, and pauseApp and
 * destroyApp forward to its loop.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet implements CommandListener {
    public SubscriptionChecker license = new SubscriptionChecker();
    private int screenState = 0;
    public static GameMidlet instance;
    public static GameLoop screen;
    public int screenMode = 2;

    public GameMidlet(GameLoop gameLoop) {
        instance = this;
        screen = gameLoop;
        Display.getDisplay(this).setCurrent(gameLoop);
    }

    protected void startApp() {
        SubscriptionChecker checker = this.license;
        // The checker is bound to this MIDlet and started only on the first call; restart
        // re-enters here with it already started.
        if (checker.screen == 0) {
            checker.midlet = this;
            checker.begin();
        }
        boolean ready;
        // Only checker screen 1, or any screen from 5 up, lets the game proceed; other values show
        // the checker's own screen and stop here.
        if (checker.screen != 1 && checker.screen < 5) {
            checker.showScreen();
            ready = false;
        } else {
            ready = true;
        }
        if (ready) {
            Display.getDisplay(this).setCurrent(screen);
            Form form = new Form("GAME");
            if (this.license.getStatus() != 2) {
                if (this.license.getStatus() == 1) {
                    this.screenState = 0;
                    this.screenMode = 1;
                    ((GameLoopCanvas) screen).startLoop();
                    Display.getDisplay(this).setCurrent(screen);
                    return;
                } else {
                    // The loop is started before the prompt form is shown, so the game runs behind
                    // it; choosing Play only brings the canvas forward.
                    this.screenState = 1;
                    this.screenMode = 0;
                    ((GameLoopCanvas) screen).startLoop();
                    // The Buy prompt over the game: OK buys and exits, Exit plays on.
                    form.addCommand(new Command("Buy", 4, 1));
                    form.addCommand(new Command("Play", 7, 1));
                    form.setCommandListener(this);
                    Display.getDisplay(this).setCurrent(form);
                }
            } else {
                SubscriptionChecker current;
                // flags above 0 means the thank-you form was already shown; otherwise flags is set
                // to 1 and saved, so the form appears once.
                if ((current = this.license).flags > 0) {
                    this.screenMode = 2;
                    ((GameLoopCanvas) screen).startLoop();
                    Display.getDisplay(this).setCurrent(screen);
                } else {
                    this.screenState = 2;
                    this.screenMode = 2;
                    SubscriptionChecker purchased;
                    (purchased = this.license).flags = 1;
                    purchased.save();
                    form.append("Thank you for purchasing the game.");
                    form.addCommand(new Command("Play", 4, 1));
                    form.setCommandListener(this);
                    Display.getDisplay(this).setCurrent(form);
                }
            }
        }

    }

    protected void pauseApp() {
        ((GameLoopCanvas) screen).pauseLoop();
    }

    public void destroyApp(boolean unconditional) {
        ((SoundPlayer) screen).stopCurrent();
        GameLoopCanvas loop;
        (loop = screen).running = false;
        loop.wakeLoop();
        loop.release();
    }

    public void commandAction(Command command, Displayable displayable) {
        // Command type 4 is Command.OK and type 7 is Command.EXIT in MIDP.
        if (command.getCommandType() == 4) {
            if (this.screenState == 0) {
                ((GameLoopCanvas) screen).startLoop();
                Display.getDisplay(this).setCurrent(screen);
                return;
            }

            if (this.screenState == 1) {
                this.license.purchase();
                this.notifyDestroyed();
                return;
            }

            if (this.screenState == 2) {
                ((GameLoopCanvas) screen).startLoop();
                Display.getDisplay(this).setCurrent(screen);
                return;
            }
        } else if (command.getCommandType() == 7) {
            if (this.screenState == 0) {
                this.notifyDestroyed();
                return;
            }

            if (this.screenState == 1) {
                ((GameLoopCanvas) screen).startLoop();
                Display.getDisplay(this).setCurrent(screen);
            }
        }

    }

    public final void restart() {
        this.startApp();
    }
}
