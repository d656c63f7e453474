/*
 * Runs the multi-image picker end to end through the image route, with a content provider
 * registered under the media store authority that answers every query with one image row. The
 * first test writes a four-byte file and stores its path in the static field that the provider's
 * query reads. It then registers the provider, grants media read permissions, and asks the route
 * to start the picker. It builds the picker from the recorded intent, pumps the main looper,
 * clicks the image's check box and then send, and reads the result back through the route. The
 * second test only inspects the parcelable model inside an intent built for video picking.
 */
package android.alibaba.support.base.activity.toolbox;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.alibaba.image.base.ImageRouteInterface;
import android.alibaba.image.sdk.pojo.CommonImagePickerModel;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.galnetra.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/** J089: the picker opened through the image route lists the album's images; one is checked and sent back. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class MultiImagePickerTest {

    /**
     * Shared between the test and MediaProvider.query: it must be set before the picker queries
     * the provider, or the single row carries a null path.
     */
    static String imagePath;

    /** The device's media store as the test sets it up: one image. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Returning true tells the framework the provider started; it keeps no state of its own.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The uri, projection, selection, arguments and sort order are all ignored, so every
            // query, whatever its filter, gets this same one-row cursor with these seven columns.
            MatrixCursor cursor = new MatrixCursor(new String[]{MediaStore.Files.FileColumns._ID, MediaStore.MediaColumns.DATA,
                    MediaStore.Files.FileColumns.MEDIA_TYPE, MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.SIZE,
                    MediaStore.Files.FileColumns.MIME_TYPE, MediaStore.MediaColumns.DURATION});
            // Id 1 becomes the id in the content uri asserted at the end, and size 4 matches both
            // the four bytes written to the file and the getDataSize assertion.
            cursor.addRow(new Object[]{1L, imagePath, MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE, 200L, 4L, "image/png", 0L});
            return cursor;
        }

        /**
         * This and the following write operations return null or 0 and change nothing.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void pickedImageComesBackThroughTheRoute() throws Exception {
        // The shared base gets the Robolectric application before the route or the picker runs.
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "a.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        imagePath = image.getAbsolutePath();
        // Media store queries made through the content resolver now reach MediaProvider; imagePath
        // is already set at this point.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO);

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // Robolectric records the activity start instead of launching it, so the next line
        // collects the intent and the picker is built from it by hand.
        ImageRouteInterface.getInstance().startMultiImagePicker(from, 7, new ArrayList<String>(), 3);
        Intent started = shadowOf(from).getNextStartedActivity();
        ActivityMultiImagePicker picker = Robolectric.buildActivity(ActivityMultiImagePicker.class, started).setup().get();
        // Fifty rounds with 20 ms sleeps gives other threads about one second to post work, and
        // each round runs whatever is due on the paused main looper; there is no early exit.
        for (int i = 0; i < 50; i++) {
            ShadowLooper.idleMainLooper();
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        RecyclerView grid = picker.findViewById(R.id.recyler_view);
        assertEquals(2, grid.getAdapter().getItemCount()); // camera cell + the image
        // With an exact 1080 by 1920 measure and layout, the RecyclerView creates view holders;
        // without this, findViewHolderForAdapterPosition would return null.
        grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 1080, 1920);
        // Position 1 is the image, because position 0 is the camera cell counted in the assertion
        // above.
        grid.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.id_item_image_checked_click_container).performClick();
        picker.findViewById(R.id.send).performClick();

        // The send click sets the picker's result, which the shadow keeps for reading here.
        Intent result = shadowOf(picker).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        ArrayList<String> picked = ImageRouteInterface.getInstance().getPickedImages(Activity.RESULT_OK, result);
        assertNotNull(picked);
        // the application starts in scoped-storage mode (EnvironmentCompat.init(.., true, ..)): the row's content uri
        assertEquals(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1).toString(), picked.get(0));
        // The 4 has to match the SIZE column of the provider row for the picked content uri.
        assertEquals(4L, ImageRouteInterface.getInstance().getImageVideoItem(picked.get(0)).getDataSize());
    }

    @Test
    public void videoPickerIntentKeepsTheVideoFlagAndSource() {
        // No activity is started here; the test reads the model straight out of the intent's
        // "image_picker_common_args" extra.
        Intent intent = ImageRouteInterface.getInstance().buildMultiImagePickerIntentWithVideo(
                RuntimeEnvironment.getApplication(), new ArrayList<String>(), 3, false, true, "chat");
        CommonImagePickerModel model = intent.getParcelableExtra("image_picker_common_args");
        assertTrue(model.isNeedVideo);
        assertEquals(3, model.maxPickSize);
        assertEquals("chat", model.sourcePage);
    }
}
