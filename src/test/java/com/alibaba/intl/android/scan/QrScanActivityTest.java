/*
 * pickPicture stores the given bitmap as a PNG in the cache dir and builds the page. It idles the
 * main looper, delivers an album result that lists the file's path, and then waits for the decode
 * through the scan pool and the main looper. Each test then checks only whether the page finished
 * and what result it set. The file provider's cached roots are cleared on both sides of every
 * test, so the path in this test's cache dir resolves.
 */
package com.alibaba.intl.android.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;

import com.alibaba.android.sourcingbase.SourcingBase;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * J086: the scan page recognises the code in a picture picked from the album and hands its text
 * back to the page that opened it; a picture without a code leaves the page scanning.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScanActivityTest {

    /**
     * The request code is passed straight to onActivityResult. The page must see it as its album
     * pick, or the picture is never decoded.
     */
    private static final int LOCAL_PICS_REQUEST = 2;

    /**
     * It stays null if a test fails before the page is built, hence the null check in tearDown.
     */
    private ActivityController<QrScanActivity> controller;

    @Before
    public void setUp() throws Exception {
        PickedPictures.forgetFileProviderRoots();
    }

    @After
    public void tearDown() throws Exception {
        // Destroying the page closes its scan pool.
        if (controller != null) {
            controller.destroy();
        }
        PickedPictures.forgetFileProviderRoots();
    }

    @Test
    public void pickedPictureWithCodeGivesItsText() throws Exception {
        Bitmap code = PickedPictures.qrBitmap("enalibaba://coupon?code=SPRING30");
        Activity page = pickPicture(code);
        assertTrue(page.isFinishing());
        Intent result = shadowOf(page).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertEquals("enalibaba://coupon?code=SPRING30", result.getStringExtra("_scan_result"));
        // The default of -1 makes a missing extra fail the check.
        assertEquals(1, result.getIntExtra("SCAN_TYPE", -1));
    }

    @Test
    public void pictureWithoutCodeKeepsScanning() throws Exception {
        Bitmap blank = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        Activity page = pickPicture(blank);
        // The page sets no result and stays open, so the user can keep scanning.
        assertTrue(!page.isFinishing());
    }

    private Activity pickPicture(Bitmap picture) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SourcingBase.getInstance().setApplicationContext(app);
        // The camera permission is granted before setup, so the page is built as if camera access
        // had been allowed.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        File file = new File(app.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless and ignores the quality argument, so the code's modules reach the
            // decoder unchanged.
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        controller = Robolectric.buildActivity(QrScanActivity.class).setup();
        QrScanActivity page = controller.get();
        // This runs whatever setup posted to the main looper before the picked result arrives.
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<String> picked = new ArrayList<>();
        picked.add(file.getAbsolutePath());
        Intent data = new Intent().putStringArrayListExtra("_name_image_picked", picked);
        // The result is delivered directly, in place of a real picker returning to the page.
        page.onActivityResult(LOCAL_PICS_REQUEST, Activity.RESULT_OK, data);
        PickedPictures.awaitDecode();
        return page;
    }
}
