package unnamed;

/** The information panel of a character's layer. */
public final class HudPanel {
    public HudPanel(GameEngine engine, int variant) {
    }
}
