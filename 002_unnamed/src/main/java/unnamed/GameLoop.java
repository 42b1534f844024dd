package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// =====================================================================
// GameLoop — Abstract game loop canvas extending KeyState.
// Provides the main loop with:
// • Typed codes: "#" followed by digits or "*" is matched against the
//   registered codes; the first two toggle the debug displays.
// • Debug display: optionally shows FPS and memory statistics.
// • Abstract onFrame(interval) for per-tick game logic.
// • Abstract drawContent(Graphics) for game rendering.
// • Drawing and onFrame are synchronised on drawLock.
//
// The run() method handles: typed code actions, key state snapshots,
// pausing, frame rate cap (frameInterval ms) and FPS counting.
// =====================================================================
public abstract class GameLoop extends KeyState
{

    /** Vector of registered code strings. */
    private Vector items;
    /** The TextMeasure used to render debug stats text. */
    private TextMeasure font;
    /** StringBuffer accumulating the keys typed since the last "#". */
    private StringBuffer typedBuffer;
    /** Index of the matched code pending action, or -1 if none. */
    private int pendingItem;
    /** Length of the longest registered code. */
    private int maxItemLength;
    /** Array holding the current debug stat text strings (FPS, free mem, total mem). */
    private char[][] stats;
    /** Number of frames run so far. */
    private int frameCount;
    /** Timestamp of the last frame end, used for frame pacing. */
    private long lastFrameTime;
    /** Lock used to synchronise drawing with onFrame(). */
    private final Object drawLock;

  /**
  * Constructor — initialises the key state arrays, registers the two
  * debug codes ("#2005" toggles the FPS display, "#2006" the memory
  * display), and sets the canvas running flag.
  */
    public GameLoop()
    {
        this.pendingItem = -1;
        this.items = new Vector();
        this.maxItemLength = 0;
        this.drawLock = new Object();
        this.stats = new char[3][];
        this.resetKeys();
        this.addItem("#2005");
        // Codes 0 and 1 in items are these two. run() treats those indices as the debug toggles.
        this.addItem("#2006");
        this.running = true;
    }

  /**
  * Called once per game-loop iteration to advance game simulation state.
  *
  * @param interval the frame interval in milliseconds.
  */
    public abstract void onFrame(final int interval);

  /**
  * Called once per frame to render all on-screen content.
  *
  * @param graphics graphics context.
  */
    public abstract void drawContent(final Graphics graphics);

  /**
  * Requested delay between simulation ticks, in milliseconds.
  *
  * @return fixed frame interval used by the game loop scheduler.
  */
    public abstract int frameInterval();

  /**
  * Invoked when a typed code other than the two debug codes matches
  * a registered code.
  *
  * @param code the code that was typed.
  */
    public abstract void onItemSelected(final String code);

  /**
  * Registers a code (e.g. "#2005") that can be typed on the keypad.
  *
  * @param string the code to register.
  */
    public final void addItem(String string) {
        this.items.addElement(string);
        // The typed buffer accepts digits only up to this length.
        this.maxItemLength = Math.max(string.length(), this.maxItemLength);

    }

  /**
  * Handles a key code for typed code matching: "#" starts a new
  * code, digits (up to the longest code's length), "*" and "#" are
  * appended. When the accumulated text matches a registered code,
  * it is marked pending; any other key cancels the input.
  *
  * @param n the raw key code from the platform.
  */
    final void handleTypedKey(int n) {
        if (n == 35) {
            // '#' always starts a fresh code, then falls through to be appended as its first
            // character.
            this.typedBuffer = new StringBuffer();
        }
        if (this.typedBuffer != null) {
            // && binds tighter than ||, so the length cap limits only digits. '*' and '#' are
            // always appended. Any other key drops the buffer.
            if (this.typedBuffer.length() < this.maxItemLength && n >= 48 && n <= 57 || n == 42 || n == 35) {
                this.typedBuffer.append((char)n);
                // n is reused to hold the matched index. A match ends the input and queues the
                // action for run().
                if ((n = this.items.indexOf(this.typedBuffer.toString())) != -1) {
                    this.typedBuffer = null;
                    this.pendingItem = n;
                }
            }
            else {
                this.typedBuffer = null;
            }
        }
    }

  /**
  * Paint method that delegates rendering to {@link #drawContent}
  * and then overlays the debug statistics when enabled, each drawn
  * on its own line.
  *
  * @param graphics graphics context responsible for presenting the frame.
  */
    public final void paint(final Graphics graphics)
    {
        synchronized (this.drawLock) {
            this.drawContent(graphics);
            if ((this.stats[0] != null || this.stats[2] != null) && this.font != null) {
                graphics.setClip(0, 0, 240, 320);
                int lineHeight = this.font.getHeight() + 1;
                for (int i = 0, y = 0; i < 3; ++i, y += lineHeight) {
                    final char[] line;
                    if ((line = this.stats[i]) != null) {
                        final int width = this.font.charsWidth(line, 0, line.length);
                        // Each stat line is drawn in black on a 0xFF00FF box as wide as its text.
                        graphics.setColor(16711935);
                        graphics.fillRect(0, y, width, lineHeight);
                        graphics.setColor(0);
                        this.font.drawChars(graphics, line, 0, line.length, 0, y, 20);
                    }
                }
            }
        }
    }

