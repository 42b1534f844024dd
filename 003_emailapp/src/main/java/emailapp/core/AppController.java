package emailapp.core;

import emailapp.cache.MailCache;
import emailapp.net.NetClient;
import emailapp.ui.MenuScreen;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * Shared base for the app's controller; most state is static, so every instance sees one set of
 * threads, one store and one idle timer, and run() serves both the main and poll threads.
 */
public abstract class AppController implements Runnable {
	private Object[] pendingArgs;
	private static Thread mainThread;
	private static boolean running = false;
	public Display display;
	private boolean resuming = false;
	public static MIDlet midlet;
	public static AppController backend;
	public static MailCache store;
	public static NetClient netClient;
	public Object[] savedArgs = null;
	private static Thread pollThread;
	private static long idleTimeout;
	private static long lastActivity;
	private static boolean idleFired;
	private static boolean inhibited = false;
	private static boolean timedOut = false;
	private static boolean idleWarning = false;

	/** Subclass-specific initialization, called once on first {@link #start()}. */
	public abstract int initialize();

	public abstract int getMode();

	public abstract int onPause();

	public abstract int onStart();

	/**
	 * Starts the core subsystem: initializes the backend on first call, spawns
	 * the main thread and the 1 Hz poll thread, and resets the idle timer.
	 *
	 * @return {@code true} if the subsystem was not yet running (i.e. this
	 *         call started it).
	 */
	public final synchronized boolean start() {
		// Captured before any change so the return value reports whether this call was the one
		// that started the subsystem.
		boolean firstStart = !running;
		if (firstStart)
			initialize();
		if (firstStart) {
			running = true;
			mainThread = new Thread(this);
			// Both worker threads run at priority 1, the lowest, so UI event handling keeps
			// precedence.
			mainThread.setPriority(1);
			mainThread.start();
		}
		// The poll thread is made independently of the first-start check, so it is recreated after
		// exit() has cleared it while running stays true.
		if (pollThread == null) {
			idleTimeout = backend.readTimeout();
			// A negative timeout is clamped to 0, which the poll loop treats as idle checking
			// switched off.
			if (idleTimeout < 0)
				idleTimeout = 0;
			idleFired = false;
			pollThread = new Thread(this);
			pollThread.setPriority(1);
			pollThread.start();
		}
		// Runs on every start, so a restart never inherits idle time from before it.
		resetIdleTimer();
		return firstStart;
	}

	/** Pauses the application: dismisses an open dialog and notifies the platform. */
	public final synchronized void pause() {
		if (MenuScreen.isDialogShowing())
			MenuScreen.clearDialog();
		// Return value is discarded; the call is kept only for whatever the subclass does inside
		// onPause().
		backend.onPause();
		midlet.notifyPaused();
	}

	/**
	 * Resumes the core subsystem: creates the store if needed and opens it,
	 * enables the idle timer, and resends the saved backend request (or
	 * issues a fresh refresh request if none was saved).
	 */
	public final synchronized void resume() {
		if (store == null)
			store = new MailCache();
		store.db.setOpen(true);
		// Holds true only while the request below is sent, so sendRequest code can tell a resend
		// from a user action through isResuming().
		resuming = true;
		enableIdle();
		idleFired = false;
		// A saved request takes precedence; with none saved, a refresh request is sent instead.
		if (backend.savedArgs == null)
			backend.sendRequest(buildRefreshRequest());
		else
			sendRequest(backend.savedArgs);
		resuming = false;
		// Cleared after the send so no earlier pending arguments are carried past a resume.
		pendingArgs = null;
	}

	public final boolean isResuming() {
		return resuming;
	}

