/*
 * Builds binary report bodies: ints become four big-endian bytes, and concat joins byte arrays, in
 * order, into one new array sized to their total length.
 */
package unnamed;

/**
 * Building blocks of binary report bodies: big-endian ints and joined arrays.
 */
public final class ByteArrayUtils {

    private ByteArrayUtils() {
    }

    public static byte[] intBytes(int value) {
        // Unsigned shifts put the highest byte first, and each cast keeps the low eight bits, so
        // 258 (0x102) gives 0, 0, 1, 2.
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    public static byte[] concat(byte[]... parts) {
        int length = 0;
        for (byte[] part : parts) {
            length += part.length;
        }
        byte[] result = new byte[length];
        int pos = 0;
        for (byte[] part : parts) {
            System.arraycopy(part, 0, result, pos, part.length);
            pos += part.length;
        }
        return result;
    }
}
