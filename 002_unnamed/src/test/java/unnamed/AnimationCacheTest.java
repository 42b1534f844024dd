package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** The animations of the game's events and the transient entries of the cache. */
public class AnimationCacheTest
{
	@Test
	public void everyAnimationOfAnEventCanBeMade()
	{
		// Every id from 164 to 181 must give an animation.
		for (int id = 164; id <= 181; id++)
			assertNotNull("animation " + id, AnimationCache.createAnimation(id));
	}

	@Test
	public void clearTransientRemovesEveryEntryFrom133To163()
	{
		AnimationCache cache = new AnimationCache();
		// Keys on both sides of 133 and 163 show the removed range is inclusive and nothing
		// outside it goes.
		for (int id = 130; id <= 165; id++)
			cache.cache.put(new Integer(id), "entry");
		cache.clearTransient();
		// TreeSet sorts the keys, so the string is compared in order.
		assertEquals("[130, 131, 132, 164, 165]", new java.util.TreeSet(cache.cache.keySet()).toString());
	}
}
