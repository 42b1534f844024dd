package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// =====================================================================
// GameOverScreen — Result screens drawn on top of Screen.
//
// Rendering (paintOverview):
// 1. Draws the background and header.
// 2. Optional title text centred in the header.
// 3. Optional subtitle, then the current entry title (wrapped, up to 2 lines).
// 4. Text 115 and the current entry value.
// 5. Optional caption text.
// 6. The rank image, or the medal/ribbon images when the entry stat
//    is at least 19.
//
// Rendering (paintRows / paintBanner):
// Alternative layouts that draw a scene layer next to wrapped body text.
// =====================================================================
public abstract class GameOverScreen extends Screen
{
    /** Wrapped body text lines of the rows layout. */
    char[][] wrappedLines;

    /** Lazily loaded image, created from resource 26. */
    Image iconImage;

    /** Result text chosen by the result type (texts 342-344). */
    char[] statusText;

    /** Hint text (text 351). */
    char[] hintText;

    /** Header text (text 345). */
    char[] footerText;

    /**
     * Starts without an image, so the first paintRows call loads resource 26 and later calls reuse
     * it.
     */
    public GameOverScreen()
    {
        this.iconImage = null;
    }


  /**
  * Renders the overview layout: header, optional title and subtitle,
  * the current entry title, text 115, the entry value, the optional
  * caption and the rank, medal or ribbon images.
  *
  * @param graphics graphics target
  */
    public final void paintOverview(final Graphics graphics)
    {
        // Each cast assumes the concrete object also is a GameEngine, MenuScreen, TextResource,
        // Session and ResourceLoader, as the casts below require.
        TextMeasure textMeasure = ((GameEngine)this).getSmallFont();

        int y = ((GameEngine)this).getTopOffset(graphics);
        ((GameEngine)this).drawHeader(graphics);

        if (super.titleText != null) {
            // Shift binds looser than addition, so the y is (3 + y - fontHeight) >> 1. For
            // example, y 40 and height 16 give (3 + 24) >> 1 = 13. Anchor 17 is TOP | HCENTER.
            textMeasure.drawChars(graphics, super.titleText, 0, super.titleText.length, super.getWidth() >> 1, 3 + (y - textMeasure.getHeight()) >> 1, 17);
            // Once a title is drawn, the content starts below the header image, with 3 pixels
            // above it and 6 below it.
            y = 3 + ((GameEngine)this).getIcon().getHeight() + 6;
        }

        textMeasure = ((GameEngine)this).getFont();
        if (super.subtitleText != null) {
            textMeasure.drawChars(graphics, super.subtitleText, 0, super.subtitleText.length, super.getWidth() >> 1, y, 17);
            y += textMeasure.getHeight();
        }
        // currentEntry is 1-based, so entry n reads element n - 1. The wrap width is 240 minus a
        // 3-pixel margin on each side.
        final char[][] wrapText = TextResource.formatText(textMeasure, (char[]) GameFlags.entryTitles.elementAt(GameFlags.currentEntry - 1), 240 - (3 << 1), null);
        int drawn = 0;
        // at most two lines of the entry title
        for (int line = 0; line < wrapText.length && drawn < 2; ++line, ++drawn) {
            // Centres the line in the 234-pixel area and adds the left margin. A 100-pixel line
            // gives ((240 - 100) >> 1) + 3 = 73.
            final int x = (240 - textMeasure.charsWidth(wrapText[line], 0, wrapText[line].length) >> 1) + 3;
            // Anchor 20 is TOP | LEFT, because x is already centred by hand.
            textMeasure.drawChars(graphics, wrapText[line], 0, wrapText[line].length, x, y, 20);
            y += textMeasure.getHeight() + 3;
        }
        final char[] entry = this.getEntry(115, super.getTable(), 0);
        textMeasure.drawChars(graphics, entry, 0, entry.length, super.getWidth() >> 1, y, 17);
        y += textMeasure.getHeight();
        final char[] value = (char[]) GameFlags.entryValues.elementAt(GameFlags.currentEntry - 1);
        textMeasure.drawChars(graphics, value, 0, value.length, super.getWidth() >> 1, y, 17);
        y += textMeasure.getHeight();
        if (super.captionText != null) {
            textMeasure.drawChars(graphics, super.captionText, 0, super.captionText.length, super.getWidth() >> 1, y, 17);
            y += textMeasure.getHeight();
        }
        // Each entry has two stats, and the first one picks the image. For example, entry 3 reads
        // index (3 - 1) << 1 = 4. Below 19, only the rank image is drawn.
        if (((Integer) GameFlags.entryStats.elementAt(GameFlags.currentEntry - 1 << 1)).intValue() < 19) {
            graphics.drawImage(super.rankImage, 120, y, 17);
            return;
        }
        // This always holds once the early return above is passed.
        if (((Integer) GameFlags.entryStats.elementAt(GameFlags.currentEntry - 1 << 1)).intValue() >= 19) {
            if (super.medalImage != null) {
                // With a ribbon present, the medal is anchored TOP | RIGHT (24) 5 pixels left of
                // centre, and the ribbon goes 5 pixels right of centre. Without a ribbon, the
                // medal is centred (17).
                graphics.drawImage(super.medalImage, 120 - ((super.ribbonImage != null) ? 5 : 0), y, (super.ribbonImage == null) ? 17 : 24);
            }
            if (super.ribbonImage != null) {
                if (super.medalImage == null) {
                    graphics.drawImage(super.ribbonImage, 120, y + 10, 17);
                }
                else {
                    // Anchor 6 is VCENTER | LEFT, which centres the ribbon on the medal's half
                    // height.
                    graphics.drawImage(super.ribbonImage, 125, y + (super.medalImage.getHeight() >> 1), 6);
                }
            }
        }
    }
  /**
  * Renders the rows layout: header text, hint text, the first scene
  * layer and the wrapped result text, followed by the scene renderers.
  *
  * @param graphics graphics target
  */
    public final void paintRows(final Graphics graphics)
    {
        int textId = 0;
        // This is the reserved band at the bottom: one body line plus 4 + 3 pixels.
        final int bottomMargin = ((GameEngine)this).getFont().getHeight() + 4 + 3;
        // The strings of table 1 are loaded on first use and kept in the Session field.
        if (((Session)this).strings == null) {
            ((Session)this).strings = ((ResourceLoader)this).loadStrings(1);
        }
        // A result type outside 0-2 leaves textId at 0.
        switch (((GameEngine)this).getResultType()) {
            case 0: {
                textId = 342;
                break;
            }
            case 1: {
                textId = 343;
                break;
            }
            case 2: {
                textId = 344;
                break;
            }
        }
        this.statusText = this.getEntry(textId, ((Session)this).strings, 1);
        this.hintText = this.getEntry(351, ((Session)this).strings, 1);
        this.footerText = this.getEntry(GameEngine.TEXT_RESULTS, ((Session)this).strings, 1);
        if (this.iconImage == null) {
            final byte[] data = ((GameEngine)this).loadResource(26);
            this.iconImage = Image.createImage(data, 0, data.length);
        }
        final TextMeasure titleFont = ((GameEngine)this).getSmallFont();
        final int headerHeight = ((GameEngine)this).getTopOffset(graphics);
        ((GameEngine)this).drawHeader(graphics);
        // Shift binds looser than addition here: (3 + headerHeight - titleHeight) >> 1.
        titleFont.drawChars(graphics, this.footerText, 0, this.footerText.length, 120, 3 + (headerHeight - titleFont.getHeight()) >> 1, 17);
        final int hintY = ((GameEngine)this).getIcon().getHeight() + 3 + 6;
        ((GameEngine)this).getFont().drawChars(graphics, this.hintText, 0, this.hintText.length, 120, hintY, 17);
        final SceneLayer layer = ((GameEngine)this).flags.layers[0];
        // The layer's 212-pixel-tall area ends right above the bottom band, at x 7.
        layer.render(graphics, 7, 320 - bottomMargin - 212, true);
        // For example, slideLimit 50 gives (233 + 50) >> 1 = 141.
        final int textX = 233 + layer.slideLimit >> 1;
        // Reserves two body lines above the bottom band, with the baseline of line one at this y.
        int textY = 320 - ((((GameEngine)this).getFont().getHeight() << 1) + bottomMargin);
        // The wrap width is (240 - textX) << 1, since subtraction binds tighter than shift. textX
        // 141 gives 198. The status text is passed as the argument for text 350.
        this.wrappedLines = TextResource.formatText(((GameEngine)this).getFont(), this.getEntry(350, ((Session)this).strings, 1), 240 - textX << 1, new char[][] { this.statusText });
        for (int i = 0; i < this.wrappedLines.length; ++i) {
            ((GameEngine)this).getFont().drawChars(graphics, this.wrappedLines[i], 0, this.wrappedLines[i].length, textX, textY, 33);
            textY += ((GameEngine)this).getFont().getHeight();
        }
        if (super.sceneRenderer != null) {
            // Renderers are drawn with y offset by the 320-pixel screen height.
            super.sceneRenderer.draw(graphics, 0, 320 + ((GameEngine)this).getFont().getHeight());
        }
        // Per-renderer positions are read from the currently active screen, not from this one.
        final SceneRenderer[] renderers = GameEngine.current.sceneRenderers;
        if (renderers != null) {
            for (int j = 0; j < renderers.length; ++j) {
                if (renderers[j] != null) {
                    renderers[j].draw(graphics, renderers[j].getX(), 320 + renderers[j].getY());
                }
            }
        }
    }
  /**
  * Renders the banner layout: a header text, the wrapped body text
  * (text 352) beside the first scene layer, and the scene renderer.
  *
  * @param graphics graphics target
  */
    public final void paintBanner(final Graphics graphics)
    {
        if (((Session)this).strings == null) {
            ((Session)this).strings = ((ResourceLoader)this).loadStrings(1);
        }
        final char[] title;
        if (GameFlags.useSessionTitle) {
            title = this.getEntry(GameEngine.TEXT_RESULTS, ((Session)this).strings, 1);
        }
        else {
            title = this.getEntry(4, super.getTable(), 0);
        }
        final char[] entry = this.getEntry(352, ((Session)this).strings, 1);
        final TextMeasure titleFont = ((GameEngine)this).getSmallFont();
        final int headerHeight = ((GameEngine)this).getTopOffset(graphics);
        ((GameEngine)this).drawHeader(graphics);
        // Unlike paintOverview, the shift here applies only to the height difference: 3 +
        // ((headerHeight - titleHeight) >> 1).
        titleFont.drawChars(graphics, title, 0, title.length, 120, 3 + (headerHeight - titleFont.getHeight() >> 1), 17);
        final SceneLayer layer = ((GameEngine)this).flags.layers[0];
        // This disables the layer before rendering it.
        layer.enabled = false;
        // The text starts 7 pixels past the layer's slide limit. Its width runs to x 234, so
        // slideLimit 50 gives x 57 and width 177.
        final int textX = 7 + layer.slideLimit;
        final int textWidth = 234 - textX;
        final char[][] wrapText = TextResource.formatText(((GameEngine)this).getFont(), entry, textWidth, null);
        MenuScreen.drawLines(graphics, ((GameEngine)this).getFont(), wrapText, textX, ((GameEngine)this).getIcon().getHeight() + ((GameEngine)this).getFont().getHeight(), textWidth, ((Session)this).highlight(), ((Session)this).visibleRows(), textX == 0);
        // The layer sits just above a band one body line plus 10 pixels tall, measured from the
        // real display height.
        final int layerY = this.getHeight() - (((GameEngine)this).getFont().getHeight() + 4 + 6) - 212;
        layer.render(graphics, 6 - layer.slideOffset, layerY, true);
        if (super.sceneRenderer != null) {
            super.sceneRenderer.draw(graphics, 0, this.getHeight());
        }
    }
}
