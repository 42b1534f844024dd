package unnamed;

import java.io.IOException;

import javax.microedition.lcdui.Image;

/** An image slot of an animation, which a character panel may fill with its own image. */
public final class SpriteSlot {
    public Image image;

    public SpriteSlot(String name) throws IOException {
        // If the image cannot be read, the IOException reaches the caller.
        image = Image.createImage(name);
    }
}
