package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** FixedMath.fromString reads back what FixedPointFormat.formatFixed writes. */
public class FixedPointFormatTest
{
	@Test
	public void formatAndFromStringRoundTrip()
	{
		// 6144 is 1.5 × 4096, which shows twelve fraction bits.
		assertEquals("1.5", FixedPointFormat.formatFixed(6144));
		assertEquals("-1.92846", FixedPointFormat.formatFixed(FixedMath.fromString("-1.92846")));
		// Every value from -3.0 to 3.0, at each 1/4096 step, must survive the round trip.
		for (int v = -3 * 4096; v <= 3 * 4096; v++)
			assertEquals(v, FixedMath.fromString(FixedPointFormat.formatFixed(v)));
		assertEquals(384526, FixedMath.fromString(FixedPointFormat.formatFixed(384526)));
		// 0.3 × 4096 is 1228.8, so fromString rounds to the nearest step rather than truncating.
		assertEquals(1229, FixedMath.fromString("0.3"));
	}
}
