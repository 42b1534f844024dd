package unnamed;

// =====================================================================
// KeyState — Abstract class that extends SoundPlayer and adds
// key state tracking. Maintains two arrays:
// • keyState[23]  — key state bits written by the input callbacks
// • prevKeyState[23] — snapshot of keyState taken once per frame
//
// Key codes 0-9, *, #, the direction keys, fire and the soft keys are
// translated to array indices. Key bits:
// 1 — key was pressed
// 2 — key was released (or its press was consumed)
// 4 — key has been seen by at least one frame
//
// Subclasses implement parentKey() to chain a key to another key
// that is checked when the key itself is not pressed.
// =====================================================================
public abstract class KeyState extends SoundPlayer implements InputCanvas
{

    /** Key state bits indexed by key index (0-9 digits, 10=*, 11=#, 14-22 other keys). */
    int[] keyState;
    /** Snapshot of keyState taken at the start of each frame. */
    int[] prevKeyState;
    /** Lock object for synchronising key state access between threads. */
    Object lock2;

    /**
     * Initialises the key-state arrays. Must be called before any input
     * is received. Creates the keyState, prevKeyState, and lock objects.
     */
    public final void resetKeys() {
        // Each array holds 23 entries: 0-9 digits, 10 '*', 11 '#', and 14-22 fire, directions and
        // soft keys. setKeyBits never writes 12 or 13.
        this.keyState = new int[23];
        this.prevKeyState = new int[23];
        this.lock2 = new Object();
    }

    /**
     * Checks whether a key (or its parent key) is pressed. If bit 27
     * of the code is set, the current key state is checked and a found
     * press is marked as consumed; otherwise the frame snapshot is checked.
     *
     * @param key the key index with optional bit 27
     * @return true if the key is currently pressed
     */
    public final boolean isPressed(final int key) {
        final boolean virtual = (key & 0x8000000) != 0x0;
        // Clears bit 27 (0x8000000) and keeps the plain index.
        int index = key & 0xF7FFFFFF;
        final int[] states = virtual ? this.keyState : this.prevKeyState;
        // A live check first tries the frame snapshot by recursing with the plain index.
        if (virtual && this.isPressed(index)) {
            return true;
        }
        boolean pressed;
        // A press counts only while bit 1 is set and bit 4 is clear, meaning no frame has seen it
        // yet. The parentKey chain must end in -1, or the recursion does not stop. Bit 27 is
        // carried to the parent.
        if (!(pressed = ((states[index] & 0x1) != 0x0 && (states[index] & 0x4) == 0x0)) && (index = this.parentKey(index)) != -1) {
            pressed = this.isPressed(index | key & 0x8000000);
        }
        if (virtual && pressed) {
            // index may now be the parent. The press is consumed on whichever key was found.
            synchronized (this.lock2) {
                this.keyState[index] |= 0x2;
            }
        }
        return pressed;
    }

    /**
     * Returns the parent key index that is checked when the given key
     * is not pressed.
     *
     * @param key the key index to resolve
     * @return the parent key index, or -1 if none
     */
    public abstract int parentKey(final int key);

    /**
     * Checks whether a key (or its parent key) is held in the frame
     * snapshot: bit 4 or bit 1 set, but not all of the bits 1, 2 and 4.
     *
     * @param key the key index
     * @return true if the key is held
     */
    public final boolean wasPressed(final int key) {
        boolean pressed;
        // State 7 (pressed, released and seen) is never held. Any state with bit 4 or bit 1
        // counts.
        if (!(pressed = (this.prevKeyState[key] != 0x7 && ((this.prevKeyState[key] & 0x4) != 0x0 || (this.prevKeyState[key] & 0x1) != 0x0)))) {
            final int parent = this.parentKey(key);
            if (parent != -1) {
                pressed = this.wasPressed(parent);
            }
        }
        return pressed;
    }

    /**
     * Checks whether a key (or its parent key) has the release bit set
     * in the frame snapshot.
     *
     * @param key the key index
     * @return true if the key was released
     */
    public final boolean wasReleased(final int key) {
        boolean released;
        int parentKey;
        // Release is true for any state with bit 2, including a consumed press.
        if (!(released = (this.prevKeyState[key] & 0x2) != 0x0) && (parentKey = this.parentKey(key)) != -1) {
            released = this.wasReleased(parentKey);
        }
        return released;
    }

    /**
     * Called when a key is physically pressed.
     * Forwards the raw key code to {@link #handleTypedKey(int)} for
     * subclass processing, then records the press in the key state array.
     *
     * @param keyCode the raw J2ME key code
     */
    public final void keyPressed(final int keyCode) {
        // Typed-code matching runs before the press is recorded.
        this.handleTypedKey(keyCode);
        System.currentTimeMillis();
        this.setKeyBits(keyCode, 1);
    }

    /**
     * Called when a key is released. Sets the release bit on the
     * key's state.
     *
     * @param keyCode the raw J2ME key code
     */
    public final void keyReleased(final int keyCode) {
        this.setKeyBits(keyCode, 2);
    }

    /**
     * Translates a raw J2ME key code to a key index and sets its
     * state bits accordingly. A press replaces the state, a release
     * is added to it. Synchronised on lock2.
     *
     * @param keyCode the raw J2ME key code
     * @param bits    the state bits to set
     */
    private void setKeyBits(int keyCode, final int bits) {
        final int index;
        switch (keyCode) {
            case -1: {
                index = 15;
                break;
            }
            case -2: {
                index = 16;
                break;
            }
            case -3: {
                index = 17;
                break;
            }
            case -4: {
                index = 18;
                break;
            }
            case -8: {
                index = 19;
                break;
            }
            case -11: {
                index = 20;
                break;
            }
            case -6: {
                index = 21;
                break;
            }
            case -7: {
                index = 22;
                break;
            }
            case -5: {
                index = 14;
                break;
            }
            case 35: {
                index = 11;
                break;
            }
            case 42: {
                index = 10;
                break;
            }
            default: {
                // Digit codes '0'-'9' map to 0-9. Any other code gives -1 and changes nothing.
                index = ((keyCode >= 48 && keyCode <= 57) ? (keyCode - 48) : -1);
                break;
            }
        }
        synchronized (this.lock2) {
            if (index != -1) {
                if (bits == 1) {
                    // A new press replaces the whole state, clearing old release and seen bits.
                    // Release bits are OR-ed in.
                    this.keyState[index] = bits;
                }
                else {
                    this.keyState[index] |= bits;
                }
            }
        }
    }

    /**
     * Handles a raw key code before it is recorded in the key state.
     *
     * @param keyCode the raw J2ME key code
     */
    abstract void handleTypedKey(final int keyCode);

    /**
     * Sets the release bit on every key that is pressed or held, so
     * that no key stays down.
     */
    public final void restoreState() {
        synchronized (this.lock2) {
            for (int i = 0; i < 23; ++i) {
                // Adding bit 2 makes the next frame snapshot report these keys as released, and
                // then clears them.
                if ((this.keyState[i] & 0x4) != 0x0 || (this.keyState[i] & 0x1) != 0x0) {
                    this.keyState[i] |= 0x2;
                }
            }
        }
    }
}
