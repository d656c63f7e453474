/*
 * Robolectric tests of the member's QR profile page, run with native graphics so the QR bitmap has
 * real pixels. ZXing decodes those pixels back into the profile link. setUp adds a job title to
 * the contact card and signs in, then does what the app's start would: gives the domain white list
 * its context and creates the "app_temp" disk cache group. Each test opens the page by route and
 * waits until the code decodes. The second test turns single tokens off in the Orange "chatConfig"
 * namespace and restores the earlier map in finally.
 */
package android.alibaba.member.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.nirvana.core.bus.route.RouteConfig;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.nirvana.core.cache.DiskManager;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.intl.android.routes.AccioMemberRouteProvider;
import com.galnetra.android.app.R;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.taobao.orange.OrangeConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.Collections;
import java.util.Map;

import unnamed.DomainWhiteListManager;

/**
 * J032: a signed-in member's QR profile page shows their name and job title and a QR code of
 * their profile link carrying a fresh single token (good for a day); resetting the code swaps
 * the token instead of adding another one. The page is opened by its route (qr_profile) with its
 * before-interceptors.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityMyQRCodeTest {
    private MemberTestSession session;

    @Before
    public void setUp() throws Exception {
        session = new MemberTestSession();
        // The card must exist before the sign-in's fetch; "Buyer lead" is the job title the page
        // is expected to show.
        session.members.setContactCard(session.aliId, "Acme", "Buyer lead", null);
        session.signIn();
        // What the boot's InitSupportConfigTask (SdkConfigInitializer) does at the app's start:
        // the domain white list's context and the "app_temp" cache group.
        DomainWhiteListManager.getInstance().setContext(RuntimeEnvironment.getApplication());
        DiskManager.getInstance().setDirectory(RuntimeEnvironment.getApplication().getCacheDir().getPath());
        // The "app_temp" group, sized 10 * 1024 * 1024, must exist before the page starts.
        DiskManager.getInstance().addEntry("app_temp", 10 * 1024 * 1024);
    }

    @After
    public void tearDown() {
        session.close();
    }

    /**
     * Polls up to 250 rounds of 20 ms, about 5 s, and idles once more at the end.
     */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns null both before a bitmap is set and when decoding fails, so await can poll it until
     * the code is drawn.
     */
    private static String qrText(ImageView view) {
        Drawable drawable = view.getDrawable();
        if (!(drawable instanceof BitmapDrawable)) {
            return null;
        }
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                    java.util.Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void showsMyCodeWithAFreshTokenAndResetSwapsIt() throws Exception {
        // Opened by its route: the signed-in check (SignInRequiredInterceptor) and the card fetch
        // (GetAccountInfoByRelationParallel) run before the page starts.
        AccioMemberRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://qr_profile");
        Intent[] started = new Intent[1];
        // The before-interceptors run ahead of the start, so the started intent is polled for; the
        // one-slot array lets the lambda store it.
        await(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
        assertNotNull(started[0]);
        assertEquals(ActivityMyQRCode.class.getName(), started[0].getComponent().getClassName());
        ActivityMyQRCode page = Robolectric.buildActivity(ActivityMyQRCode.class, started[0]).setup().get();
        ImageView qr = page.findViewById(R.id.qr_image);
        TextView jobTitle = page.findViewById(R.id.company);
        // The job title can arrive after the code, so the wait covers both.
        await(() -> qrText(qr) != null && "Buyer lead".equals(jobTitle.getText().toString()));

        assertEquals("Ann Buyer", ((TextView) page.findViewById(R.id.name)).getText().toString());
        assertEquals("Buyer lead", jobTitle.getText().toString());
        assertEquals("This QR code expires in 1 day(s).", ((TextView) page.findViewById(R.id.refresh_tips)).getText().toString());
        String link = qrText(qr);
        // The token is everything after the prefix. For a link ending
        // "...&fromPage=qr_profile&singleToken=abc", the token is "abc", so the token must be the
        // link's last parameter.
        String prefix = "profile?loginId=buyer" + session.aliId + "&fromPage=qr_profile&singleToken=";
        assertTrue(link, link.contains(prefix));
        String token = link.substring(link.indexOf(prefix) + prefix.length());
        // The gateway must tie the token to this account under the "qr-code-scan" purpose.
        assertEquals(session.aliId, session.members.singleTokenOwner(token, "qr-code-scan"));

        page.findViewById(R.id.reset_qr_code).performClick();
        // Waits for a decoded link that differs from the first one, which rules out reading the
        // old code while the reset is still running.
        await(() -> !link.equals(qrText(qr)) && qrText(qr) != null);
        String newLink = qrText(qr);
        String newToken = newLink.substring(newLink.indexOf(prefix) + prefix.length());
        assertNotEquals(token, newToken);
        assertEquals(session.aliId, session.members.singleTokenOwner(newToken, "qr-code-scan"));
        // The link holds the prefix, so "singleToken=" occurs at least once; equal first and last
        // positions mean it occurs exactly once. This shows the reset replaced the token instead
        // of adding a second one.
        assertEquals(newLink.indexOf("singleToken="), newLink.lastIndexOf("singleToken="));
    }

    @Test
    public void withSingleTokensSwitchedOffShowsTheCodeOfThePlainProfileLink() throws Exception {
        // Kept so the finally block can put the namespace back and later tests see the earlier
        // flag.
        Map<String, String> chatConfig = OrangeConfig.getInstance().getConfigs("chatConfig");
        OrangeConfig.getInstance().setConfigs("chatConfig", Collections.singletonMap("enableFetchSingleToken", "false"));
        try {
            AccioMemberRouteProvider.registerRouteProvider(RouteConfig.getInstance());
            Activity from = Robolectric.buildActivity(Activity.class).setup().get();
            RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://qr_profile");
            Intent[] started = new Intent[1];
            await(() -> (started[0] = shadowOf(from).getNextStartedActivity()) != null);
            ActivityMyQRCode page = Robolectric.buildActivity(ActivityMyQRCode.class, started[0]).setup().get();
            ImageView qr = page.findViewById(R.id.qr_image);
            await(() -> qrText(qr) != null);

            String link = qrText(qr);
            assertNotNull(link);
            // The link must end right after fromPage, which shows no token parameter was added.
            assertTrue(link, link.endsWith("profile?loginId=buyer" + session.aliId + "&fromPage=qr_profile"));
        } finally {
            OrangeConfig.getInstance().setConfigs("chatConfig", chatConfig);
        }
    }
}
