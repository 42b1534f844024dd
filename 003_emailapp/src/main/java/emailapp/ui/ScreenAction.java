package emailapp.ui;

/** A screen operation kept for later, run by ScreenHelper.run (event 4116). */
public interface ScreenAction {

    /**
     * Runs at once, on the thread that calls ScreenHelper.run.
     */
    public void run();
}
