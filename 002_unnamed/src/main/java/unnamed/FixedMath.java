package unnamed;

/**
 * 20.12 fixed-point arithmetic: 4096 is 1.0. Angles are in radians, 25735 being one full turn.
 */
public class FixedMath
{
	// ------------------------------------------------------------------------
	public static int mul(int a, int b)
	{
		// The product is taken in long so that two 20.12 values cannot overflow before the shift:
		// mul(8192, 6144) = 12288, that is 2 * 1.5 = 3.
		return (int) (((long) a * b) >> 12);
	}

	// ------------------------------------------------------------------------
	public static int div(int a, int b)
	{
		// A b of 0 throws ArithmeticException.
		return (int) (((long) a << 12) / b);
	}

	// ------------------------------------------------------------------------
	public static int sin(int p_angle)
	{
		return (int) (Math.sin(p_angle / 4096.0) * 4096);
	}

	// ------------------------------------------------------------------------
	public static int cos(int p_angle)
	{
		return (int) (Math.cos(p_angle / 4096.0) * 4096);
	}

	// ------------------------------------------------------------------------
	public static int sqrt(int x)
	{
		// sqrt(x / 4096) * 4096 equals sqrt(x * 4096): sqrt(16384) = 8192, that is sqrt(4) = 2.
		return (int) Math.sqrt(x * 4096.0);
	}

	// ------------------------------------------------------------------------
	// base 2 logarithm of x > 0; its fraction is exactly zero for a power of two
	public static int log(int x)
	{
		int  bit;
		int  result;
		long y;

		// bit becomes the position of x's highest set bit, so log(8192) = 4096.
		for (bit = 0; (x >> bit) > 1; bit++)
			;
		// 12 is subtracted because 4096 is 1.0, so log(4096) = 0.
		result = (bit - 12) << 12;
		// the mantissa in 1.30, squared once for each bit of the fraction
		y = ((long) x << 30) >> bit;
		for (bit = 2048; bit > 0; bit >>= 1)
		{
			y = (y * y) >> 30;
			// A square of 2.0 or more gives the next bit of the fraction.
			if (y >= (1L << 31))
			{
				y >>= 1;
				result += bit;
			}
		}
		return result;
	}

	// ------------------------------------------------------------------------
	// natural logarithm: log2(x) * ln(2)
	public static int ln(int x)
	{
		// 2839 is ln 2 in 20.12 (0.6931 * 4096).
		return mul(log(x), 2839);
	}

	// ------------------------------------------------------------------------
	// reads "-1.92846" as written by FixedPointFormat.formatFixed
	public static int fromString(String p_text)
	{
		int    point;
		int    value;
		String digits;

		point = p_text.indexOf('.');
		// The fraction is padded or cut to five digits. A text without '.' makes substring throw.
		digits = (p_text.substring(point + 1) + "00000").substring(0, 5);
		// the smallest fraction that formats to these five digits
		value = (Math.abs(Integer.parseInt(p_text.substring(0, point))) << 12) +
		        (int) ((Integer.parseInt(digits) * 4096L + 99999) / 100000);
		// The sign is read from the text, because parseInt("-0") would lose it for values above
		// -1.
		if (p_text.charAt(0) == '-')
			return -value;
		return value;
	}
}
