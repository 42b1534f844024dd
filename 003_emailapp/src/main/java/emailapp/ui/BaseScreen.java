package emailapp.ui;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;

import emailapp.core.AppController;

/**
 * The app's Canvas. It paints its own soft-key bar, so it runs in full-screen mode and passes
 * every key on to handleKey/handleRepeat. It keeps the bounds of a screen shown embedded over
 * another (sub-menu, dialog), and a timer that calls tick() while it is shown.
 */
public abstract class BaseScreen extends Canvas {

    /** An embedded screen paints only inside its bounds, over the screen beneath. */
    public boolean embedded;
    public int boundsX;
    public int boundsY;
    public int boundsWidth;
    public int boundsHeight;

    /** Period of the running timer in ms, 0 when none runs. */
    protected int timerInterval;
    /** Key repeat by the timer: -1 = none, the host sends keyRepeated. */
    protected int repeatInterval = -1;
    protected long nextRepeatTime;
    private Timer timer;

    protected BaseScreen() {
        setFullScreenMode(true);
    }

    public abstract void handleKey(int key);

    protected abstract void handleRepeat(int key);

    /** Called by the timer every timerInterval ms. */
    protected abstract void tick();

    /** A key the user presses restarts the idle timer. */
    protected final void keyPressed(int keyCode) {
        // Only a press counts as activity; keyRepeated does not reset the idle timer.
        AppController.resetIdleTimer();
        handleKey(keyCode);
    }

    protected final void keyRepeated(int keyCode) {
        handleRepeat(keyCode);
    }

    protected void showNotify() {
        ScreenHelper.current = this;
        // Restarts the timer that hideNotify cancelled, when the screen has a period set.
        if (this.timerInterval > 0 && this.timer == null) {
            startTimer(this.timerInterval);
        }
    }

    /** The timer runs only while the screen is shown. */
    protected synchronized void hideNotify() {
        if (this.timer != null) {
            this.timer.cancel();
            // A cancelled Timer cannot be scheduled again, so startTimer makes a new one.
            this.timer = null;
        }
    }

    public int getWidth2() {
        // An embedded screen lays out in its bounds, not across the whole canvas.
        return this.embedded ? this.boundsWidth : getWidth();
    }

    public int getHeight2() {
        return this.embedded ? this.boundsHeight : getHeight();
    }

    public final void setBounds(int x, int y, int width, int height) {
        this.boundsX = x;
        this.boundsY = y;
        this.boundsWidth = width;
        this.boundsHeight = height;
    }

    public final void requestRepaint() {
        repaint();
    }

    /** Paints the pending repaint now. */
    public final void flushRepaint() {
        serviceRepaints();
    }

    /** (Re)starts the timer with the given period. */
    public final synchronized void startTimer(int interval) {
        if (this.timer != null) {
            // Keeps to one timer calling tick at a time.
            this.timer.cancel();
        }
        this.timerInterval = interval;
        this.timer = new Timer();
        this.timer.schedule(new TimerTask() {
            public void run() {
                tick();
            }
        }, interval, interval);
    }
}
