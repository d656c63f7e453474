/*
 * Drives the sign-in route through Robolectric up to the login page and checks which sign-in
 * channels the one-key guide, and then the e-mail page, offer. Control passes from a plain
 * activity through the router to ActivityMemberSignIn, which starts AliUserLoginActivity. The test
 * waits for the guide fragment, reads its channel widget, taps the e-mail slot and inspects the
 * widget on the page that replaces it. Every step that depends on posted main-looper work goes
 * through waitFor, and each test closes its session afterwards.
 */
package android.alibaba.member.fragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.alibaba.member.activity.ActivityMemberSignIn;
import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.ali.user.mobile.icbu.login.ui.AliUserLoginActivity;
import com.alibaba.intl.android.routes.AccioMemberRouteProvider;
import com.galnetra.android.app.R;
import com.taobao.android.sns4android.widget.SNSWidget;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

import unnamed.LoginFlags;

/**
 * J022 (and J024/J025 in this build): the sign-in route opens the login page with the app's own
 * login appearance (MemberInterfaceImpl.initLoginAppearance). In the CN app that is the one-key
 * guide, whose channel buttons are Alibaba, e-mail and mobile: Google sign-in is switched off
 * (LoginFlags) and Microsoft is not offered, so neither the guide nor the e-mail page
 * (FragmentCustomLogin, reached from the guide's e-mail button) shows a Google or Microsoft button.
 * The e-mail sign-in itself: PasswordLoginPageTest.
 */
@RunWith(RobolectricTestRunner.class)
public class SnsGuideLoginPageTest {
    private final MemberTestSession session = new MemberTestSession();

    public SnsGuideLoginPageTest() throws Exception {
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void guideShowsTheAppsChannelsWithoutGoogleOrMicrosoft() throws Exception {
        AccioMemberRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://signin");
        // The intent the router queued on the plain activity is given to a real
        // ActivityMemberSignIn, whose setup starts the login page later, from posted work.
        Robolectric.buildActivity(ActivityMemberSignIn.class, shadowOf(from).getNextStartedActivity()).setup();
        Intent[] login = new Intent[1];
        // A one-slot array lets the lambda keep the intent it polls for; each call takes the next
        // intent from the application's queue, so polling stops on the first one that appears.
        waitFor(() -> (login[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        AliUserLoginActivity page = Robolectric.buildActivity(AliUserLoginActivity.class, login[0]).setup().get();
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("aliuser_guide") != null);

        CnOneKeyLoginFragment guide = (CnOneKeyLoginFragment) page.getSupportFragmentManager().findFragmentByTag("aliuser_guide");
        assertNotNull(guide);
        SNSWidget guideChannels = guide.requireView().findViewById(R.id.cn_onekey_sns_widget);
        // The widget must list exactly these three names in this order; an added Google or
        // Microsoft entry, or a reordering, fails here.
        assertArrayEquals(new String[]{"alibaba", "email", "mobile"}, guideChannels.getOauthPlatformNames());
        // Three names fill the first three slots and the fourth stays hidden, so the visible
        // buttons match the list one to one.
        for (int slot : new int[]{R.id.aliuser_oauth_1_layout, R.id.aliuser_oauth_2_layout, R.id.aliuser_oauth_3_layout}) {
            assertEquals(View.VISIBLE, guideChannels.findViewById(slot).getVisibility());
        }
        assertEquals(View.GONE, guideChannels.findViewById(R.id.aliuser_oauth_4_layout).getVisibility());
        // The second slot carries the e-mail channel, which is why the tap below uses slot 2 to
        // reach the e-mail page.
        assertEquals(guide.getString(R.string.continue_with_email), ((TextView) guideChannels.findViewById(R.id.aliuser_oauth_2_text)).getText().toString());
        assertFalse(LoginFlags.isGoogleSnsEnabled);

        guideChannels.findViewById(R.id.aliuser_oauth_2_layout).performClick();
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("aliuser_login") != null);
        FragmentCustomLogin emailPage = (FragmentCustomLogin) page.getSupportFragmentManager().findFragmentByTag("aliuser_login");
        assertNotNull(emailPage);
        SNSWidget otherChannels = emailPage.requireView().findViewById(R.id.aliuser_sns_widget);
        // The e-mail page lists only the two other channels, mobile first, and no e-mail entry of
        // its own.
        assertArrayEquals(new String[]{"mobile", "alibaba"}, otherChannels.getOauthPlatformNames());
        for (String channel : otherChannels.getOauthPlatformNames()) {
            assertTrue(!"google".equals(channel) && !"microsoft".equals(channel));
        }
    }

    /**
     * Polls up to 400 times, each time idling the main looper and sleeping 20 ms, so about 8 s at
     * most; on timeout it returns quietly and leaves the assertions to fail, and it idles once
     * more so that tasks posted by the last check also run.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
