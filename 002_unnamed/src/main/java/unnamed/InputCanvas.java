package unnamed;

/** A screen whose keys can be asked for; KeyState answers it. */
public interface InputCanvas {
    /**
     * The key codes are the caller's; KeyState decides what counts as pressed.
     */
    boolean isPressed(int key);
}
