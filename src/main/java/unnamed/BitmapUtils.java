package unnamed;

import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Bitmap helpers of the image pipeline.
 */
public class BitmapUtils {

    /**
     * The bytes the bitmap's pixels take in memory, as memory caches count it.
     */
    public static int getBitmapByteSize(Bitmap bitmap) {
        if (bitmap.isRecycled()) {
            throw new IllegalStateException("Cannot obtain size for recycled Bitmap: " + bitmap);
        }
        return bitmap.getAllocationByteCount();
    }

    /**
     * A copy of the collection to walk while the original may change; nulls are left out.
     */
    public static <T> List<T> snapshot(Collection<T> other) {
        List<T> result = new ArrayList<>(other.size());
        for (T item : other) {
            if (item != null) {
                result.add(item);
            }
        }
        return result;
    }

    /**
     * Folds the object's hash into the accumulated hash (null counts as 0).
     */
    public static int hash(Object object, int accumulator) {
        return 31 * accumulator + (object == null ? 0 : object.hashCode());
    }

    /** Folds a value into the accumulated hash. */
    public static int combineHash(int value, int accumulator) {
        return accumulator * 31 + value;
    }

    /** A float's hash: its raw bits. */
    public static int hashFloat(float value) {
        return Float.floatToIntBits(value);
    }

    /** Folds a float's hash into the accumulated hash. */
    public static int combineFloatHash(float value, int accumulator) {
        return combineHash(hashFloat(value), accumulator);
    }
}