  /**
  * Total number of frames run so far multiplied by the frame interval.
  *
  * @return accumulated game time measured in milliseconds.
  */
    public final int getGameTime()
    {
        // This grows by one interval per loop pass, whatever the real elapsed time.
        return this.frameCount * this.frameInterval();
    }

  /**
  * Main loop: runs pending code actions, snapshots the key state,
  * advances the game, repaints synchronously, handles pause requests
  * and sleeps until the next frame is due. Once per second it updates
  * the FPS counter, and every frame the memory statistics, when shown.
  */
    public final void run()
    {
        this.resetKeys();
        this.lastFrameTime = System.currentTimeMillis();
        long currentTimeMillis = System.currentTimeMillis();
        int frames = 0;
        while (this.running) {
            if (this.pendingItem != -1) {
                if (this.pendingItem == 0) {
                    this.stats[0] = ((this.stats[0] == null) ? "N/A".toCharArray() : null);
                }
                else if (this.pendingItem == 1) {
                    // A single code toggles both memory lines together, and stats[2] decides the
                    // new state.
                    this.stats[2] = (this.stats[1] = ((this.stats[2] == null) ? "N/A".toCharArray() : null));
                }
                else {
                    // Actions run on the loop thread, not in the key callback.
                    this.onItemSelected((String)this.items.elementAt(this.pendingItem));
                }
                this.pendingItem = -1;
            }
            synchronized (super.lock2) {
                System.arraycopy(this.keyState, 0, this.prevKeyState, 0, 23);
                for (int j = 0; j < 23; ++j) {
                    // The snapshot is taken first, so a press-and-release (3) or a
                    // seen-and-released (7) key shows for one frame before it is cleared. Other
                    // non-zero states are marked seen with bit 4.
                    if (this.keyState[j] == 7 || this.keyState[j] == 3) {
                        this.keyState[j] = 0;
                    }
                    else if (this.keyState[j] != 0) {
                        this.keyState[j] |= 0x4;
                    }
                }
            }
            // onFrame is synchronised with paint on drawLock.
            synchronized (this.drawLock) {
                this.onFrame(this.frameInterval());
            }
            this.repaint();
            this.serviceRepaints();
            ++frames;
            ++this.frameCount;
            boolean firstWait;
            synchronized (this) {
                // Pause state 1 releases all keys, redraws, sets 2 and blocks until notified.
                // State 3 does the same but resumes at once as 0.
                if (super.pauseState == 1) {
                    this.restoreState();
                    this.draw();
                    super.pauseState = 2;
                    try {
                        this.wait();
                    }
                    catch (Exception ex) {}
                }
                else if (super.pauseState == 3) {
                    this.restoreState();
                    this.draw();
                    super.pauseState = 0;
                }
                firstWait = true;
            }
            long currentTimeMillis2;
            // sleeps at least once per frame, then until the frame interval has passed
            while (true) {
                int max = (int)(this.frameInterval() - ((currentTimeMillis2 = System.currentTimeMillis()) - this.lastFrameTime));
                if (firstWait) {
                    // The first pass sleeps at least 1 ms, even when the frame is late.
                    max = Math.max(1, max);
                    firstWait = false;
                }
                if (max <= 0) {
                    break;
                }
                try {
                    Thread.sleep(max);
                }
                catch (Exception ex) {}
            }
            // Frame pacing is measured from the end of the sleep, so late frames do not build up a
            // debt.
            this.lastFrameTime = currentTimeMillis2;
            final char[][] stats = this.stats;
            // The frame count gives the number of frames in the last window of just over a second.
            if (currentTimeMillis2 - currentTimeMillis > 1000L) {
                currentTimeMillis = currentTimeMillis2;
                if (stats[0] != null) {
                    stats[0] = Integer.toString(frames).toCharArray();
                }
                frames = 0;
            }
            // Memory figures refresh every frame while shown.
            if (stats[2] != null) {
                stats[2] = Integer.toString((int)Runtime.getRuntime().totalMemory()).toCharArray();
                stats[1] = Integer.toString((int)Runtime.getRuntime().freeMemory()).toCharArray();
            }
        }
        super.stopCurrent();
        if (GameMidlet.instance != null) {
            GameMidlet.instance.notifyDestroyed();
        }
    }

  /**
  * Sets the text measure used for debug stats drawing.
  *
  * @param font text measure used for the stats lines.
  */
    public final void setFont(final TextMeasure font) {
        this.font = font;
    }
}
