/*
 * Holds loaded game resources in one Hashtable keyed by integer id, where an id may map to an
 * Image, a byte array, an Animation or a SpriteSlot. The load methods read a resource through
 * JarResources or the SpriteSlot constructor and store it only when the read yields something. A
 * null read, or for SpriteSlot a thrown error, keeps whatever the id held before. The typed
 * getters cast whatever is stored under the id. createAnimation is a static factory from ids
 * 164–181 to Animation packages and never touches the cache, and clearTransient drops ids 133–163
 * while leaving all others.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/**
 * Each instance owns its own table, so resources loaded into one cache are not visible through
 * another.
 */
public final class AnimationCache
{
    /**
     * Keys are Integer wrappers of the ids, so a lookup must build an equal Integer. One id holds
     * one value of whatever type was stored last, because put replaces the earlier entry.
     */
    final Hashtable cache;

    public AnimationCache()
    {
        cache = new Hashtable();
    }
    
    // ............................................................................
    public final Image getImage(int id)
    {
        // Returns null when nothing is stored under the id; if the id holds a byte array,
        // Animation or SpriteSlot instead, the cast throws ClassCastException.
        return ((Image) cache.get(new Integer(id)));
    }
    
    // ............................................................................
    public final byte[] getBytes(int id)
    {
        // Same lookup as getImage, cast to a byte array; within this class only loadBytes stores
        // arrays.
        return ((byte[]) cache.get(new Integer(id)));
    }
    
    // ............................................................................
    public final Animation getAnimation(int id)
    {
		// Same lookup cast to Animation; nothing in this class puts an Animation, since
		// createAnimation returns its result without caching it.
		return ((Animation) cache.get(new Integer(id)));
    }
	
	// ------------------------------------------------------------------------
	public static Animation createAnimation(int animationId)
	{
		Animation v_current;

		v_current = null;
		// Each case passes Animation.create the .uspac package path, one comma-separated string of
		// image paths and null. The ids form the contiguous range 164 to 181, one package per id;
		// for example 176 yields /winGame00.uspac with five images listed.
		switch (animationId)
		{
			case 164:
				v_current = Animation.create("/strike00.uspac",
				                                     "/pin.png,/explosion02Small.png,/explosion02.png,/ball0001.png,/ball0003.png,/ball0005.png,/ball0007.png,/ball0009.png,/ball0011.png,/ball0013.png,/ball0016.png", 
				                                     null);
				break;
			case 165:
				v_current = Animation.create("/strike02.uspac",
				                                     "/turkey01.png,/explosion.png,/star02Small.png,/star02Medium.png,/star02Big.png,/star01Small.png,/star01Medium.png,/star01Big.png", 
				                                     null);
				break;
			case 166:
				v_current = Animation.create("/strike03.uspac",
				                                     "/turkey01.png,/pin.png,/pinHalf.png,/shockwaveSmall.png,/shockwaveMedium.png,/shockwaveLarge.png,/explosion.png,/explosion02Small.png", 
				                                     null);
				break;
			case 167:
				v_current = Animation.create("/miss00.uspac",
				                                     "/bowlingBall.png,/pin.png,/pinHalf.png,/pinQuarter.png,/explosion.png,/bowlingBallHoles.png", 
				                                     null);
				break;
			case 168:
				v_current = Animation.create("/miss02.uspac",
				                                     "/pin.png,/pinHalf.png,/pinQuarter.png,/pinLeanLeft.png,/ball0001.png,/ball0007.png,/ball0009.png,/ball0011.png,/ball0013.png,/gutter01.png,/explosion.png,/explosion02Blue.png,/explosion02BlueSmall.png,/gutter01Holes.png,/dustCloudSmall.png", 
				                                     null);
				break;
			case 169:
				v_current = Animation.create("/gutter00.uspac",
				                                     "/gutter01.png,/canCenter.png,/canTiltLeft.png,/lidCenter.png,/lidTiltRight.png,/explosion.png,/dustCloudSmall.png,/dustCloudBig.png,/canTiltRight.png,/gutter01Holes.png", 
				                                     null);
				break;
			case 170:
				v_current = Animation.create("/gutter02.uspac",
				                                     "/gutter02.png,/bowlingBall.png,/pin.png,/explosion.png,/explosion02.png,/explosion02Small.png,/bowlingBallHoles.png", 
				                                     null);
				break;
			case 171:
				v_current = Animation.create("/spare00.uspac",
				                                     "/spare01.png,/green.png,/grey.png,/red.png,/yellow.png,/explosion.png,/spare01_110.png,/spare01_120.png,/spare01_130.png,/spare01_140.png,/spare01_150.png,/star01Big.png,/star01Medium.png,/star01Small.png,/star02Big.png,/star02Medium.png,/star02Small.png",
				                                     null);
				break;
			case 172:
				v_current = Animation.create("/spare02.uspac",
				                                     "/ball0001.png,/ball0003.png,/ball0005.png,/ball0007.png,/ball0009.png,/ball0011.png,/ball0013.png,/ball0016.png,/pin.png,/pinHalf.png,/pinQuarter.png,/explosion.png,/explosion02.png,/explosion02Small.png", 
				                                     null);
				break;
			case 173:
				v_current = Animation.create("/spare03.uspac",
				                                     "/bowlingBall.png,/pin.png,/pinLeanLeft.png,/pinLeanRight.png,/shockwaveSmall.png,/shockwaveMedium.png,/shockwaveLarge.png,/explosion.png,/dustCloudSmall.png,/bigExplosion.png,/explosion02.png,/bowlingBallHoles.png", 
				                                     null);
				break;
			case 174:
				v_current = Animation.create("/loseGame00.uspac",
				                                     "/loseGame01.png,/raindropDark.png,/raindropLight.png,/lightning.png", 
				                                     null);
				break;
			case 175:
				v_current = Animation.create("/loseGame03.uspac",
				                                     "/yellowBall.png,/frown01.png,/frown02.png,/frown03.png,/pin.png,/explosion02Small.png,/yellowBallHoles.png,/yellowBallShading.png", 
				                                     null);
				break;
			case 176:
				v_current = Animation.create("/winGame00.uspac",
				                                     "/red_dot.png,/purple_dot.png,/orange_dot.png,/blue_dot.png,/rocketTrail.png",
				                                     null);
				break;
			case 177:
				// the package between winGame00 and winGame02; its image list is not known
				v_current = Animation.create("/winGame01.uspac", "", null);
				break;
			case 178:
				v_current = Animation.create("/winGame02.uspac",
				                                     "/bowlingBall.png,/pin.png,/smallStarBlue.png,/smallStarGreen.png,/smallStarOrange.png,/smallStarPink.png,/smallStarPurple.png,/smallStarTeal.png,/smallStarYellow.png,/bowlingBallHoles.png",
				                                     null);
				break;
			case 179:
				v_current = Animation.create("/win03.uspac",
				                                     "/arm.png,/smile01.png,/smile02.png,/smile03.png,/smile04.png,/yellowBall.png,/armTilted.png,/yellowBallShading.png,/yellowBallHoles.png",
				                                     null);
				break;
			case 180:
				v_current = Animation.create("/winTournament01.uspac",
				                                     "/winTournament01.png,/redStar80.png,/redStar60.png,/redStar40.png,/redStar20.png,/yellowStar100.png,/yellowStar80.png,/yellowStar60.png,/yellowStar40.png,/yellowStar20.png,/trophy.png",
				                                     null);
				break;
			case 181:
				v_current = Animation.create("/turkey00.uspac",
				                                     "/turkey01.png,/bar.png,/turkey.png,/explosion.png,/firework0002.png,/firework0003.png,/firework0004.png,/firework0005.png,/firework0006.png,/smilingTurkey.png,/turkeyEye.png,/turkeyWink.png", 
				                                     null);
				break;
			default:
				// An id outside 164–181 is not answered with null; it raises
				// IllegalArgumentException naming the id, so callers must stay in range.
				throw new IllegalArgumentException("Id " + animationId + " is not a valid animation");
		}
		return v_current;
	}
	
