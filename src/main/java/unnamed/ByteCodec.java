/*
 * Reads and writes fixed-width unsigned and signed integers and IEEE floats in little-endian byte
 * order at a given offset of a byte array. Floats and doubles travel through their raw bit
 * patterns and reuse the 32- and 64-bit integer routines, so a value written by writeDoubleLE
 * reads back bit for bit through readDoubleLE.
 */
package unnamed;

public class ByteCodec {
    public static int readUint8(byte[] data, int offset) {
        // Masking with 255 stops sign extension, so the byte -1 reads as 255 and not -1.
        return data[offset] & 255;
    }

    public static int readUint16LE(byte[] array, int offset) {
        // The lower byte comes first: bytes {0x34, 0x12} give 0x1234, which is 4660.
        return (array[offset] & 255) | ((array[offset + 1] & 255) << 8);
    }

    public static int readUint24LE(byte[] array, int offset) {
        // The terms are combined in a different order from readInt32LE, but the result is the
        // same: byte offset+2 supplies bits 16 to 23.
        return ((array[offset + 2] & 255) << 16) | (array[offset] & 255) | ((array[offset + 1] & 255) << 8);
    }

    public static float readFloatLE(byte[] array, int offset) {
        return Float.intBitsToFloat(readInt32LE(array, offset));
    }

    public static int readInt32LE(byte[] source, int offset) {
        return (source[offset] & 255)
            | ((source[offset + 1] & 255) << 8)
            | ((source[offset + 2] & 255) << 16)
            | ((source[offset + 3] & 255) << 24);
    }

    public static double readDoubleLE(byte[] source, int offset) {
        return Double.longBitsToDouble(readInt64LE(source, offset));
    }

    public static long readInt64LE(byte[] source, int offset) {
        // Each byte after the first is widened to long before shifting, because an int shift by 32
        // or more only uses the low five bits of the count and would wrap the byte back into the
        // low bits.
        return (source[offset] & 255)
            | ((long) (source[offset + 1] & 255) << 8)
            | ((long) (source[offset + 2] & 255) << 16)
            | ((long) (source[offset + 3] & 255) << 24)
            | ((long) (source[offset + 4] & 255) << 32)
            | ((long) (source[offset + 5] & 255) << 40)
            | ((long) (source[offset + 6] & 255) << 48)
            | ((long) (source[offset + 7] & 255) << 56);
    }

    public static void writeDoubleLE(byte[] buffer, int offset, double value) {
        writeInt64LE(buffer, offset, Double.doubleToLongBits(value));
    }

    public static void writeFloatLE(byte[] buffer, int offset, float value) {
        writeInt32LE(buffer, offset, Float.floatToIntBits(value));
    }

    public static void writeUint8(byte[] buffer, int offset, int value) {
        // Values above 255 throw IllegalArgumentException before the buffer is touched.
        if (value > 255) {
            throw new IllegalArgumentException("itob1 to large:" + value);
        }
        buffer[offset] = (byte) value;
    }

    public static void writeUint16LE(byte[] buffer, int offset, int value) {
        if (value > 65535) {
            throw new IllegalArgumentException("itob2 to large:" + value);
        }
        buffer[offset] = (byte) (value & 255);
        buffer[offset+1] = (byte) ((value >> 8) & 255);
    }

    public static void writeUint24LE(byte[] buffer, int offset, int value) {
        if (value > 16777215) {
            throw new IllegalArgumentException("itob3 to large:" + value);
        }
        buffer[offset] = (byte) (value & 255);
        buffer[offset+1] = (byte) ((value >> 8) & 255);
        buffer[offset+2] = (byte) ((value >> 16) & 255);
    }

    /**
     * There is no range check because every int fits in four bytes; a negative value is stored as
     * its two's-complement bytes.
     */
    public static void writeInt32LE(byte[] dest, int offset, int value) {
        dest[offset] = (byte) (value & 255);
        dest[offset+1] = (byte) (255 & (value >> 8));
        dest[offset+2] = (byte) (255 & (value >> 16));
        dest[offset+3] = (byte) (255 & (value >> 24));
    }

    /**
     * Each shift takes the next eight bits of the long, from least to most significant, so a value
     * written here reads back unchanged through readInt64LE.
     */
    public static void writeInt64LE(byte[] dest, int offset, long value) {
        dest[offset] = (byte) (value & 255);
        dest[offset+1] = (byte) (255 & (value >> 8));
        dest[offset+2] = (byte) (255 & (value >> 16));
        dest[offset+3] = (byte) (255 & (value >> 24));
        dest[offset+4] = (byte) (255 & (value >> 32));
        dest[offset+5] = (byte) (255 & (value >> 40));
        dest[offset+6] = (byte) (255 & (value >> 48));
        dest[offset+7] = (byte) (255 & (value >> 56));
    }
}
