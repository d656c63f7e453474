/*
 * Formats bytes as lowercase two-digit hex, each followed by one space, so bytes 0x0A and 0xFF
 * give "0a ff " with a trailing space.
 */
package unnamed;

public class HexUtils {
    public HexUtils() {
        throw new IllegalStateException();
    }

    public static String toHexString(byte[] src) {
        return toHexStringRange(src, 0, src.length);
    }

    /**
     * Reads indices from inclusive up to to exclusive; when from is not below to, the result is an
     * empty string.
     */
    public static String toHexStringRange(byte[] src, int from, int to) {
        StringBuilder stringBuilder = new StringBuilder();
        for (int idx = from; idx < to; idx++) {
            stringBuilder.append(String.format("%02x ", src[idx]));
        }

        return stringBuilder.toString();
    }
}
