/*
 * Renders a signed value with 12 fraction bits (4096 is 1.0) as decimal text: the low bits times
 * 100000/4096 give five truncated digits, so 6144 yields 1.50000 and -1 yields -0.00024.
 */
package unnamed;

public final class FixedPointFormat extends FixedMath {
    public static String formatFixed(int value) {
        StringBuffer buffer = new StringBuffer();
        long magnitude;
        long fraction = ((magnitude = Math.abs(value)) & 4095L) * 100000L / 4096L;
        if (value < 0) {
            buffer.append('-');
        }

        buffer.append(Integer.toString(((int) magnitude) >> 12));
        buffer.append('.');
        String fractionText = Integer.toString((int) fraction);

        for (int pad = 5 - fractionText.length(); 0 < pad; --pad) {
            buffer.append('0');
        }

        buffer.append(fractionText);

        // Strips trailing zeros but keeps one digit after the point, so 1.50000 becomes 1.5 and
        // 1.00000 becomes 1.0.
        for (int k = buffer.length() - 1; k != 0; --k) {
            if (buffer.charAt(k) != '0' || buffer.charAt(k - 1) == '.') {
                break;
            }

            buffer.setLength(k);
        }

        return buffer.toString();
    }
}
