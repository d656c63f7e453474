// Stand-in for WindVane's image helpers. c, j, d and h are the names the project's code calls:
// c(path, max) reads a picture no larger than max pixels a side, j(bitmap, max) scales it down to
// max, d(bitmap, degrees) turns it, h(context, url, callback) saves a picture from a URL: a data: URL,
// a local file, or an http(s) address, fetched off the main thread (the answer then comes on the main
// thread; runs reach only loopback hosts).
package android.taobao.windvane.util;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ImageTool {

    public interface ImageSaveCallback {
        void error(String message);

        void success();
    }

    public static Bitmap c(String path, int maxLength) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        int sample = 1;
        while (maxLength > 0 && Math.max(bounds.outWidth, bounds.outHeight) / sample > maxLength) {
            sample *= 2;
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inSampleSize = sample;
        return j(BitmapFactory.decodeFile(path, options), maxLength);
    }

    public static Bitmap j(Bitmap bitmap, int maxLength) {
        if (bitmap == null || maxLength <= 0) {
            return bitmap;
        }
        int longest = Math.max(bitmap.getWidth(), bitmap.getHeight());
        if (longest <= maxLength) {
            return bitmap;
        }
        float scale = maxLength / (float) longest;
        return Bitmap.createScaledBitmap(bitmap, Math.max(1, Math.round(bitmap.getWidth() * scale)),
                Math.max(1, Math.round(bitmap.getHeight() * scale)), true);
    }

    public static Bitmap d(Bitmap bitmap, int degrees) {
        if (bitmap == null || degrees % 360 == 0) {
            return bitmap;
        }
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    public static void h(Context context, String url, ImageSaveCallback callback) {
        if (url.startsWith("http://") || url.startsWith("https://")) {
            Handler main = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                Bitmap fetched = null;
                String failure = null;
                try (InputStream in = new URL(url).openStream()) {
                    fetched = BitmapFactory.decodeStream(in);
                } catch (Exception e) {
                    failure = "cannot fetch image: " + e.getMessage();
                }
                Bitmap bitmap = fetched;
                String error = failure;
                main.post(() -> {
                    if (error != null) {
                        callback.error(error);
                    } else {
                        save(context, url, bitmap, callback);
                    }
                });
            }, "image-save").start();
            return;
        }
        Bitmap bitmap = null;
        try {
            if (url.startsWith("data:")) {
                byte[] bytes = Base64.decode(url.substring(url.indexOf(',') + 1), Base64.DEFAULT);
                bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            } else if (url.startsWith("file://") || url.startsWith("/")) {
                bitmap = BitmapFactory.decodeFile(Uri.parse(url).getPath());
            }
        } catch (Exception e) {
            callback.error(String.valueOf(e.getMessage()));
            return;
        }
        save(context, url, bitmap, callback);
    }

    private static void save(Context context, String url, Bitmap bitmap, ImageSaveCallback callback) {
        try {
            if (bitmap == null) {
                callback.error("cannot read image: " + url);
                return;
            }
            ContentValues values = new ContentValues();
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            Uri target = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (target == null) {
                callback.error("cannot save image");
                return;
            }
            try (OutputStream out = context.getContentResolver().openOutputStream(target)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            callback.success();
        } catch (Exception e) {
            callback.error(String.valueOf(e.getMessage()));
        }
    }
}
