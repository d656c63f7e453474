package com.ali.user.mobile.icbu.login.ui;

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
import android.widget.EditText;

import com.ali.user.mobile.common.api.AliUserLogin;
import com.alibaba.intl.android.routes.AccioMemberRouteProvider;
import com.galnetra.android.app.R;
import com.taobao.login4android.Login;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * J022/J023: the sign-in route (enalibaba://signin) hands the sign-in to MemberInterface, which
 * opens the login SDK's page (AliUserLoginActivity with its password fragment). An e-mail and
 * password the gateway knows sign in (session kept, the page closes, the sign-in page answers OK);
 * a wrong password shows the sign-in failure and signs nobody in.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordLoginPageTest {
    private MemberTestSession session;

    @Before
    public void setUp() throws Exception {
        session = new MemberTestSession();
        AccioMemberRouteProvider.registerRouteProvider(RouteConfig.getInstance());
    }

    @After
    public void tearDown() {
        session.close();
        AliUserLogin.setLoginAppreanceExtions(null);
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ActivityController<ActivityMemberSignIn> signInPage;

    private AliUserLoginFragment openLoginPage() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://signin");
        Intent signIn = shadowOf(from).getNextStartedActivity();
        assertNotNull(signIn);
        signInPage = Robolectric.buildActivity(ActivityMemberSignIn.class, signIn).setup();
        Intent[] login = new Intent[1];
        await(() -> (login[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(login[0]);
        assertEquals(AliUserLoginActivity.class.getName(), login[0].getComponent().getClassName());
        AliUserLoginActivity page = Robolectric.buildActivity(AliUserLoginActivity.class, login[0]).setup().get();
        await(() -> page.getSupportFragmentManager().findFragmentByTag("aliuser_login") != null);
        AliUserLoginFragment fragment = (AliUserLoginFragment) page.getSupportFragmentManager().findFragmentByTag("aliuser_login");
        assertNotNull(fragment);
        return fragment;
    }

    private static void signIn(AliUserLoginFragment fragment, String email, String password) {
        ((EditText) fragment.getView().findViewById(R.id.aliuser_id_account_frag_member_signin_et)).setText(email);
        ((EditText) fragment.getView().findViewById(R.id.aliuser_id_password_frag_member_signin_et)).setText(password);
        fragment.getView().findViewById(R.id.aliuser_id_sign_frag_member_signin_btn).performClick();
    }

    @Test
    public void routeOpensLoginPageAndPasswordSignsIn() throws Exception {
        AliUserLoginFragment fragment = openLoginPage();
        signIn(fragment, MemberTestSession.EMAIL, MemberTestSession.PASSWORD);
        await(() -> Login.checkSessionValid() && fragment.requireActivity().isFinishing());

        assertTrue(Login.checkSessionValid());
        assertEquals(MemberTestSession.EMAIL, Login.getEmail());
        assertEquals(session.aliId, Login.getUserId());
        assertTrue(fragment.requireActivity().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(signInPage.get()).getResultCode());
    }

    @Test
    public void wrongPasswordFailsWithoutSession() throws Exception {
        AliUserLoginFragment fragment = openLoginPage();
        String failed = fragment.getString(R.string.login_fail);
        signIn(fragment, MemberTestSession.EMAIL, "wrong-password");
        await(() -> ShadowToast.showedToast(failed));

        assertTrue(ShadowToast.showedToast(failed));
        assertFalse(Login.checkSessionValid());
        assertFalse(fragment.requireActivity().isFinishing());
    }
}
