/*
 * A fixed-size grid of bytes stored as rows, bytes[y][x], while every accessor takes x before y;
 * toString renders the grid as text, one line per row.
 */
package unnamed;

public final class ByteMatrix {

    public final byte[][] bytes;
    public final int width;
    public final int height;

    public ByteMatrix(int width, int height) {
        this.bytes = new byte[height][width];
        this.width = width;
        this.height = height;
    }

    public void clear(byte value) {
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                bytes[y][x] = value;
            }
        }
    }

    /**
     * No bounds check is done, so an x or y outside the grid throws
     * ArrayIndexOutOfBoundsException.
     */
    public byte get(int x, int y) {
        return bytes[y][x];
    }

    /**
     * Returns the live backing array, so writes through it change the matrix.
     */
    public byte[][] getBytes() {
        return bytes;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public void set(int x, int y, byte value) {
        bytes[y][x] = value;
    }

    /**
     * The cast keeps only the low 8 bits, so 300 is stored as 44.
     */
    public void setInt(int x, int y, int value) {
        bytes[y][x] = (byte) value;
    }

    public void setBoolean(int x, int y, boolean value) {
        bytes[y][x] = (byte) (value ? 1 : 0);
    }


    @Override
    public String toString() {
        StringBuilder result = new StringBuilder(2 * width * height + 2);
        for (int y = 0; y < height; ++y) {
            for (int x = 0; x < width; ++x) {
                // Cells holding 0 or 1 print as a space and the digit; any other value prints as
                // two spaces so the columns stay aligned.
                switch (bytes[y][x]) {
                    case 0:
                        result.append(" 0");
                        break;
                    case 1:
                        result.append(" 1");
                        break;
                    default:
                        result.append("  ");
                        break;
                }
            }
            result.append('\n');
        }
        return result.toString();
    }
}
