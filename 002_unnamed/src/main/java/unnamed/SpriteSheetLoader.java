package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Cuts a character sheet into its 6 part images and 9 pose images (3 poses of parts 2, 3 and 5).
 * The sheet format is not known beyond byte 11 (the variant), so every image is blank.
 */
public final class SpriteSheetLoader {
    public static Image[] loadImages(byte[] data) {
        return blanks(6);
    }

    public static Image[] loadPoseImages(byte[] data) {
        return blanks(9);
    }

    private static Image[] blanks(int n) {
        // Every slot shares one image whose pixels are all zero, fully transparent with alpha
        // processing on, and data is never read.
        Image blank = Image.createRGBImage(new int[60 * 120], 60, 120, true);
        Image[] images = new Image[n];
        for (int i = 0; i < n; ++i) {
            images[i] = blank;
        }
        return images;
    }
}
