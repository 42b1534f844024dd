package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Plays an Animation; its y is measured up from the bottom of the screen. An animation with no
 * frames draws nothing.
 */
public final class SceneRenderer {
    private final Animation animation;
    private final boolean loop;
    private int time;
    private int x;
    private int y;

    public SceneRenderer(Animation animation, int start, boolean loop) {
        this.animation = animation;
        // start sets the clock ahead, so playback can begin part-way through.
        this.time = start;
        this.loop = loop;
    }

    public final void update(int ms) {
        // time only grows, so a looping renderer is never finished.
        time += ms;
    }

    /** A renderer that does not loop is done once its animation's length has passed. */
    public final boolean isFinished() {
        return !loop && time >= animation.length;
    }

    public final void draw(Graphics g, int x, int yFromBottom) {
    }

    public final int getX() {
        return x;
    }

    public final int getY() {
        return y;
    }
}
