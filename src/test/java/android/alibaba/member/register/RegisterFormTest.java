package android.alibaba.member.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.alibaba.member.activity.EmailVerifyActivity;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.fragment.CustomRegForeignFragment;
import android.alibaba.member.interfaceimpl.MemberInterfaceImpl;
import android.alibaba.member.sdk.biz.BizMember;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.alibaba.support.base.dialog.LoadingDialog;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ali.user.mobile.icbu.login.ui.AliUserLoginActivity;
import com.ali.user.mobile.icbu.register.ui.form.AliUserRegisterActivity;
import com.alibaba.intl.android.material.dialog.DialogAction;
import com.alibaba.intl.android.material.dialog.MaterialDialog;
import com.alibaba.intl.android.routes.AccioMemberRouteProvider;
import com.alibaba.intl.android.routes.AliUserSDKUIForICBURouteProvider;
import com.galnetra.android.app.R;
import com.taobao.android.sns4android.alibaba.AlibabaSignInHelper;
import com.taobao.login4android.Login;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubs.gateway.SnsLoginApi;
import unnamed.RegisterAtmosphereManager;

/**
 * J028: from the sign-in entry (the signin route, the CN guide's e-mail channel, the password
 * page's "join for free" tip) the register page opens on its e-mail step; the e-mail goes to the
 * app's verify page with the gateway's send-code token, the mailed code verifies it, and the verify
 * page's target opens the register form with the e-mail and sessionId, whose submit registers the
 * account on the gateway and signs it in, the member module included. An e-mail that has an account gets the form's sign-in
 * dialog, and the form's own checks keep a weak password from being sent. The register page's
 * atmosphere, asked for again while the sign-in page's preload runs, reaches both callers.
 */
@RunWith(RobolectricTestRunner.class)
public class RegisterFormTest {
    private static final String NEW_EMAIL = "new.buyer@example.com";
    private static final String PASSWORD = "Fresh2024";

    private MemberTestSession session;

    @Before
    public void setUp() throws Exception {
        session = new MemberTestSession();
        AccioMemberRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        AliUserSDKUIForICBURouteProvider.registerRouteProvider(RouteConfig.getInstance());
        MemberInterfaceImpl.initLoginAppearance();
    }

    @After
    public void tearDown() {
        AlibabaSignInHelper.setHostToken(null);
        session.close();
    }

