/*
 * Provides multi-tap text entry driven by a per-frame key poll. Each of keys 0 to 9 cycles through
 * its own characters, and repeated presses of the same key replace the last character. A pause
 * longer than 1000 elapsed units commits the character. initialize must run first to build the key
 * map and empty buffers, and updateKeys is then called each frame. Changes are reported through
 * onTextChanged, and a second, pending buffer is grown and trimmed separately.
 */
package unnamed;

public abstract class MultiTapEditor extends TextBase {
    private int maxPendingLength;
    public int maxLength;
    private char[][] keyMap;
    char[] digits;
    private int idleTicks;
    private int lastKey;
    private int cycleIndex;
    public char[] text;
    public char[] pending;
    private boolean multiTapActive;

    public final void initialize() {
        this.digits = "0123456789".toCharArray();
        // Each row lists the characters one key cycles through, in order: key 2 gives A, B, C, 2,
        // a, b, c, 2 and then wraps to A.
        this.keyMap = new char[][]{"0_".toCharArray(), "1".toCharArray(), "ABC2abc2".toCharArray(), "DEF3def3".toCharArray(),
                "GHI4ghi4".toCharArray(), "JKL5jkl5".toCharArray(), "MNO6mno6".toCharArray(),
                "PQRS7pqrs7".toCharArray(), "TUV8tuv8".toCharArray(), "WXYZ9wxyz9".toCharArray()};
        this.text = new char[0];
        this.pending = new char[0];
        this.maxPendingLength = 10;
        this.maxLength = 15;
        // no key is cycling yet
        this.lastKey = -1;
    }

    /**
     * Also true while a character is still cycling (multiTapActive), not only at maxLength.
     */
    public final boolean isFull() {
        if (!this.multiTapActive && this.text.length < this.maxLength) {
            return false;
        }
        return true;
    }

    public final boolean deleteLastChar() {
        boolean removed = false;
        if (this.text.length != 0) {
            char[] shorter = new char[this.text.length - 1];
            System.arraycopy(this.text, 0, shorter, 0, this.text.length - 1);
            this.text = shorter;
            onTextChanged();
            removed = true;
            // Clearing lastKey makes the next press start a new character instead of cycling into
            // the removed one's slot.
            this.cycleIndex = 0;
            this.lastKey = -1;
        }
        return removed;
    }

    public final boolean deleteLastPendingChar() {
        boolean removed = false;
        if (this.pending.length != 0) {
            char[] shorter = new char[this.pending.length - 1];
            System.arraycopy(this.pending, 0, shorter, 0, this.pending.length - 1);
            this.pending = shorter;
            onTextChanged();
            removed = true;
        }
        return removed;
    }

    protected final void updateKeys(int elapsed) {
        // Each of these three actions ends the call early, so key cycling and the idle timer are
        // skipped that frame.
        if (isPressed(15) && !isPressed(2)) {
            onSoftLeftKey();
            return;
        }
        if (isPressed(16) && !isPressed(8)) {
            onSoftRightKey();
            return;
        }
        if (isPressed(17) && !isPressed(4)) {
            deleteLastChar();
            return;
        }
        for (int key = 0; key < this.keyMap.length; key++) {
            if (isPressed(key)) {
                if (this.lastKey == key) {
                    // Same key again: advance modulo the row length and overwrite the last
                    // character, so the ninth press of key 2 wraps back to A.
                    this.cycleIndex = (this.cycleIndex + 1) % this.keyMap[lastKey].length;
                    char ch = this.keyMap[this.lastKey][this.cycleIndex];
                    this.text[text.length - 1] = ch;
                    onTextChanged();
                } else if (this.text.length < this.maxLength) {
                    this.lastKey = key;
                    this.cycleIndex = 0;
                    this.multiTapActive = true;
                    char ch = this.keyMap[key][0];
                    if (this.text.length < this.maxLength) {
                        char[] grown = new char[this.text.length + 1];
                        System.arraycopy(this.text, 0, grown, 0, this.text.length);
                        grown[this.text.length] = ch;
                        this.text = grown;
                    }
                    onTextChanged();
                }
                this.idleTicks = 0;
            }
        }
        // Once more than 1000 has built up since the last press, the cycle ends and the same key
        // then starts a new character.
        this.idleTicks += elapsed;
        if (this.idleTicks > 1000) {
            this.idleTicks = 0;
            this.lastKey = -1;
            this.cycleIndex = 0;
            this.multiTapActive = false;
            onTextChanged();
        }
    }

    /**
     * Characters past maxPendingLength are dropped silently, and unlike the deletes this does not
     * call onTextChanged.
     */
    void appendPending(char ch) {
        if (this.pending.length < maxPendingLength) {
            char[] grown = new char[this.pending.length + 1];
            System.arraycopy(this.pending, 0, grown, 0, this.pending.length);
            grown[this.pending.length] = ch;
            this.pending = grown;
        }
    }

    public abstract void onTextChanged();

    public abstract void onSoftLeftKey();

    public abstract void onSoftRightKey();
}
