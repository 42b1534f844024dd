/*
 * Runs the game loop on its own thread and coordinates pause and resume with it through the
 * volatile pauseState, with this object's monitor guarding the changes. startLoop creates the
 * thread only when running is true and no thread exists yet. Later calls, and showNotify, go
 * through wakeLoop, which resets pauseState to 0 and calls notifyAll on this object. pauseLoop and
 * hideNotify save state and then request a pause by setting 1.
 */
package unnamed;

public abstract class GameLoopCanvas extends BaseCanvas implements Runnable {
    volatile boolean running;
    private Thread gameThread;
    public volatile int pauseState = 0;

    protected GameLoopCanvas() {
    }

    public abstract void saveState();

    public abstract void restoreState();

    public synchronized final void startLoop() {
        if (this.gameThread != null || !this.running) {
            this.wakeLoop();
            return;
        }

        this.pauseState = 0;
        this.gameThread = new Thread(this);
        this.gameThread.start();
    }

    public synchronized final void wakeLoop() {
        // A wake that arrives while a pause is requested (1) is recorded as 3 rather than clearing
        // the request; pauseState 2 is left as is by pauseLoop.
        if (this.pauseState == 1) {
            this.pauseState = 3;
        } else if (this.pauseState != 3) {
            this.pauseState = 0;
            this.notifyAll();
        }

    }

    public synchronized final void pauseLoop() {
        this.saveState();
        if (this.running && this.pauseState != 2) {
            this.pauseState = 1;
        }

    }

    public abstract void draw();

    public abstract void release();

    public final void showNotify() {
        this.wakeLoop();
    }

    public final void hideNotify() {
        this.pauseLoop();
    }

    public abstract void run();
}