    @Test
    public void signInPageJoinTipRegistersThroughTheEmailStepAndSignsIn() throws Exception {
        AliUserLoginActivity login = session.openSignInGuide();
        login.getSupportFragmentManager().findFragmentByTag("aliuser_guide").requireView()
                .findViewById(R.id.aliuser_oauth_2_layout).performClick();
        waitFor(() -> login.getSupportFragmentManager().findFragmentByTag("aliuser_login") != null);
        View loginPage = login.getSupportFragmentManager().findFragmentByTag("aliuser_login").requireView();
        drainStarted();
        loginPage.findViewById(R.id.aliuser_fragment_member_signin_join_for_free_tip_tv).performClick();
        AliUserRegisterActivity emailStep = Robolectric.buildActivity(AliUserRegisterActivity.class,
                nextStarted(AliUserRegisterActivity.class)).setup().get();
        assertNull(emailStep.getSupportFragmentManager().findFragmentByTag("aliuser_register"));

        // a malformed address keeps continue off
        EditText email = emailStep.findViewById(R.id.aliuser_register_email_et);
        email.setText("new.buyer@");
        assertFalse(emailStep.findViewById(R.id.aliuser_register_email_continue_btn).isEnabled());

        AliUserRegisterActivity page = openForm(emailStep, NEW_EMAIL);
        CustomRegForeignFragment form = form(page);
        fill(form, "Nora", "Newman", PASSWORD);
        assertTrue(form.requireView().findViewById(R.id.aliuser_register_submit_btn).isEnabled());
        form.requireView().findViewById(R.id.aliuser_register_submit_btn).performClick();
        waitFor(() -> Login.checkSessionValid() && page.isFinishing());

        String aliId = session.members.aliIdOf(NEW_EMAIL);
        assertNotNull(aliId);
        assertEquals("Nora", session.members.account(aliId).getString("firstName"));
        assertTrue(Login.checkSessionValid());
        assertEquals(aliId, Login.getUserId());
        // the register pages and the login page close on the sign-in; the sign-in page answers OK
        assertTrue(page.isFinishing());
        assertTrue(emailStep.isFinishing());
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(session.signInPage.get()).getResultCode());
        // the member module has the new account too (the form's sign-in passes its
        // beforeLoginSuccess, which tells BizMember before completing), and the loading is gone
        assertTrue(MemberInterface.getInstance().hasAccountLogin());
        AccountInfo account = BizMember.getInstance().getAccountInfoWithSid();
        assertEquals(NEW_EMAIL, account.email);
        assertEquals(aliId, account.aliId);
        boolean loadingShown = false;
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            if (shown instanceof LoadingDialog) {
                loadingShown = true;
                assertFalse(shown.isShowing());
            }
        }
        assertTrue(loadingShown);
    }

    /**
     * A social account with no e-mail (the guide's Alibaba button; the gateway asks to register it)
     * opens the same e-mail step; the account goes through the verify page to the form, which
     * registers it bound to its platform and signs it in.
     */
    @Test
    public void socialAccountRegistersBoundToItsPlatform() throws Exception {
        SnsLoginApi sns = session.gateway.api(SnsLoginApi.SNS_LOGIN);
        AlibabaSignInHelper.setHostToken(sns.issueToken("alibaba", "ali-9", null, "Sam", "Social"));
        AliUserLoginActivity login = session.openSignInGuide();
        View guide = login.getSupportFragmentManager().findFragmentByTag("aliuser_guide").requireView();
        ((android.widget.Checkable) guide.findViewById(R.id.onekey_agreement_checkbox)).setChecked(true);
        drainStarted();
        guide.findViewById(R.id.aliuser_oauth_1_layout).performClick();
        AliUserRegisterActivity page = openForm(Robolectric.buildActivity(AliUserRegisterActivity.class,
                nextStarted(AliUserRegisterActivity.class)).setup().get(), NEW_EMAIL);
        CustomRegForeignFragment form = form(page);
        assertEquals("Sam", ((EditText) form.requireView().findViewById(R.id.aliuser_register_first_name_et)).getText().toString());
        fill(form, "Sam", "Social", PASSWORD);
        form.requireView().findViewById(R.id.aliuser_register_submit_btn).performClick();
        waitFor(() -> Login.checkSessionValid() && page.isFinishing());

        String aliId = session.members.aliIdOf(NEW_EMAIL);
        assertEquals(aliId, Login.getUserId());
        assertTrue(MemberInterface.getInstance().hasAccountLogin());
        assertTrue(session.members.account(aliId).getJSONArray("snsTypes").contains("alibaba"));
    }

    @Test
    public void registeredEmailGetsTheSignInDialog() throws Exception {
        AliUserRegisterActivity page = openForm(openRegisterPage(), MemberTestSession.EMAIL);
        CustomRegForeignFragment form = form(page);
        fill(form, "Ann", "Again", PASSWORD);
        form.requireView().findViewById(R.id.aliuser_register_submit_btn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(hasText(dialog.getView(), "This email is already registered. Please sign in."));
        assertFalse(Login.checkSessionValid());
        assertTrue(form.requireView().findViewById(R.id.aliuser_register_first_name_et).isEnabled());

        drainStarted();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        assertNotNull(nextStarted(AliUserLoginActivity.class));
    }

    @Test
    public void weakPasswordIsFlaggedAndCannotBeSubmitted() throws Exception {
        AliUserRegisterActivity page = openForm(openRegisterPage(), NEW_EMAIL);
        CustomRegForeignFragment form = form(page);
        View root = form.requireView();
        View submit = root.findViewById(R.id.aliuser_register_submit_btn);
        EditText password = root.findViewById(R.id.aliuser_register_password_et);

        password.requestFocus();
        fill(form, "Nora", "Newman", "onlyletters");
        root.findViewById(R.id.aliuser_register_first_name_et).requestFocus();
        shadowOf(Looper.getMainLooper()).idle();

        // leaving the password field shows its rules: the length passes, letters-only fails
        assertEquals(View.VISIBLE, root.findViewById(R.id.id_pev_register_form).getVisibility());
        int error = page.getColor(R.color.color_standard_F2_1);
        assertEquals(error, ((TextView) root.findViewById(R.id.id_tv_item_pe_2)).getCurrentTextColor());
        assertFalse(error == ((TextView) root.findViewById(R.id.id_tv_item_pe_1)).getCurrentTextColor());
        assertFalse(submit.isEnabled());

        password.setText(PASSWORD);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(submit.isEnabled());
        assertNull(session.members.aliIdOf(NEW_EMAIL));
        assertFalse(Login.checkSessionValid());
    }

    /** The register page as the member facade opens it (MemberInterface.openRegisterPage): its e-mail step. */
    @Test
    public void formShowsItsAgreementBackButtonAndFlag() throws Exception {
        View root = form(openForm(openRegisterPage(), NEW_EMAIL)).requireView();
        String agreement = "I agree to the Terms of Use and the Privacy Policy.";
        waitFor(() -> hasText(root.findViewById(R.id.signup_privacy_widget), agreement));
        assertTrue(hasText(root.findViewById(R.id.signup_privacy_widget), agreement));
        assertNotNull(((android.widget.ImageView) root.findViewById(R.id.aliuser_custom_sign_back)).getDrawable());
        assertNotNull(root.findViewById(R.id.aliuser_country_flag_iv).getBackground());
        // a tap on the password's toggle shows the password, and the toggle's word changes with it
        EditText password = root.findViewById(R.id.aliuser_register_password_et);
        int hidden = shadowOf(password.getCompoundDrawablesRelative()[2]).getCreatedFromResId();
        int[] at = new int[2];
        password.getLocationOnScreen(at);
        password.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_UP, at[0] + password.getRight() - 1, at[1] + 1, 0));
        assertNotEquals(hidden, shadowOf(password.getCompoundDrawablesRelative()[2]).getCreatedFromResId());
    }

    @Test
    public void atmosphereAskedForAgainWhileLoadingReachesBothCallers() throws Exception {
        RegisterAtmosphereManager atmosphere = RegisterAtmosphereManager.getInstance();
        // a fetch an earlier test left unanswered (its answer dropped with the main looper) as a fresh process has it
        java.lang.reflect.Field loading = RegisterAtmosphereManager.class.getDeclaredField("loading");
        loading.setAccessible(true);
        loading.setBoolean(atmosphere, false);
        atmosphere.reset();
        String[] answers = new String[2];

        atmosphere.preload(null, "signin", "", result -> answers[0] = result);
        atmosphere.preload(null, "signin", "", result -> answers[1] = result);
        waitFor(() -> answers[0] != null && answers[1] != null);

        assertNotNull(answers[0]);
        assertEquals(answers[0], answers[1]);
    }

    private AliUserRegisterActivity openRegisterPage() throws Exception {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        drainStarted();
        MemberInterface.getInstance().openRegisterPage(from);
        return Robolectric.buildActivity(AliUserRegisterActivity.class, nextStarted(AliUserRegisterActivity.class)).setup().get();
    }

    /**
     * The e-mail step (the gateway hands the e-mail's send-code token and the verify page opens),
     * the verify page (the page mails a code, the mailed code is entered), then the register page
     * the verify page's target opens with the verified e-mail and sessionId.
     */
    private AliUserRegisterActivity openForm(AliUserRegisterActivity emailStep, String email) throws Exception {
        drainStarted();
        ((EditText) emailStep.findViewById(R.id.aliuser_register_email_et)).setText(email);
        View next = emailStep.findViewById(R.id.aliuser_register_email_continue_btn);
        assertTrue(next.isEnabled());
        next.performClick();
        Intent verifyIntent = nextStarted(EmailVerifyActivity.class);
        assertEquals("register", verifyIntent.getData().getQueryParameter("actionType"));
        EmailVerifyActivity verify = Robolectric.buildActivity(EmailVerifyActivity.class, verifyIntent).setup().get();
        waitFor(() -> session.members.codeSentTo(email) != null);
        ((EditText) verify.findViewById(R.id.etCode)).setText(session.members.codeSentTo(email));
        verify.findViewById(R.id.btnContinue).performClick();
        waitFor(verify::isFinishing);
        Intent register = nextStarted(AliUserRegisterActivity.class);
        assertEquals(email, register.getData().getQueryParameter("email"));
        AliUserRegisterActivity page = Robolectric.buildActivity(AliUserRegisterActivity.class, register).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(form(page));
        return page;
    }

    private static void drainStarted() {
        while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
            // earlier pages' starts are not this step's
        }
    }

    /** The next page started for this class (other starts on the way are passed over). */
    private static Intent nextStarted(Class<?> page) throws InterruptedException {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            Intent next;
            while (found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
                if (next.getComponent() != null && page.getName().equals(next.getComponent().getClassName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        assertNotNull(page.getSimpleName() + " not started", found[0]);
        return found[0];
    }

    private static CustomRegForeignFragment form(AliUserRegisterActivity page) {
        return (CustomRegForeignFragment) page.getSupportFragmentManager().findFragmentByTag("aliuser_register");
    }

    private static void fill(CustomRegForeignFragment form, String firstName, String lastName, String password) {
        ((EditText) form.requireView().findViewById(R.id.aliuser_register_first_name_et)).setText(firstName);
        ((EditText) form.requireView().findViewById(R.id.aliuser_register_last_name_et)).setText(lastName);
        ((EditText) form.requireView().findViewById(R.id.aliuser_register_password_et)).setText(password);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static boolean hasText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return true;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (hasText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
