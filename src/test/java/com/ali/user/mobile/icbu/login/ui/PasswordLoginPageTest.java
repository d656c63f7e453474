package com.ali.user.mobile.icbu.login.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.alibaba.member.activity.ActivityMemberSignIn;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.fragment.CnOneKeyLoginFragment;
import android.app.AlertDialog;
import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;
import android.widget.EditText;

import com.alibaba.intl.android.routes.AccioMemberRouteProvider;
import com.alibaba.intl.android.mtop.SourcingInterceptor;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.PrivacyControlImpl;

/**
 * J022/J023: the sign-in route (enalibaba://signin) hands the sign-in to MemberInterfaceImpl, which
 * opens the login SDK's page (AliUserLoginActivity with the app's guide and password page). Once the
 * login agreement is accepted, an e-mail and password the gateway knows sign in (session kept, the
 * page closes, the sign-in page answers OK, PoseidonModule hears of it: J103);
 * a wrong password shows the sign-in failure and signs nobody in.
 */
@RunWith(RobolectricTestRunner.class)
public class PasswordLoginPageTest {
    private MemberTestSession session;

    @Before
    public void setUp() throws Exception {
        // the CN app starts once the user agrees to its privacy terms (PrivacyInterceptor); its modules then listen for sign-ins
        new PrivacyControlImpl().onPrivacyAgreed(RuntimeEnvironment.getApplication());
        RuntimeEnvironment.getApplication().onCreate();
        session = new MemberTestSession();
        AccioMemberRouteProvider.registerRouteProvider(RouteConfig.getInstance());
    }

    @After
    public void tearDown() {
        session.close();
        SourcingInterceptor.removeMtopRequestHeader("x-mid");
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
        // the CN app's page opens on the one-key guide; its e-mail channel (second slot) leads to the password page
        await(() -> page.getSupportFragmentManager().findFragmentByTag("aliuser_guide") instanceof CnOneKeyLoginFragment);
        page.getSupportFragmentManager().findFragmentByTag("aliuser_guide").requireView().findViewById(R.id.aliuser_oauth_2_layout).performClick();
        await(() -> page.getSupportFragmentManager().findFragmentByTag("aliuser_login") != null);
        AliUserLoginFragment fragment = (AliUserLoginFragment) page.getSupportFragmentManager().findFragmentByTag("aliuser_login");
        assertNotNull(fragment);
        return fragment;
    }

    private static void signIn(AliUserLoginFragment fragment, String email, String password) {
        ((EditText) fragment.getView().findViewById(R.id.aliuser_id_account_frag_member_signin_et)).setText(email);
        ((EditText) fragment.getView().findViewById(R.id.aliuser_id_password_frag_member_signin_et)).setText(password);
        fragment.getView().findViewById(R.id.aliuser_id_sign_frag_member_signin_btn).performClick();
        // the login agreement comes first: its alert's accept button ticks it and signs in
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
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
        // J103: the sign-in reaches PoseidonModule, which sends the member id with every gateway call
        await(() -> SourcingInterceptor.getMtopRequestHeaders().containsKey("x-mid"));
        assertEquals(MemberInterface.getInstance().getMemberId(), SourcingInterceptor.getMtopRequestHeaders().get("x-mid"));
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