	/**
	 * Stops the threads, closes the store and notifies the platform that the
	 * MIDlet is destroyed.
	 */
	public final void exit() {
		try {
			if (pollThread != null) {
				// Nulling the field is what ends the poll loop; the notify wakes it from its
				// one-second wait so it exits at once instead of at the next tick.
				pollThread = null;
				synchronized (this) {
					notify();
				}
			}
			if (mainThread != null)
				mainThread = null;
			if (backend != null)
				backend.getMode();
			if (store != null)
				store.db.setOpen(false);
			if (midlet != null)
				midlet.notifyDestroyed();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Processes a single backend request.
	 *
	 * @param args the request array
	 * @return the resulting result code
	 */
	public abstract int sendRequest(Object[] args);

	public abstract void showMessage(String message, int n, boolean b);

	public abstract void show(Displayable screen);

	public void showScreen(Displayable d) {
		if (this.display != null)
			this.display.setCurrent(d);
	}

	/**
	 * Builds a string-method request array (opcode 0x1000).
	 *
	 * @param method the method name to invoke
	 * @param flag   boolean parameter (third element)
	 * @return {@code [shortOp(0x1000), method, Boolean(flag)]}
	 */
	public static Object[] buildStringRequest(String method, boolean flag) {
		// Layout is [Short opcode, method, Boolean flag]; 4096 is 0x1000 as the Javadoc states.
		return new Object[] { new Short((short) 4096), method, new Boolean(flag)};
	}

	public static Object[] buildSimpleRequest(String method) {
		return buildStringRequest(method, false);
	}

	/**
	 * Builds a compound request array.
	 *
	 * @param opcode the sub-opcode (first element)
	 * @param method string parameter (second element)
	 * @param args nested arguments (fourth element)
	 * @param flag boolean parameter (third element)
	 * @return {@code [shortOp(opcode), method, Boolean(flag), args, Boolean(false)]}
	 */
	public static Object[] buildRequest(short opcode, String method, Object[] args, boolean flag) {
		// Element order differs from the parameter order: flag is third and args fourth, and a
		// fixed false always comes last.
		return new Object[] { new Short(opcode), method, new Boolean(flag), args, new Boolean(false)};
	}

	/**
	 * Builds an integer-constant request array (opcode 0x1009).
	 *
	 * @param value the constant payload
	 * @return {@code [shortOp(0x1009), Integer(value)]}
	 */
	public static Object[] buildIntRequest(int value) {
		return new Object[] { new Short((short) 4105), new Integer(value)};
	}

	/**
	 * Builds a nested-target request array (opcode 0x1006).
	 *
	 * @param cmd  the nested target opcode
	 * @param args the target arguments
	 * @return {@code [shortOp(0x1006), Short(cmd), args]}
	 */
	public static Object[] buildNestedRequest(short cmd, Object[] args) {
		return new Object[] { new Short((short) 4102), new Short(cmd), args};
	}

	/**
	 * Builds a wrapped request array (opcode 0x1013).
	 *
	 * @param cmd  unused; not added to the result
	 * @param args the inner arguments array
	 * @return {@code [shortOp(0x1013), args]}
	 */
	public static Object[] buildWrapRequest(short cmd, Object[] args) {
		// cmd is not placed in the array, so callers cannot pass a target through this builder.
		return new Object[] { new Short((short) 4115), args};
	}

	public static Object[] buildLogoutRequest() {
		return new Object[] { new Short((short) 4106)};
	}

	public static Object[] buildRefreshRequest() {
		return new Object[] { new Short((short) 4112)};
	}

	/**
	 * Builds a request with opcode 0x100C followed by a null marker.
	 *
	 * @param cmd  unused; not added to the result
	 * @param args unused; not added to the result
	 * @return {@code [shortOp(0x100C), null]}
	 */
	public static Object[] buildCloseRequest(short cmd, Object[] args) {
		// The array always has length 2 with a null second slot, regardless of cmd and args.
		return new Object[] { new Short((short) 4108), null};
	}

	/**
	 * Builds a pair request array (opcode 0x100B).
	 *
	 * @param first  the first element
	 * @param second the second element
	 * @return {@code [shortOp(0x100B), first, second]}
	 */
	public static Object[] buildPairRequest(Object[] first, Object[] second) {
		return new Object[] { new Short((short) 4107), first, second};
	}

	/**
	 * Opens a URL in the system default handler; dispatches to
	 * {@link #platformOpen(String)}, which in turn delegates to
	 * {@link MIDlet#platformRequest(String)}. Errors are ignored.
	 *
	 * @param url  the URL to open
	 * @param mode unused
	 */
	public void openLink(String url, int mode) {
		try {
			platformOpen(url);
		} catch (Exception ex) {
		}
	}

	/**
	 * Delegates to {@link MIDlet#platformRequest(String)} to open the URL.
	 *
	 * @param url the URL to open
	 */
	public static void platformOpen(String url) throws ConnectionNotFoundException {
		midlet.platformRequest(url);
	}

	/** Resets the idle timer unless an idle warning is active. */
	public static void resetIdleTimer() {
		// While a warning is showing, ordinary activity does not restart the timer; only
		// markActive() clears the warning.
		if (!idleWarning) {
			lastActivity = System.currentTimeMillis();
			idleFired = false;
		}
	}

	/**
	 * Idle event handler — called with {@code true} when idle time exceeds
	 * the timeout, and with {@code false} when it exceeds the timeout by
	 * another minute.
	 *
	 * @param warning true for the first notification, false for the final one
	 */
	public abstract void onIdle(boolean warning);

	/**
	 * Returns the idle timeout in milliseconds; values not above zero
	 * disable the idle check.
	 */
	public abstract long readTimeout();

	/**
	 * Calls {@code flashBacklight(0)} on the MIDlet's display.
	 *
	 * @param level unused
	 */
	public static void flashScreen(boolean level) {
		// The argument is ignored; flashBacklight(0) is always requested.
		Display.getDisplay(midlet).flashBacklight(0);
	}

	public static boolean isTimedOut() {
		return timedOut;
	}

	/** Re-enables idle-timer detection and resets the timer. */
	public final void enableIdle() {
		inhibited = false;
		resetIdleTimer();
	}

	/** Disables idle-timer detection. */
	public static void disableIdle() {
		inhibited = true;
	}

	public static boolean isIdleDisabled() {
		return inhibited;
	}

	/**
	 * Resets the idle timer and clears the warning and fired flags.
	 *
	 * @param unused unused
	 */
	public static void markActive(boolean unused) {
		// Unlike resetIdleTimer(), this runs even during a warning and clears it.
		lastActivity = System.currentTimeMillis();
		idleWarning = false;
		idleFired = false;
	}

	public static boolean isIdleWarning() {
		return idleWarning;
	}

	public void run() {
		try {
			Thread current = Thread.currentThread();
			if (current == pollThread) {
				while (pollThread != null) {
					// lastActivity is set to -1 after the final timeout, so idle checks stay off
					// until the timer is reset.
					if (!inhibited && idleTimeout > 0 && lastActivity > 0) {
						long now = System.currentTimeMillis();
						long elapsed = now - lastActivity;
						// Two stages: first the warning once elapsed passes the timeout, then the
						// final call once it passes timeout plus 60000 ms. With a 300000 ms
						// timeout, the warning comes after 300 s and the timeout after 360 s.
						if (elapsed > idleTimeout && !idleFired) {
							idleWarning = true;
							onIdle(true);
							idleFired = true;
						} else if (elapsed > idleTimeout + 60000 && idleFired) {
							idleWarning = false;
							timedOut = true;
							onIdle(false);
							idleFired = false;
							lastActivity = -1;
						}
					}
					tick();
					// Waiting on this, rather than sleeping, lets exit() wake the loop through
					// notify().
					synchronized (this) {
						try {
							wait(1000);
						} catch (Exception ex) {
						}
					}
				}
			}
			// The poll thread falls through to here once its loop ends and returns; only the main
			// thread goes on.
			if (current != mainThread)
				return;
			Thread.sleep(1L);
			backend.onStart();
			// Cleared once the main thread's single pass is done.
			mainThread = null;
		} catch (Exception ex) {
		}
	}

	/** Called once per second from the poll loop — subclass override for periodic work. */
	public void tick() {}

	/** Returns the saved request arguments. */
	public final Object[] getSavedArgs() {
		return savedArgs;
	}

	public abstract void appendKey(char keyCode);

	public abstract String getTitle();

	/**
	 * Removes the first occurrence of the given char from the string and appends it at the end.
	 * <p>
	 * Examples: normalizeSuffix("a,b,c", ',') → "ab,c,"
	 *           normalizeSuffix("hello", '/') → "hello/"
	 *
	 * @param s the string to normalize
	 * @param c the char to move to the end
	 * @return string with the first instance of c removed and one appended at the end
	 */
	public static String normalizeSuffix(String s, char c) {
		String base = s;
		int pos;
		// Only the first occurrence is removed; later ones stay in place.
		if ((pos = s.indexOf(c)) >= 0) {
			base = s.substring(0, pos) + s.substring(pos + 1);
		}
		return base + c;
	}
}
