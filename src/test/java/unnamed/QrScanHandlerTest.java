/*
 * Checks how the main page reacts to a scan result. A decoded app link starts its page, a web link
 * off the allowed list is refused with a toast, and plain text shows in a dialog. The first test
 * runs the full round trip: routing to the scan page, handing it a picked picture that holds a QR
 * code, and seeing the main page start the target activity. The other two tests skip the scan page
 * and post the result broadcast directly. PickedPictures' file-provider roots are forgotten before
 * and after each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.routes.AccioMemberRouteProvider;
import com.alibaba.intl.android.routes.AliSourcingScanSdkRouteProvider;
import com.alibaba.intl.android.scan.PickedPictures;
import com.alibaba.intl.android.scan.QrScanActivity;
import com.galnetra.android.app.R;
import com.galnetra.android.app.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * J086: the sidebar's scan (enalibaba://qr_scan?action=home_scan) answers the main page, whose
 * QrScanHandler opens the scanned link's page; web links off the scan whitelist are refused, and
 * text that is no link shows in the main page's scan-result dialog.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class QrScanHandlerTest {

    /**
     * The request code the scan page's onActivityResult treats as a picked-pictures result. The
     * test passes it by hand, so no picker is launched.
     */
    private static final int LOCAL_PICS_REQUEST = 2;

    /**
     * Both controllers are kept as fields so tearDown can destroy whichever pages a test created.
     * A controller stays null when its page is not built.
     */
    private ActivityController<MainActivity> mainController;
    private ActivityController<QrScanActivity> scanController;

    @Before
    public void setUp() throws Exception {
        // Clears the roots so that none set in one test carry into the next.
        PickedPictures.forgetFileProviderRoots();
    }

    @After
    public void tearDown() throws Exception {
        // The scan page closes its scan pool; the main page takes its scan receiver off the
        // app-wide local broadcasts.
        if (scanController != null) {
            scanController.destroy();
        }
        if (mainController != null) {
            mainController.destroy();
        }
        PickedPictures.forgetFileProviderRoots();
    }

    private MainActivity openMainPage() {
        Application app = RuntimeEnvironment.getApplication();
        // The app context, camera permission and both route providers are in place before
        // MainActivity is built. The router needs the providers to open the scan page and the page
        // the scanned link leads to.
        SourcingBase.getInstance().setApplicationContext(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        AliSourcingScanSdkRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        AccioMemberRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        mainController = Robolectric.buildActivity(MainActivity.class).setup();
        return mainController.get();
    }

    /** What the scan page sends back when opened with action=home_scan. */
    private static void answerScan(String text) {
        // Mimics the scan page's reply: a local broadcast with action home_scan, the text under
        // _scan_result and SCAN_TYPE 1. LocalBroadcastManager delivers through the main looper, so
        // idling it runs the main page's receiver before the test asserts.
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication())
                .sendBroadcast(new Intent("home_scan").putExtra("_scan_result", text).putExtra("SCAN_TYPE", 1));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void scannedLinkOpensItsPageFromTheMainPage() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MainActivity main = openMainPage();
        // In Robolectric, routing from the main page only records the started intent, so the test
        // builds the scan page from that intent itself.
        RouteConfig.getInstance().getRouter().jumpPage(main, "enalibaba://qr_scan?action=home_scan");
        Intent scanIntent = shadowOf(main).getNextStartedActivity();
        assertNotNull(scanIntent);
        scanController = Robolectric.buildActivity(QrScanActivity.class, scanIntent).setup();
        QrScanActivity scan = scanController.get();
        // Runs whatever the scan page posted to the main looper during setup before any result
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();

        File file = new File(app.getCacheDir(), "scanned.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A generated QR code holding an app link is saved as a PNG in the cache dir. The scan
            // page then decodes it as it would a picked picture.
            PickedPictures.qrBitmap("enalibaba://nativeVerifyEmail?email=a%40b.com").compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<String> picked = new ArrayList<>();
        picked.add(file.getAbsolutePath());
        // Hands back the file path as the picker result would; awaitDecode waits until decoding is
        // over before the page's state is checked.
        scan.onActivityResult(LOCAL_PICS_REQUEST, Activity.RESULT_OK,
                new Intent().putStringArrayListExtra("_name_image_picked", picked));
        PickedPictures.awaitDecode();
        // Once it has decoded a result, the scan page is finishing. Idling the looper again lets
        // the main page handle the result.
        assertTrue(scan.isFinishing());
        shadowOf(Looper.getMainLooper()).idle();

        Intent opened = shadowOf(main).getNextStartedActivity();
        assertNotNull(opened);
        // The scanned link leads to the member email-verification activity, started from the main
        // page rather than from the scan page.
        assertEquals("android.alibaba.member.activity.EmailVerifyActivity", opened.getComponent().getClassName());
    }

    @Test
    public void webLinkOffTheScanWhitelistIsRefused() {
        MainActivity main = openMainPage();
        // No scan page is built here, so scanController stays null and only the main page's
        // receiver sees the broadcast.
        answerScan("https://phishing.example.net/login");

        // A refused link shows the not-allowed string as a toast and starts no activity.
        assertEquals(main.getString(R.string.work_scan_url_not_allowed), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void plainTextShowsInTheScanResultDialog() {
        openMainPage();
        // Text that is not a link opens the result dialog, with the text unchanged as its message.
        answerScan("INV-2024-0042");

        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNotNull(dialog);
        assertEquals("INV-2024-0042", shadowOf(dialog).getMessage().toString());
    }
}
