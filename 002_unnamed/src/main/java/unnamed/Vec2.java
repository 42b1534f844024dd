package unnamed;

/**
 * Operations on two-element fixed-point vectors; the output may be one of the inputs.
 */
public final class Vec2
{
	/** Scratch vectors, taken from and given back at pool[poolTop]. */
	public static int[][] pool = new int[4][2];
	/**
	 * poolTop starts at the last of the four scratch vectors.
	 */
	public static int     poolTop = 3;

	// ------------------------------------------------------------------------
	public static void add(int[] a, int[] b, int[] out)
	{
		// Each output component reads only its own inputs, so out may be a or b.
		out[0] = a[0] + b[0];
		out[1] = a[1] + b[1];
	}

	// ------------------------------------------------------------------------
	public static void subtract(int[] a, int[] b, int[] out)
	{
		out[0] = a[0] - b[0];
		out[1] = a[1] - b[1];
	}

	// ------------------------------------------------------------------------
	public static void scale(int[] v, int s, int[] out)
	{
		out[0] = FixedMath.mul(v[0], s);
		out[1] = FixedMath.mul(v[1], s);
	}

	// ------------------------------------------------------------------------
	public static void negate(int[] v, int[] out)
	{
		out[0] = -v[0];
		out[1] = -v[1];
	}

	// ------------------------------------------------------------------------
	public static void rotate(int[] v, int p_cos, int p_sin, int[] out)
	{
		int x;

		// x is held in a local because out may be v, and writing out[0] first would change v[0]
		// before out[1] reads it.
		x = FixedMath.mul(v[0], p_cos) - FixedMath.mul(v[1], p_sin);
		out[1] = FixedMath.mul(v[0], p_sin) + FixedMath.mul(v[1], p_cos);
		out[0] = x;
	}

	// ------------------------------------------------------------------------
	public static int dot(int[] a, int[] b)
	{
		return FixedMath.mul(a[0], b[0]) + FixedMath.mul(a[1], b[1]);
	}

	// ------------------------------------------------------------------------
	public static int lengthSq(int[] v)
	{
		return dot(v, v);
	}
}
