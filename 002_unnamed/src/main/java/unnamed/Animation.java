package unnamed;

/**
 * An animation package (.uspac) with its images. tables[2] holds its SpriteSlots. The package
 * format is not known, so an animation made by create has no frames.
 */
public final class Animation {
    public Object[] tables = new Object[3];

    public static Animation create(String pac, String images, Object unused) {
        return new Animation();
    }
}
