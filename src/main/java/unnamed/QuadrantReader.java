package unnamed;

import com.google.zxing.ChecksumException;
import com.google.zxing.DecodeHintType;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;
import com.google.zxing.Reader;

import java.util.Map;

/**
 * This class attempts to decode a barcode from an image, not by scanning the whole image,
 * but by scanning subsets of the image.
 *
 * Scanning tries the 4 quadrants, formed like below, and then a centered region
 * of the same size:
 *
 * <pre>
 * -------------------------
 * |           |           |
 * |     1     |     2     |
 * |           |           |
 * -------------------------
 * |           |           |
 * |     3     |     4     |
 * |           |           |
 * -------------------------
 * </pre>
 *
 * If a code is decoded in one, the others will not be looked into at all. If a code isn't found,
 * the next section will be tried.
 */
public final class QuadrantReader implements Reader {

    public final Reader delegate;

    public QuadrantReader(Reader delegate) {
        this.delegate = delegate;
    }

    @Override
    public q87 decode(ux0 image) throws NotFoundException, ChecksumException, FormatException {
        return decode(image, null);
    }

    @Override
    public q87 decode(ux0 image, Map<DecodeHintType, ?> hints)
            throws NotFoundException, ChecksumException, FormatException {

        int width = image.e();
        int height = image.d();
        // Halves round down, e.g. width 101 gives halfWidth 50, so the right-hand regions start at
        // x 50.
        int halfWidth = width / 2;
        int halfHeight = height / 2;

        try {
            return delegate.decode(
                    image.a(0, 0, halfWidth, halfHeight),
                    hints);
        } catch (NotFoundException re) {
            // continue
        }

        // Only NotFoundException moves on to the next region; a ChecksumException or
        // FormatException from any region ends the whole decode.
        try {
            q87 result = delegate.decode(
                    image.a(halfWidth, 0, halfWidth, halfHeight),
                    hints);
            // Adding the region's left and top maps its points onto full-image coordinates; the
            // top-left region starts at the origin and needs no shift.
            shiftResultPoints(result.f(), halfWidth, 0);
            return result;
        } catch (NotFoundException re) {
            // continue
        }

        try {
            q87 result = delegate.decode(
                    image.a(0, halfHeight, halfWidth, halfHeight),
                    hints);
            shiftResultPoints(result.f(), 0, halfHeight);
            return result;
        } catch (NotFoundException re) {
            // continue
        }

        try {
            q87 result = delegate.decode(
                    image.a(halfWidth, halfHeight, halfWidth, halfHeight),
                    hints);
            shiftResultPoints(result.f(), halfWidth, halfHeight);
            return result;
        } catch (NotFoundException re) {
            // continue
        }

        // The center region has the half size and is offset by a quarter, e.g. 400x300 gives
        // origin (100, 75) and size 200x150.
        int quarterWidth = halfWidth / 2;
        int quarterHeight = halfHeight / 2;
        ux0 center = image.a(quarterWidth, quarterHeight, halfWidth, halfHeight);
        // Not caught, so a NotFoundException from the center is the one the caller receives.
        q87 result = delegate.decode(center, hints);
        shiftResultPoints(result.f(), quarterWidth, quarterHeight);
        return result;
    }

    @Override
    public void reset() {
        delegate.reset();
    }

    /**
     * Replaces entries with new points instead of changing the old ones; a null array and null
     * entries are skipped.
     */
    public static void shiftResultPoints(s87[] points, int left, int top) {
        if (null != points) {
            for (int i = 0; i < points.length; i++) {
                s87 oldPoint = points[i];
                if (oldPoint != null) {
                    points[i] = new s87(oldPoint.c() + left, oldPoint.d() + top);
                }
            }
        }
    }
}
