package emailapp.ui;

/** The screen on display, its size, and the screens' resources. */
public final class ScreenHelper {

    /** The screen shown last; set when a BaseScreen is shown. */
    static BaseScreen current;

    public static BaseScreen getCurrent() {
        return current;
    }

    /**
     * A cast, so this throws ClassCastException while the current screen is not a MenuScreen.
     */
    public static MenuScreen getCurrentScreen() {
        return (MenuScreen) current;
    }

    /**
     * Both sizes throw NullPointerException before any screen is shown and after clear.
     */
    public static int getScreenWidth() {
        return current.getWidth();
    }

    public static int getScreenHeight() {
        return current.getHeight();
    }

    /** Paints what the current screen has pending, before its items change. */
    public static void flushScreen() {
        if (current != null) {
            current.flushRepaint();
        }
    }

    /** Lets go of the screens, so they can be collected. */
    public static void clear() {
        current = null;
    }

    /** Nothing to load ahead: there are no image files, images are made on first use. */
    public static void loadResources() {
    }

    /**
     * Nothing is queued: the action runs now, on the caller's thread.
     */
    public static void run(ScreenAction action) {
        action.run();
    }
}
