package unnamed;

/** A place the opponent can aim at: positions[0] is its lateral position (fixed point). */
public final class Target {
    public int[] positions;
}
