/*
 * Robolectric tests of the scan-to-sign-in page for a signed-in member. Each test builds a
 * MemberTestSession (a local gateway with one account, then a sign-in), registers the member
 * routes and opens the page through the router with a code key. It then idles the main looper
 * until the gateway's QR state or a toast shows the result. tearDown closes the session, which
 * logs out and stops the gateway.
 */
package android.alibaba.member.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;

import com.alibaba.intl.android.routes.AccioMemberRouteProvider;
import com.galnetra.android.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * J031: a signed-in member scans another device's sign-in code (route autoSignIn?codeKey=); the
 * page marks the code scanned, and confirming signs the other device in. An unknown or expired
 * code shows the expiry message.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityAutoMemberSignInTest {
    private MemberTestSession session;

    @Before
    public void setUp() throws Exception {
        session = new MemberTestSession();
        // Sign in before opening the page, since the page acts for the signed-in account when it
        // marks the code scanned.
        session.signIn();
        // Without the registered member routes, jumpPage in open could not resolve "autoSignIn"
        // and no intent would be started.
        AccioMemberRouteProvider.registerRouteProvider(RouteConfig.getInstance());
    }

    @After
    public void tearDown() {
        session.close();
    }

    /**
     * Polls up to 200 rounds with 20 ms sleeps, about 4 s. The final idle runs even if the
     * condition already held, so posted work still runs.
     */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityAutoMemberSignIn open(String codeKey) {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://autoSignIn?codeKey=" + codeKey);
        // The router only starts the intent from the plain activity, so the test builds the page
        // itself from that intent; the codeKey query reaches the page this way.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        return Robolectric.buildActivity(ActivityAutoMemberSignIn.class, intent).setup().get();
    }

    @Test
    public void scanThenConfirmSignsTheOtherDeviceIn() throws Exception {
        // The gateway creates the key as a fresh code; opening the page should move it to
        // "SCANNED".
        String key = session.members.newQrCode();
        ActivityAutoMemberSignIn page = open(key);
        await(() -> "SCANNED".equals(session.members.qrCodeState(key)));
        assertEquals("SCANNED", session.members.qrCodeState(key));
        // the hint names the account in a sentence
        String hint = ((android.widget.TextView) page.findViewById(R.id.auto_sign_in_text)).getText().toString();
        assertTrue(hint, hint.endsWith(" \u2014 confirm to continue."));

        page.findViewById(R.id.auto_sign_in_confirm).performClick();
        await(page::isFinishing);
        assertEquals("CONFIRMED", session.members.qrCodeState(key));
        assertEquals(page.getString(R.string.scan_sign_in_success), ShadowToast.getTextOfLatestToast());
        assertNotNull(session.members.qrCodeSession(key));
    }

    @Test
    public void unknownCodeShowsExpiry() throws Exception {
        // The gateway never issued "nosuchcode", so the only sign of the result is a toast, and
        // the page must stay open.
        ActivityAutoMemberSignIn page = open("nosuchcode");
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(page.getString(R.string.scan_qr_code_expired), ShadowToast.getTextOfLatestToast());
        assertTrue(!page.isFinishing());
    }
}
