/*
 * Tests ActivityGalleryBrowserExt with one action provider that accepts only png files. PAUSED
 * looper mode means main-thread work runs only when the test idles the looper. The test starts the
 * gallery from a plain activity, then builds the real gallery from the recorded intent. It opens
 * the more menu first on the jpg page and then on the png page. The provider's item must appear
 * only for the png, and choosing it records the file's path in the shared handled list.
 */
package android.alibaba.support.base.activity.toolbox;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.image.sdk.pojo.CacheFile;
import android.alibaba.image.sdk.pojo.GalleryBrowserParam;
import android.alibaba.image.sdk.pojo.ImageActionProvider;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import androidx.viewpager.widget.ViewPager;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.galnetra.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import unnamed.ContextMenuDialog;

/** J088 (gallery with actions): the menu lists only the providers that support the shown image and runs the chosen one. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class GalleryBrowserExtTest {

    /**
     * The provider writes each handled path here so the test can see which file the chosen action
     * ran on.
     */
    static final List<String> handled = new ArrayList<>();

    /** Offers "Share" for png images only. */
    static class SharePngProvider implements ImageActionProvider {
        @Override
        public String getActionName(Context context) {
            return "Share";
        }

        @Override
        public void handleImageAction(Context context, CacheFile item) {
            handled.add(item.getLocalPath());
        }

        @Override
        public boolean isActionSupported(CacheFile item) {
            // A null path gives false, so only paths ending ".png" qualify: "/sdcard/a.png" does
            // and "/sdcard/b.jpg" does not.
            return item.getLocalPath() != null && item.getLocalPath().endsWith(".png");
        }
    }

    /**
     * The same path serves as both the local path and the uri.
     */
    private static CacheFile file(String path) {
        CacheFile cacheFile = new CacheFile();
        cacheFile.setLocalPath(path);
        cacheFile.setUri(path);
        return cacheFile;
    }

    @Test
    public void menuOffersOnlySupportingProvidersAndRunsTheChosenOne() {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        ArrayList<CacheFile> files = new ArrayList<>();
        files.add(file("/sdcard/a.png"));
        files.add(file("/sdcard/b.jpg"));
        ArrayList<SharePngProvider> providers = new ArrayList<>();
        providers.add(new SharePngProvider());

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // position(1) opens the gallery on the second file, b.jpg.
        ActivityGalleryBrowserExt.start(from, files, providers,
                new GalleryBrowserParam.Builder().position(1).showIndicator(true).showEdit(false).build());
        Intent started = shadowOf(from).getNextStartedActivity();
        ActivityGalleryBrowserExt gallery =
                Robolectric.buildActivity(ActivityGalleryBrowserExt.class, started).setup().get();
        ViewPager pager = gallery.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(View.VISIBLE, gallery.findViewById(R.id.indicator).getVisibility());

        // On the jpg page the provider declines, so the menu holds only the built-in save item.
        gallery.findViewById(R.id.image_more).performClick();
        ContextMenuDialog dialog = (ContextMenuDialog) ShadowDialog.getLatestDialog();
        assertEquals(gallery.getString(R.string.common_save), dialog.getItem(0));
        assertEquals(1, menuList(dialog).getCount());
        dialog.dismiss();

        // Moving back to a.png and idling lets the page change settle before the menu is opened
        // again.
        pager.setCurrentItem(0);
        shadowOf(Looper.getMainLooper()).idle();
        gallery.findViewById(R.id.image_more).performClick();
        dialog = (ContextMenuDialog) ShadowDialog.getLatestDialog();
        ListView menu = menuList(dialog);
        // With the png shown, the provider's "Share" comes first and the count grows to 2.
        assertEquals(2, menu.getCount());
        assertEquals("Share", dialog.getItem(0));
        // Clicking position 0 runs handleImageAction for the shown file, so handled gets exactly
        // "/sdcard/a.png".
        menu.performItemClick(menu, 0, 0);
        assertEquals(1, handled.size());
        assertEquals("/sdcard/a.png", handled.get(0));
    }

    /**
     * The menu's ListView is the first child of the dialog's content view.
     */
    private static ListView menuList(ContextMenuDialog dialog) {
        return (ListView) ((android.view.ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
    }
}
