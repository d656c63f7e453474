/*
 * Bundles a byte payload with its label, chunk list, encoding name, optional width and height, and
 * a mode number. The shorter constructors all delegate to the seven-argument one, which stores -1
 * for absent dimensions and 0 for an absent mode. The start index, end index and tag stay null
 * until set, and the derived bit length can be overwritten later.
 */
package unnamed;

import java.util.List;

public final class EncodedPayload {

    public final byte[] data;
    public int bitLength;

    public Integer startIndex;
    public Integer endIndex;

    public final String label;
    public final List<byte[]> chunks;
    public final String encoding;

    public final int width;
    public final int height;
    public final int mode;

    public Object tag;

    public EncodedPayload(byte[] data, String label, List<byte[]> chunks, String encoding) {
        this(data, label, chunks, encoding, -1, -1, 0);
    }

    public EncodedPayload(byte[] data, String label, List<byte[]> chunks, String encoding, int mode) {
        this(data, label, chunks, encoding, -1, -1, mode);
    }

    public EncodedPayload(byte[] data, String label, List<byte[]> chunks, String encoding, int width, int height) {
        this(data, label, chunks, encoding, width, height, 0);
    }

    public EncodedPayload(byte[] data, String label, List<byte[]> chunks, String encoding, int width, int height, int mode) {
        this.data = data;
        // Bit length starts at eight per byte, so a 5-byte array gives 40; a null array gives 0
        // instead of failing.
        this.bitLength = (data == null) ? 0 : data.length * 8;
        this.label = label;
        this.chunks = chunks;
        this.encoding = encoding;
        this.width = width;
        this.height = height;
        this.mode = mode;
    }

    public List<byte[]> getChunks() {
        return chunks;
    }

    public String getEncoding() {
        return encoding;
    }

    public Integer getEndIndex() {
        return endIndex;
    }

    public void setEndIndex(Integer endIndex) {
        this.endIndex = endIndex;
    }

    public Integer getStartIndex() {
        return startIndex;
    }

    public void setStartIndex(Integer startIndex) {
        this.startIndex = startIndex;
    }

    public int getBitLength() {
        return bitLength;
    }

    public void setBitLength(int bitLength) {
        this.bitLength = bitLength;
    }

    public Object getTag() {
        return tag;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public byte[] getData() {
        return data;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public int getMode() {
        return mode;
    }

    public String getLabel() {
        return label;
    }

    /**
     * True only when both dimensions are non-negative. Payloads built without width and height
     * store -1 and report false, while a width of 0 still counts.
     */
    public boolean hasDimensions() {
        return width >= 0 && height >= 0;
    }
}