	// ------------------------------------------------------------------------
	protected final void clearTransient()
	{
		// Removes 31 fixed ids, 134 through 163 and then 133. Order does not matter because each
		// removal is independent, and removing an absent key just returns null. The
		// createAnimation range from 164 up survives, as does anything below 133.
		cache.remove(new Integer(134));
		cache.remove(new Integer(135));
		cache.remove(new Integer(136));
		cache.remove(new Integer(137));
		cache.remove(new Integer(138));
		cache.remove(new Integer(139));
		cache.remove(new Integer(140));
		cache.remove(new Integer(141));
		cache.remove(new Integer(142));
		cache.remove(new Integer(143));
		cache.remove(new Integer(144));
		cache.remove(new Integer(145));
        cache.remove(new Integer(146));
		cache.remove(new Integer(147));
        cache.remove(new Integer(148));
        cache.remove(new Integer(149));
        cache.remove(new Integer(150));
        cache.remove(new Integer(151));
        cache.remove(new Integer(152));
        cache.remove(new Integer(153));
        cache.remove(new Integer(154));
        cache.remove(new Integer(155));
        cache.remove(new Integer(156));
        cache.remove(new Integer(157));
        cache.remove(new Integer(158));
        cache.remove(new Integer(159));
        cache.remove(new Integer(160));
        cache.remove(new Integer(161));
        cache.remove(new Integer(162));
        cache.remove(new Integer(163));
        cache.remove(new Integer(133));
	}
    
    // ------------------------------------------------------------------------
    void loadImage(int id, String name)
    {
        new StringBuffer().append("..loading ").append(id).append(" : ").append(name).toString();
        // readImage's result goes through storeImage, which is where a null result is dropped.
        storeImage(id, JarResources.readImage(name));
    }
    
    // ------------------------------------------------------------------------
    void storeImage(int id, Image image)
    {
        new StringBuffer().append("..setting ").append(id).toString();
        // A null image is skipped because Hashtable rejects null values with NullPointerException;
        // the id keeps any earlier entry.
        if (image != null)
            cache.put(new Integer(id), image);
    }
    
    // ------------------------------------------------------------------------
    void loadBytes(int id, String name)
    {
        new StringBuffer().append("..loading ").append(name).toString();
        byte[] bytes;
        bytes = JarResources.readBytes(name);
        // Same rule as storeImage: Hashtable cannot hold null, so a failed read leaves the id
        // untouched.
        if (bytes != null)
            cache.put(new Integer(id), bytes);
    }
    
    // ------------------------------------------------------------------------
    void loadTransmutable(int id, String name)
    {
        SpriteSlot v_image;

        new StringBuffer().append("..loading transmutable image ").append(id).append(": ").append(name).toString();
        try
        {
            // The SpriteSlot constructor does the loading from the resource name. If it throws
            // anything, including an Error, the put never runs and the exception is swallowed, so
            // callers learn of the failure only by finding the id absent or unchanged.
            v_image = new SpriteSlot(name);
            cache.put(new Integer(id), v_image);
        }
        catch (Throwable e)
        {
            // a failed load leaves the slot empty
        }
    }
}
