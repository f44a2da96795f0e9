package trace;

/**
 * Lower-case base16 of longs, most significant digit first.
 */
final class HexEncoding {
    private static final char[] DIGITS = "0123456789abcdef".toCharArray();

    private HexEncoding() {
    }

    /** Writes the 16 digits of value into dest from destOffset on. */
    static void encodeLong(long value, char[] dest, int destOffset) {
        for (int i = 15; i >= 0; i--) {
            dest[destOffset + i] = DIGITS[(int) (value & 0xf)];
            value >>>= 4;
        }
    }
}
