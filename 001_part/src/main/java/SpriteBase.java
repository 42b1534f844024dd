import javax.microedition.lcdui.Graphics;

/**
 * Something that paints itself at a point with a transform (Sprite.TRANS_*); AnimatedSprite is
 * the one kind.
 */
public abstract class SpriteBase
{
    /**
     * GameDisplay passes transform 0 for text and a slot's transform for frames.
     */
    public abstract void paint(Graphics g, int x, int y, int transform);
}
