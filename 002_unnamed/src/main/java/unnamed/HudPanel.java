package unnamed;

/** The information panel of a character's layer. */
public final class HudPanel {
    private final GameEngine engine;
    private final int variant;

    public HudPanel(GameEngine engine, int variant) {
        this.engine = engine;
        this.variant = variant;
    }
}
