package com.alibaba.intl.android.scan;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.alibaba.intl.android.scan.executor.ScanExecutor;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * For the scan tests that hand the scan page a picture "picked from the album": the QR picture,
 * the wait for its decode, and the file provider's roots emptied around each test.
 */
public final class PickedPictures {

    private PickedPictures() {
    }

    public static Bitmap qrBitmap(String text) throws Exception {
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        Bitmap bitmap = Bitmap.createBitmap(matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
        for (int x = 0; x < matrix.getWidth(); x++) {
            for (int y = 0; y < matrix.getHeight(); y++) {
                bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
            }
        }
        return bitmap;
    }

    /**
     * The scan pool runs one task at a time in order: once a task queued now has run, the picked
     * picture's decode has ended and posted its outcome, which the main looper then delivers.
     */
    public static void awaitDecode() throws InterruptedException {
        CountDownLatch drained = new CountDownLatch(1);
        ScanExecutor.execute(drained::countDown);
        assertTrue("scan pool not open", drained.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * FileProvider keeps each authority's roots in a static map, resolved once from the data dir
     * of the first caller. Robolectric gives every test a new data dir, so a picture in a later
     * test's cache is "outside the roots" and the page drops it. On a device the dir never moves.
     */
    @SuppressWarnings("unchecked")
    public static void forgetFileProviderRoots() throws Exception {
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        Map<String, ?> roots = (Map<String, ?>) cache.get(null);
        synchronized (roots) {
            roots.clear();
        }
    }
}
