package unnamed;

import javax.microedition.lcdui.Image;

/**
 * The texts, images and scene renderers that the result and menu screens draw.
 */
public abstract class Screen extends MultiTapEditor {
    public char[] titleText;
    public char[] subtitleText;
    public char[] captionText;
    public Image rankImage;
    public Image medalImage;
    public Image ribbonImage;
    /** Drawn over the screen, its y measured from the bottom. */
    public SceneRenderer sceneRenderer;
    /** Drawn at their own places, y measured from the bottom. */
    public SceneRenderer[] sceneRenderers;

    private char[][] language;

    /** Section 0 of the string table, loaded on first use. */
    public final char[][] getTable() {
        if (language == null) {
            // Every concrete Screen must implement ResourceLoader, or this cast throws
            // ClassCastException.
            language = ((ResourceLoader) this).loadStrings(0);
        }
        return language;
    }
}
