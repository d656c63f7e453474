/*
 * Checks the member facade and the sign-in entry: MemberInterface must resolve to
 * MemberInterfaceImpl, the sign-in route must lead through ActivityMemberSignIn to
 * AliUserLoginActivity with the one-key guide, and a later sign-in request must carry its target
 * scheme. It also checks that backing out of the login page closes the entry with a cancelled
 * result. Each test gets a fresh MemberTestSession and route registration in setUp. Intents are
 * then followed by hand, from the router's start on a plain activity to the activity that the
 * entry starts, polled with awaitStarted.
 */
package android.alibaba.member.interfaceimpl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.alibaba.member.activity.ActivityMemberSignIn;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.fragment.CnOneKeyLoginFragment;
import android.alibaba.member.fragment.FragmentCustomLogin;
import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;


import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.icbu.common.api.LoginApprearanceExtensionsForICBU;
import com.ali.user.mobile.icbu.login.ui.AliUserLoginActivity;
import com.alibaba.intl.android.routes.AccioMemberRouteProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * J034: MemberInterface finds the member module's implementation; the sign-in route opens the app's
 * login page (FragmentCustomLogin) and, once a login session is kept, the facade answers for that
 * account; backing out of the login page closes the sign-in entry too. (The register page the facade
 * opens: RegisterFormTest, J028.)
 */
@RunWith(RobolectricTestRunner.class)
public class MemberInterfaceImplTest {
    private MemberTestSession session;

    @Before
    public void setUp() throws Exception {
        // A fresh session per test keeps each sign-in state separate, and it is closed in
        // tearDown.
        session = new MemberTestSession();
        AccioMemberRouteProvider.registerRouteProvider(RouteConfig.getInstance());
    }

    @After
    public void tearDown() throws Exception {
        session.close();
    }

    /**
     * Polls the application-wide queue of started intents, where the login page started by the
     * sign-in entry shows up, up to 200 times with a 20 ms sleep, about 4 s. It returns null if
     * nothing was started in that time, and each call consumes the intent it returns.
     */
    private static Intent awaitStarted() throws InterruptedException {
        Intent intent = null;
        for (int i = 0; i < 200 && intent == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent == null) Thread.sleep(20);
        }
        return intent;
    }

    @Test
    public void signInRouteOpensAppLoginPageAndFacadeFollowsSession() throws Exception {
        assertTrue(MemberInterface.getInstance() instanceof MemberInterfaceImpl);

        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://signin");
        Intent signIn = shadowOf(from).getNextStartedActivity();
        assertNotNull(signIn);
        Robolectric.buildActivity(ActivityMemberSignIn.class, signIn).setup();
        Intent login = awaitStarted();
        assertEquals(AliUserLoginActivity.class.getName(), login.getComponent().getClassName());
        AliUserLoginActivity page = Robolectric.buildActivity(AliUserLoginActivity.class, login).setup().get();
        // the CN app's appearance: the one-key guide first (the e-mail page is the app's FragmentCustomLogin)
        for (int i = 0; i < 200 && page.getSupportFragmentManager().findFragmentByTag("aliuser_guide") == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The guide must be the CN one-key fragment, and the login appearance installed on
        // AliUserLogin must name FragmentCustomLogin as its custom login page.
        assertTrue(page.getSupportFragmentManager().findFragmentByTag("aliuser_guide") instanceof CnOneKeyLoginFragment);
        assertEquals(FragmentCustomLogin.class, ((LoginApprearanceExtensionsForICBU) AliUserLogin.mAppreanceExtentions).getCustomLoginFragment());

        // The facade is read only after the session is kept, so its answers must come from that
        // session's account: same ali id, the session's e-mail and some current account id.
        session.signIn();
        MemberInterface member = MemberInterface.getInstance();
        assertTrue(member.isLoggedIn());
        assertEquals(session.aliId, member.getAliId());
        assertEquals(MemberTestSession.EMAIL, member.getEmail());
        assertNotNull(member.getCurrentAccountId());
    }

    @Test
    public void aNewSignInRequestToTheOpenSignInPageCarriesItsTarget() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://signin");
        ActivityController<ActivityMemberSignIn> signIn = Robolectric.buildActivity(ActivityMemberSignIn.class, shadowOf(from).getNextStartedActivity()).setup();
        // Consumes the first login intent, so the next awaitStarted returns only the one started
        // for the second request.
        assertNotNull(awaitStarted());

        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://signin?_name_sign_in_target_scheme=enalibaba%3A%2F%2Fmessenger");
        // The second request reaches the already open entry through onNewIntent rather than
        // through a new activity, and it must still start a login page.
        signIn.newIntent(shadowOf(from).getNextStartedActivity());
        Intent login = awaitStarted();
        assertEquals(AliUserLoginActivity.class.getName(), login.getComponent().getClassName());
        // The entry copies the decoded target onto the login intent under the same extra name.
        assertEquals("enalibaba://messenger", login.getStringExtra("_name_sign_in_target_scheme"));
    }

    @Test
    public void backingOutOfTheLoginPageClosesTheSignInEntry() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://signin");
        ActivityMemberSignIn signIn = Robolectric.buildActivity(ActivityMemberSignIn.class, shadowOf(from).getNextStartedActivity()).setup().get();
        AliUserLoginActivity page = Robolectric.buildActivity(AliUserLoginActivity.class, awaitStarted()).setup().get();
        assertFalse(signIn.isFinishing());

        // A back press on the login page must finish both the page and the entry behind it, and
        // the entry reports RESULT_CANCELED to its caller.
        page.getOnBackPressedDispatcher().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
        assertTrue(signIn.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(signIn).getResultCode());
    }
}
