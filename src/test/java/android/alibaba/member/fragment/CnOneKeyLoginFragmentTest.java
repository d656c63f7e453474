package android.alibaba.member.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.alibaba.member.activity.ActivityMemberSignIn;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.interfaceimpl.MemberInterfaceImpl;
import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;
import android.widget.Checkable;
import android.widget.TextView;

import com.ali.user.mobile.common.api.AliUserLogin;
import com.ali.user.mobile.icbu.common.api.LoginApprearanceExtensionsForICBU;
import com.ali.user.mobile.icbu.login.ui.AliUserLoginActivity;
import com.ali.user.mobile.icbu.login.ui.AliUserLoginFragment;
import com.alibaba.intl.android.routes.AccioMemberRouteProvider;
import com.galnetra.android.app.R;
import com.taobao.login4android.Login;
import com.galnetra.cn.android.app.umeng.UmengSdkInitializer;
import com.umeng.commonsdk.UMConfigure;
import com.umeng.umverify.UMVerifyHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import unnamed.AppUtilsKt;
import unnamed.DefaultMobileBindApi;
import unnamed.PreferenceHelper;
import unnamed.PrivacyControlImpl;

/**
 * J027: in the CN app the sign-in page opens on the carrier one-key guide; with a SIM present it
 * shows the masked number, and once the agreement is ticked the main button signs in with the
 * carrier's token (an account is made for the number on its first sign-in). Without a SIM number the
 * main button falls back to the app's mobile code login page, where a number signs in with the code
 * sent to it. The sign-in reaches the member module;
 * the number becomes the account's bound mobile and signs in again in the same process.
 * The login appearance is the app's own.
 */
@RunWith(RobolectricTestRunner.class)
public class CnOneKeyLoginFragmentTest {
    private final MemberTestSession session = new MemberTestSession();

    public CnOneKeyLoginFragmentTest() throws Exception {
    }

    @After
    public void tearDown() throws Exception {
        UMVerifyHelper.setHostSim(null, null, null, null);
        AliUserLogin.setLoginAppreanceExtions(null);
        PreferenceHelper.resetCache();
        // the Umeng SDK stays started in this process: the next test's process starts without it
        setStatic(UMConfigure.class, "initialized", false);
        setStatic(UMConfigure.class, "channel", null);
        setStatic(UmengSdkInitializer.class, "initialized", false);
        session.close();
    }

    private static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    @Test
    public void simNumberSignsInWithOneKey() throws Exception {
        // PreferenceHelper may still hold, weakly, an earlier test's preferences: the consent would go
        // there and be lost when a collection clears it before the one-key prefetch reads it back
        PreferenceHelper.resetCache();
        new PrivacyControlImpl().onPrivacyAgreed(RuntimeEnvironment.getApplication());
        UMVerifyHelper.setHostSim("13800138000", "CMCC", "中国移动认证服务条款", "https://carrier.example/terms");
        CnOneKeyLoginFragment guide = openGuide();
        TextView number = guide.requireView().findViewById(R.id.cn_onekey_mask_number);
        waitFor(() -> "138****8000".contentEquals(number.getText()));
        assertEquals("138****8000", number.getText().toString());

        ((Checkable) guide.requireView().findViewById(R.id.onekey_agreement_checkbox)).setChecked(true);
        tapMainButton(guide);
        waitFor(Login::checkSessionValid);

        assertTrue(Login.checkSessionValid());
        assertEquals(session.members.aliIdOfMobile("13800138000"), Login.getUserId());
        // the member module holds the signed-in account, as after the other sign-ins
        waitFor(() -> MemberInterface.getInstance().hasAccountLogin());
        assertTrue(MemberInterface.getInstance().isLoggedIn());
        // the carrier number is the account's bound mobile: Work home does not ask to bind one
        assertTrue(new DefaultMobileBindApi().getBindStatus("en").getDataAsJsonString().contains("\"mobileBound\":true"));

        // signed out, a second sign-in in the same process: the page shows the cached number, which signs in
        String aliId = Login.getUserId();
        Login.logout();
        guide = openGuide();
        TextView again = guide.requireView().findViewById(R.id.cn_onekey_mask_number);
        assertEquals("138****8000", again.getText().toString());
        ((Checkable) guide.requireView().findViewById(R.id.onekey_agreement_checkbox)).setChecked(true);
        tapMainButton(guide);
        waitFor(Login::checkSessionValid);
        assertTrue(Login.checkSessionValid());
        assertEquals(aliId, Login.getUserId());
    }

