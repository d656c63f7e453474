package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.InputStream;

/**
 * Picture helpers of the camera bridge: the rotation a photo was taken with (EXIF, degrees) and the
 * photo read at no more than the given size a side.
 */
public class ImageTool_ICBU {

    public static int readOrientation(Context context, Uri uri) {
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            return in == null ? 0 : degrees(new ExifInterface(in));
        } catch (Exception e) {
            return 0;
        }
    }

    public static int readOrientationFromPath(String path) {
        try {
            return degrees(new ExifInterface(path));
        } catch (Exception e) {
            return 0;
        }
    }

    public static Bitmap decodeZoomedBitmap(Context context, Uri uri, int maxLength) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, bounds);
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = sample(bounds, maxLength);
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, options);
            }
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap decodeZoomedBitmapFromPath(String path, int maxLength) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample(bounds, maxLength);
        return BitmapFactory.decodeFile(path, options);
    }

    private static int sample(BitmapFactory.Options bounds, int maxLength) {
        int sample = 1;
        while (maxLength > 0 && Math.max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= maxLength) {
            sample *= 2;
        }
        return sample;
    }

    private static int degrees(ExifInterface exif) {
        switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270;
            default:
                return 0;
        }
    }
}
