package unnamed;

import javax.microedition.lcdui.Canvas;

/**
 * Root of the game screen's class chain: a full-screen canvas, as the 240x320 layout needs.
 */
public abstract class BaseCanvas extends Canvas {
    protected BaseCanvas() {
        // The layout draws over the whole screen, with no title or soft-key bar.
        setFullScreenMode(true);
    }
}
