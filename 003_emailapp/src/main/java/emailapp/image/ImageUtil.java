package emailapp.image;

import javax.microedition.lcdui.Image;

public final class ImageUtil {

  static {
    int[] sizes = {34, 34, 34, 34, 42};
    int[] flags = {1, 1, 1, 1, 1};
    int[] delays = {500, 500, 500, 500, 500};
  }

  // Copies a w x h region starting at (xcenter, 0) into a new image with alpha.
  public static final Image cropImage(Image img, int xcenter, int ycenter, int w, int h) {
    // Buffer holds exactly w*h ARGB ints, row-major with scanlength w; for example, 10x4 gives 40
    // entries.
    int[] pixels = new int[w * h];
    // Throws IllegalArgumentException if the region falls outside the source image.
    img.getRGB(pixels, 0, w, xcenter, 0, w, h);
    return Image.createRGBImage(pixels, w, h, true);
  }
}
