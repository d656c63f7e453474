/*
 * Holds one decoded barcode: its text, raw bytes, bit count, format, corner points and capture
 * time. Points and metadata stay mutable so later stages can append to them. The constructors
 * chain downward, filling in a default timestamp and a derived bit count.
 */
package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.ResultMetadataType;

import java.util.EnumMap;
import java.util.Map;

public final class BarcodeResult {

    public final String text;
    public final byte[] rawBytes;
    public final int numBits;
    public Point2F[] resultPoints;
    public final BarcodeFormat barcodeFormat;

    public final long timestamp;

    public BarcodeResult(String text,
                         byte[] rawBytes,
                         Point2F[] resultPoints,
                         BarcodeFormat barcodeFormat) {
        // The timestamp defaults to the current wall-clock time in milliseconds.
        this(text, rawBytes, resultPoints, barcodeFormat, System.currentTimeMillis());
    }

    public BarcodeResult(String text,
                         byte[] rawBytes,
                         Point2F[] resultPoints,
                         BarcodeFormat barcodeFormat,
                         long timestamp) {
        // The bit count is derived at 8 per byte, so 12 raw bytes give 96, and null bytes give 0.
        this(text, rawBytes, rawBytes == null ? 0 : 8 * rawBytes.length, resultPoints, barcodeFormat, timestamp);
    }

    public BarcodeResult(String text,
                         byte[] rawBytes,
                         int numBits,
                         Point2F[] resultPoints,
                         BarcodeFormat barcodeFormat,
                         long timestamp) {
        this.text = text;
        this.rawBytes = rawBytes;
        this.numBits = numBits;
        this.resultPoints = resultPoints;
        this.barcodeFormat = barcodeFormat;
        // Metadata starts null and is created lazily by putResultMetadata or adopted by
        // addResultMetadata.
        this.resultMetadata = null;
        this.timestamp = timestamp;
    }

    public BarcodeFormat getBarcodeFormat() {
        return barcodeFormat;
    }

    public int getNumBits() {
        return numBits;
    }

    public byte[] getRawBytes() {
        return rawBytes;
    }

    public Map<ResultMetadataType, Object> getResultMetadata() {
        // May return null until some metadata has been added.
        return resultMetadata;
    }

    public Point2F[] getResultPoints() {
        return resultPoints;
    }

    public String getText() {
        return text;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void addResultMetadata(Map<ResultMetadataType, Object> metadata) {
        if (metadata != null) {
            if (resultMetadata == null) {
                // The first map passed in is stored by reference, so later puts also modify the
                // caller's map.
                resultMetadata = metadata;
            } else {
                resultMetadata.putAll(metadata);
            }
        }
    }

    public void addResultPoints(Point2F[] newPoints) {
        if (resultPoints == null) {
            // With no points yet, the new array is adopted as is, even when it is null or empty.
            resultPoints = newPoints;
        } else if (newPoints != null && newPoints.length > 0) {
            // Old points come first: 3 existing plus 2 new give a 5-element array with the new
            // ones at indexes 3 and 4.
            Point2F[] allPoints = new Point2F[resultPoints.length + newPoints.length];
            System.arraycopy(resultPoints, 0, allPoints, 0, resultPoints.length);
            System.arraycopy(newPoints, 0, allPoints, resultPoints.length, newPoints.length);
            resultPoints = allPoints;
        }
    }

    public Map<ResultMetadataType, Object> resultMetadata;

    public void putResultMetadata(ResultMetadataType type, Object value) {
        if (resultMetadata == null) {
            // The EnumMap is created on the first put, keyed by the metadata enum.
            resultMetadata = new EnumMap<>(ResultMetadataType.class);
        }
        resultMetadata.put(type, value);
    }

    @Override
    public String toString() {
        // Returns only the decoded text, which may be null.
        return text;
    }
}
