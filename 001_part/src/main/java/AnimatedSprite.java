import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class AnimatedSprite extends SpriteBase{

   public Image image;

   public short offsetX;
   public short offsetY;
   public short regionX;
   public short regionY;
   public short regionWidth;
   public short regionHeight;
   public short attrG;
   public short attrH;
   public short attrI;
   public short attrJ;

   public AnimatedSprite()
   {
   }

   /**
    * Expects at least ten values in the fixed order offset, region, then the four extra
    * attributes.
    */
   public void setParams(short[] params)
   {
      offsetX = params[0];
      offsetY = params[1];
      regionX = params[2];
      regionY = params[3];
      regionWidth = params[4];
      regionHeight = params[5];
      attrG = params[6];
      attrH = params[7];
      attrI = params[8];
      attrJ = params[9];
   }

   public void paint(Graphics g, int tx, int ty, int dir)
   {
      // Mirroring flips the draw offset about the anchor; for example offsetX -5 and width 20
      // mirrored gives tx - 15.
      int x2 = tx + ((dir & Sprite.TRANS_MIRROR) == 0 ? offsetX : (-(offsetX + regionWidth)));
      int y2 = ty + ((dir & Sprite.TRANS_MIRROR_ROT180) == 0 ? offsetY : (-(offsetY + regionHeight)));
      short w = regionWidth;
      short h = regionHeight;
      short x = regionX;
      short y = regionY;
      // Empty regions are skipped, since drawRegion rejects a zero or negative width or height.
      if(w <= 0 || h <= 0) {
         return;
      }
      g.drawRegion(image, x, y, w, h, dir, x2, y2,
      Graphics.LEFT | Graphics.TOP);
   }
}
