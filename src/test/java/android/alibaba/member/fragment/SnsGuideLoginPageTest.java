package android.alibaba.member.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.alibaba.member.activity.ActivityMemberSignIn;
import android.alibaba.member.interfaceimpl.MemberInterfaceImpl;
import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.icbu.common.api.LoginApprearanceExtensionsForICBU;
import com.ali.user.mobile.icbu.login.ui.AliUserLoginActivity;
import com.ali.user.mobile.icbu.login.ui.AliUserLoginFragment;
import com.alibaba.intl.android.routes.AccioMemberRouteProvider;
import com.galnetra.android.app.R;
import com.taobao.login4android.Login;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * J022: the sign-in route opens the guide page with the login channels (the global app's
 * appearance); "continue with email" leads to the e-mail page, where the account signs in.
 */
@RunWith(RobolectricTestRunner.class)
public class SnsGuideLoginPageTest {
    private final MemberTestSession session = new MemberTestSession();

    public SnsGuideLoginPageTest() throws Exception {
    }

    @After
    public void tearDown() {
        AliUserLogin.setLoginAppreanceExtions(null);
        session.close();
    }

    @Test
    public void guideListsChannelsAndEmailSignsIn() throws Exception {
        // the global app's login appearance (MemberInterfaceImpl.initLoginAppearance)
        MemberInterfaceImpl.loginAppearance = (new LoginApprearanceExtensionsForICBU.Builder()
                .customLoginFragment(AliUserLoginFragment.class)
                .customGuideFragment(SnsGuideLoginNewFragment.class)
                .build());
        AccioMemberRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://signin");
        Robolectric.buildActivity(ActivityMemberSignIn.class, shadowOf(from).getNextStartedActivity()).setup();
        Intent[] login = new Intent[1];
        waitFor(() -> (login[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        AliUserLoginActivity page = Robolectric.buildActivity(AliUserLoginActivity.class, login[0]).setup().get();
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("aliuser_guide") != null);
        SnsGuideLoginNewFragment guide =
                (SnsGuideLoginNewFragment) page.getSupportFragmentManager().findFragmentByTag("aliuser_guide");
        assertNotNull(guide);
        ViewGroup channels = guide.requireView().findViewById(R.id.sns_login_btn_layout);
        View email = guide.requireView().findViewById(R.id.sns_guide_continue_with_email);
        assertSame(channels, email.getParent());
        assertTrue(channels.getChildCount() > 1);

        email.performClick();
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("aliuser_login") != null);
        AliUserLoginFragment emailPage =
                (AliUserLoginFragment) page.getSupportFragmentManager().findFragmentByTag("aliuser_login");
        assertNotNull(emailPage);
        ((EditText) emailPage.requireView().findViewById(R.id.aliuser_id_account_frag_member_signin_et)).setText(MemberTestSession.EMAIL);
        ((EditText) emailPage.requireView().findViewById(R.id.aliuser_id_password_frag_member_signin_et)).setText(MemberTestSession.PASSWORD);
        emailPage.requireView().findViewById(R.id.aliuser_id_sign_frag_member_signin_btn).performClick();
        waitFor(Login::checkSessionValid);

        assertTrue(Login.checkSessionValid());
        assertEquals(session.aliId, Login.getUserId());
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
