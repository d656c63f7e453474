/*
 * Checks that the image node shows a mirrored image in a right-to-left locale. The node gets RTL
 * auto flip set to 1 and a local PNG path, and after rendering under Arabic its drawable should be
 * marked auto-mirrored.
 */
package com.alibaba.intl.android.freeblock.ext.view;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/** The image node in a right-to-left locale: a local image with RTL auto flip on is shown mirrored. */
@RunWith(RobolectricTestRunner.class)
public class DXALIImageViewWidgetNodeTest {

    @Test
    public void localImageIsMirroredInARightToLeftLocale() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File file = new File(activity.getCacheDir(), "arrow.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A 4x2 PNG in the cache directory gives the node a real file to load.
            Bitmap.createBitmap(4, 2, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DXALIImageViewWidgetNode node = new DXALIImageViewWidgetNode();
        node.onSetIntAttribute(DXALIImageViewWidgetNode.DXALIIMAGEVIEW_RTLAUTOFLIP, 1);
        node.onSetStringAttribute(DXALIImageViewWidgetNode.DXALIIMAGEVIEW_IMAGEPATH, file.getAbsolutePath());
        ImageView view = (ImageView) node.onCreateView(activity);

        Locale locale = Locale.getDefault();
        // Only onRenderView runs under the Arabic locale, and finally restores the old default so
        // other tests keep it.
        Locale.setDefault(new Locale("ar"));
        try {
            node.onRenderView(activity, view);
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(view.getDrawable().isAutoMirrored());
    }
}
