package emailapp.app;

/**
 * The thread the MIDlet starts before the controller: it waits until MainController.onStart
 * releases it (released, under lock), and onStart then joins it and calls cleanup.
 */
public final class StartupLoader implements Runnable {

    public static final Object lock = new Object();
    public static boolean released = false;
    public static Thread thread;

    public void run() {
        synchronized (lock) {
            // The loop re-checks released after every wake, since wait may return spuriously;
            // released must be set under lock before notifying.
            while (!released) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // An interrupt ends the thread without waiting for release.
                    return;
                }
            }
        }
    }

    /** Lets go of what the start held; there are no splash resources to free. */
    public static void cleanup() {
    }
}