    private AliUserLoginActivity page;

    /** The sign-in route with the app's own login appearance (MemberInterfaceImpl.initLoginAppearance). */
    private CnOneKeyLoginFragment openGuide() throws Exception {
        AccioMemberRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://signin");
        Robolectric.buildActivity(ActivityMemberSignIn.class, shadowOf(from).getNextStartedActivity()).setup();
        Intent[] login = new Intent[1];
        waitFor(() -> (login[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        page = Robolectric.buildActivity(AliUserLoginActivity.class, login[0]).setup().get();
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("aliuser_guide") != null);
        CnOneKeyLoginFragment guide =
                (CnOneKeyLoginFragment) page.getSupportFragmentManager().findFragmentByTag("aliuser_guide");
        assertNotNull(guide);
        return guide;
    }

    @Test
    public void withoutSimTheMainButtonFallsBackToMobileCodeLogin() throws Exception {
        PreferenceHelper.resetCache();
        new PrivacyControlImpl().onPrivacyAgreed(RuntimeEnvironment.getApplication());
        CnOneKeyLoginFragment guide = openGuide();
        waitFor(() -> false);
        // no number to offer: the main button leads to the mobile login
        assertTrue(android.text.TextUtils.isEmpty(((TextView) guide.requireView().findViewById(R.id.cn_onekey_mask_number)).getText()));

        tapMainButton(guide);
        waitFor(() -> page.getSupportFragmentManager().findFragmentByTag("aliuser_login") != null);

        // the app's password/code page opens on its mobile-number code login
        androidx.fragment.app.Fragment mobile = page.getSupportFragmentManager().findFragmentByTag("aliuser_login");
        assertTrue(mobile instanceof FragmentCustomLogin);
        assertEquals("mobile", page.getIntent().getStringExtra("loginIdentifierType"));
        assertEquals(android.view.View.VISIBLE, mobile.requireView().findViewById(R.id.aliuser_id_account_email_with_code).getVisibility());
        assertFalse(Login.checkSessionValid());

        // a number typed there gets its code and signs in with it
        android.view.View form = mobile.requireView();
        ((Checkable) form.findViewById(R.id.checkbox_second_agreement)).setChecked(true);
        ((TextView) form.findViewById(R.id.aliuser_id_account_email_with_code)).setText("13998765432");
        form.findViewById(R.id.aliuser_id_account_email_send_code_btn).performClick();
        waitFor(() -> session.members.codeSentToMobile("13998765432") != null
                && form.findViewById(R.id.verify_code_layout).getVisibility() == android.view.View.VISIBLE);
        ((TextView) form.findViewById(R.id.et_verification_code)).setText(session.members.codeSentToMobile("13998765432"));
        waitFor(Login::checkSessionValid);
        assertTrue(Login.checkSessionValid());
        assertEquals(session.members.aliIdOfMobile("13998765432"), Login.getUserId());
    }

    /** Taps the main button as a user can: once its 500 ms guard since the last accepted tap has passed (real clock). */
    private static void tapMainButton(CnOneKeyLoginFragment guide) throws InterruptedException {
        while (System.currentTimeMillis() - AppUtilsKt.getLastClickTime() < 500) {
            Thread.sleep(20);
        }
        guide.requireView().findViewById(R.id.cn_onekey_main_btn).performClick();
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
