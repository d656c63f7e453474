package android.alibaba.support.imaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.android.intl.teldrassil.routes.AliSourcingImageRouteProvider;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.galnetra.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/** J090: the "image_edit" route opens the editor on a local image; a pen stroke is saved with it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageEditRouteTest {

    @Test
    public void penStrokeIsDrawnIntoTheSavedImage() throws Exception {
        // The application context is handed to SourcingBase before any route or editor code runs,
        // so code that reaches it through SourcingBase has one.
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File source = new File(dir, "source.png");
        File saved = new File(dir, "edited.jpg");
        // A fully white source means any strongly red pixel in the output can only come from the
        // pen stroke.
        Bitmap white = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(source)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        AliSourcingImageRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        // Robolectric records the intents this launcher starts instead of opening them, so the
        // route's target can be read back below.
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle params = new Bundle();
        params.putString(ImageEditActivity.EXTRA_IMAGE_SOURCE_PATH, source.getPath());
        params.putString(ImageEditActivity.EXTRA_IMAGE_SAVE_PATH, saved.getPath());
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://image_edit", params);
        // Null here, meaning the route started nothing, would throw on the next line and fail the
        // test.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(ImageEditActivity.class.getName(), started.getComponent().getClassName());

        ImageEditActivity editor = Robolectric.buildActivity(ImageEditActivity.class, started).setup().get();
        View canvas = editor.findViewById(R.id.image_canvas);
        // The loop stops once the canvas yields a bitmap or after 10 seconds. Sleeping between
        // idles gives loading work off the main thread time to post its result.
        long deadline = System.currentTimeMillis() + 10_000;
        while (((android.alibaba.support.imaging.view.ImgView) canvas).saveBitmap() == null
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A 400x200 layout matches the source's size, so the touch coordinates below land inside
        // the image.
        canvas.layout(0, 0, 400, 200);

        // Doodle mode has to be chosen before the touches, or they would not be drawn as a pen
        // stroke.
        editor.findViewById(R.id.rb_doodle).performClick();
        long t = SystemClock.uptimeMillis();
        // The stroke runs from x=40 to x=360 along y=100, the vertical middle of a 200-pixel-high
        // image, and so passes through the centre (200, 100). The down, move and up events are 0,
        // 10 and 20 ms apart.
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 40, 100, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 200, 100, 0));
        canvas.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 360, 100, 0));
        // Done starts the save; the editor finishing is what the next loop waits for.
        editor.findViewById(R.id.btn_done).performClick();

        deadline = System.currentTimeMillis() + 10_000;
        while (!editor.isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(saved.getPath(), result.getStringExtra(ImageEditActivity.EXTRA_IMAGE_SAVE_PATH));
        // Only the presence of the cache-file extra is checked, not its contents.
        assertNotNull(result.getSerializableExtra(ImageEditActivity.EXTRA_IMAGE_SAVE_CACHE_FILE));
        Bitmap edited;
        try (FileInputStream in = new FileInputStream(saved)) {
            edited = BitmapFactory.decodeStream(in);
        }
        // the loader fits the image to the screen, keeping its 2:1 shape
        assertEquals(edited.getWidth(), 2 * edited.getHeight());
        // The centre of the saved image lies on the stroke, as long as the saved image keeps the
        // source's shape. Red above 200 and green below 80 leave room for JPEG blurring.
        int stroke = edited.getPixel(edited.getWidth() / 2, edited.getHeight() / 2);
        assertTrue("stroke is red: " + Integer.toHexString(stroke), Color.red(stroke) > 200 && Color.green(stroke) < 80);
        // The pixel at (5, 5) is far from the stroke; green above 230 means it stayed near white
        // after compression.
        int corner = edited.getPixel(5, 5);
        assertTrue("corner stays white", Color.green(corner) > 230);
    }

    @Test
    public void saveIntoAMissingFolderIsReportedAsCancelled() throws Exception {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File source = new File(dir, "source.png");
        // The parent folder "no_such_folder" is never created, so writing the file cannot succeed.
        File saved = new File(new File(dir, "no_such_folder"), "edited.jpg");
        Bitmap white = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(source)) {
            white.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        AliSourcingImageRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle params = new Bundle();
        params.putString(ImageEditActivity.EXTRA_IMAGE_SOURCE_PATH, source.getPath());
        params.putString(ImageEditActivity.EXTRA_IMAGE_SAVE_PATH, saved.getPath());
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://image_edit", params);
        Intent started = shadowOf(from).getNextStartedActivity();

        ImageEditActivity editor = Robolectric.buildActivity(ImageEditActivity.class, started).setup().get();
        View canvas = editor.findViewById(R.id.image_canvas);
        long deadline = System.currentTimeMillis() + 10_000;
        while (((android.alibaba.support.imaging.view.ImgView) canvas).saveBitmap() == null
                && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Unlike the first test, this asserts that the image loaded, so the cancelled result
        // cannot come from a missing bitmap.
        assertNotNull(((android.alibaba.support.imaging.view.ImgView) canvas).saveBitmap());
        canvas.layout(0, 0, 400, 200);
        // Done is tapped without any stroke; only the failing save is under test.
        editor.findViewById(R.id.btn_done).performClick();

        deadline = System.currentTimeMillis() + 10_000;
        while (!editor.isFinishing() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(editor.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(editor).getResultCode());
        // A failed save leaves nothing at the save path.
        assertFalse(saved.exists());
    }
}
