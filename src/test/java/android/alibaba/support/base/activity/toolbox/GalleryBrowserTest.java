/*
 * Tests ActivityGalleryBrowserAli with two real png files written to the cache directory. The
 * gallery starts at page 1, and the test waits until that page's bitmap has loaded. It then saves
 * the image and checks the toast and the MediaStore insert. Last, it deletes the shown file and
 * checks that leaving with back returns RESULT_OK listing only the path that is left. In PAUSED
 * mode the loading only moves forward while waitFor idles the main looper.
 */
package android.alibaba.support.base.activity.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.image.sdk.pojo.CacheFile;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.galnetra.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** J088: the gallery opens local images at the given page, saves the shown one to Pictures, and deletes one. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GalleryBrowserTest {

    /**
     * Writes a 60x40 bitmap filled with one colour as a png at quality 100, so each page decodes
     * to a real image; the path serves as both the local path and the uri.
     */
    private static CacheFile localImage(String name, int color) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        CacheFile cacheFile = new CacheFile();
        cacheFile.setLocalPath(file.getPath());
        cacheFile.setUri(file.getPath());
        return cacheFile;
    }

    /**
     * Idles the looper and sleeps 20 ms until the condition holds or 10 s pass. A timeout is not
     * reported here; the next assertions fail instead.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void savesTheShownImageAndDeletesIt() throws Exception {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        // External storage is reported as mounted before saving to Pictures.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ArrayList<CacheFile> files = new ArrayList<>();
        files.add(localImage("red.png", Color.RED));
        files.add(localImage("blue.png", Color.BLUE));

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // The start index 1 opens the gallery on blue.png, the second file.
        ActivityGalleryBrowserAli.start(from, 7, files, 1, true);
        Intent started = shadowOf(from).getNextStartedActivity();
        ActivityGalleryBrowserAli gallery =
                Robolectric.buildActivity(ActivityGalleryBrowserAli.class, started).setup().get();
        ViewPager pager = gallery.findViewById(R.id.pager);
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(1, pager.getCurrentItem());

        waitFor(() -> {
            // Pages are looked up by their index as a view tag, so tag 1 is the page that is
            // shown.
            ImageView page = pager.findViewWithTag(1);
            // the loaded image, not the placeholder shown while it loads
            return page != null && page.getDrawable() instanceof BitmapDrawable
                    && ((BitmapDrawable) page.getDrawable()).getBitmap() != null;
        });
        // Index 1 is the page shown, whose bitmap the wait above has confirmed.
        gallery.saveImage(1);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // Only the start of the toast is checked, against the success string.
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith(gallery.getString(R.string.common_success)));
        List<ShadowContentResolver.InsertStatement> inserts =
                shadowOf(gallery.getContentResolver()).getInsertStatements();
        // The shadow content resolver records inserts; the first must target external images with
        // the png mime type.
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, inserts.get(0).getUri());
        assertEquals("image/png", inserts.get(0).getContentValues().getAsString(MediaStore.MediaColumns.MIME_TYPE));

        // A return of 1 means one file was removed: blue.png, the current page.
        assertEquals(1, gallery.deleteCurrentCacheFile());
        // Leaving with back sets the result. Its "_name_image_picked" list must then hold one
        // path, the one ending in red.png.
        gallery.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(Activity.RESULT_OK, shadowOf(gallery).getResultCode());
        ArrayList<String> left = shadowOf(gallery).getResultIntent().getStringArrayListExtra("_name_image_picked");
        assertNotNull(left);
        assertEquals(1, left.size());
        assertTrue(left.get(0).endsWith("red.png"));
    }
}
