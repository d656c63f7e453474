package com.ali.user.mobile.icbu.login.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static android.alibaba.member.MemberTestSession.await;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.alibaba.member.base.MemberInterface;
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
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import unnamed.PrivacyControlImpl;

/**
 * J022/J023: the sign-in route (enalibaba://signin) hands the sign-in to MemberInterfaceImpl, which
 * opens the login SDK's page (AliUserLoginActivity with the app's guide and password page). Once the
 * login agreement is accepted, an e-mail and password the gateway knows sign in (session kept, the
 * page closes, the sign-in page answers OK, PoseidonModule hears of it: J103);
 * a wrong password shows the sign-in failure and signs nobody in. A disabled account gets the
 * account-status dialog, whose button opens the unlock page the gateway names; a wrong password of
 * an account that also has a social sign-in gets the dialog that offers its other channels.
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

    private AliUserLoginFragment openLoginPage() throws Exception {
        AliUserLoginActivity page = session.openSignInGuide();
        // the CN app's page opens on the one-key guide; its e-mail channel (second slot) leads to the password page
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
        assertEquals(Activity.RESULT_OK, shadowOf(session.signInPage.get()).getResultCode());
        // J103: the sign-in reaches PoseidonModule, which sends the member id with every gateway call
        await(() -> SourcingInterceptor.getMtopRequestHeaders().containsKey("x-mid"));
        assertEquals(MemberInterface.getInstance().getMemberId(), SourcingInterceptor.getMtopRequestHeaders().get("x-mid"));
    }

    /** A toast with this text shows: a plain one, or the app's own toast drawn in the page's window. */
    private static boolean toastShown(String text) {
        if (ShadowToast.showedToast(text)) {
            return true;
        }
        for (android.view.View view : windowViews()) {
            if (viewHasText(view, text)) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private static java.util.List<android.view.View> windowViews() {
        try {
            Class<?> global = Class.forName("android.view.WindowManagerGlobal");
            Object instance = global.getMethod("getInstance").invoke(null);
            java.lang.reflect.Field views = global.getDeclaredField("mViews");
            views.setAccessible(true);
            return new java.util.ArrayList<>((java.util.List<android.view.View>) views.get(instance));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static String shownToasts() {
        StringBuilder all = new StringBuilder();
        for (android.view.View view : windowViews()) {
            all.append('[').append(view).append(']');
        }
        return all.toString();
    }

    private static boolean viewHasText(android.view.View view, String text) {
        if (view instanceof android.widget.TextView && text.contentEquals(((android.widget.TextView) view).getText())) {
            return true;
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (viewHasText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void wrongInputOnThePasswordPageShowsWhatTheCodeShows() throws Exception {
        AliUserLoginFragment fragment = openLoginPage();
        android.view.View page = fragment.requireView();
        EditText account = page.findViewById(R.id.aliuser_id_account_frag_member_signin_et);
        EditText password = page.findViewById(R.id.aliuser_id_password_frag_member_signin_et);
        android.view.View loginButton = page.findViewById(R.id.aliuser_id_sign_frag_member_signin_btn);
        android.widget.TextView emailWarning = page.findViewById(R.id.id_aliuser_email_verify_result);

        // the password's toggle shows its word before the first tap
        assertNotNull(((android.widget.ImageView) page.findViewById(R.id.aliuser_id_show_password_frag_member_signin_btn)).getDrawable());
        // no e-mail: the button stays off
        password.setText(MemberTestSession.PASSWORD);
        assertFalse(loginButton.isEnabled());
        // a mistyped mail domain: the warning names the address meant and the button stays off
        account.setText("buyer@gmial.com");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.VISIBLE, emailWarning.getVisibility());
        assertEquals(fragment.getString(R.string.login_email_suffix_suggest, "buyer@gmail.com"), emailWarning.getText().toString());
        assertFalse(loginButton.isEnabled());
        // the right address clears the warning
        account.setText(MemberTestSession.EMAIL);
        password.setText(MemberTestSession.PASSWORD);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(android.view.View.GONE, emailWarning.getVisibility());
        assertTrue(loginButton.isEnabled());

        // a wrong password: the sign-in failure, nobody signed in
        String failed = fragment.getString(R.string.login_fail);
        signIn(fragment, MemberTestSession.EMAIL, "wrong-password");
        await(() -> toastShown(failed));
        assertTrue(toastShown(failed));
        assertFalse(Login.checkSessionValid());
        assertFalse(fragment.requireActivity().isFinishing());
    }

    @Test
    public void okOnTheWrongPasswordDialogClearsThePasswordForTheNextTry() throws Exception {
        AliUserLoginFragment fragment = openLoginPage();
        EditText password = fragment.requireView().findViewById(R.id.aliuser_id_password_frag_member_signin_et);
        signIn(fragment, MemberTestSession.EMAIL, "wrong-password");
        await(() -> org.robolectric.shadows.ShadowDialog.getLatestDialog() instanceof com.alibaba.intl.android.material.dialog.MaterialDialog
                && org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        com.alibaba.intl.android.material.dialog.MaterialDialog dialog =
                (com.alibaba.intl.android.material.dialog.MaterialDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog();
        // the dialog says what is wrong in a sentence
        assertTrue(textsOf(dialog.getView()).contains("The password is wrong. Check it and try again."));
        dialog.getActionButton(com.alibaba.intl.android.material.dialog.DialogAction.NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", password.getText().toString());

        // the right password typed afresh signs in
        signIn(fragment, MemberTestSession.EMAIL, MemberTestSession.PASSWORD);
        await(() -> Login.checkSessionValid() && fragment.requireActivity().isFinishing());
        assertTrue(Login.checkSessionValid());
        assertEquals(session.aliId, Login.getUserId());
    }

    @Test
    public void emailCodeLoginChecksTheAddressAndTheCodeThenSignsIn() throws Exception {
        AliUserLoginFragment fragment = openLoginPage();
        android.view.View page = fragment.requireView();
        page.findViewById(R.id.aliuser_id_switch_code_tv).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        EditText identifier = page.findViewById(R.id.aliuser_id_account_email_with_code);
        android.view.View send = page.findViewById(R.id.aliuser_id_account_email_send_code_btn);

        // the agreement is asked for first, then the address is checked: empty, then malformed
        identifier.setText("");
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toastShown(fragment.getString(R.string.login_email_required_cn)));
        identifier.setText("buyer-at-example");
        send.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toastShown(fragment.getString(R.string.login_email_invalid_cn)));
        assertTrue(session.members.codeSentTo(MemberTestSession.EMAIL) == null);

        // a right address: the gateway mails a code and the page asks for it
        identifier.setText(MemberTestSession.EMAIL);
        send.performClick();
        await(() -> session.members.codeSentTo(MemberTestSession.EMAIL) != null
                && page.findViewById(R.id.verify_code_layout).getVisibility() == android.view.View.VISIBLE);
        String code = session.members.codeSentTo(MemberTestSession.EMAIL);
        assertNotNull(code);
        assertEquals(android.view.View.VISIBLE, page.findViewById(R.id.verify_code_layout).getVisibility());

        // a wrong six-digit code: the field is cleared for another try, nobody signed in (the code
        // error toast goes through the app's toast, which keeps the first test application it saw)
        EditText codeField = page.findViewById(R.id.et_verification_code);
        String wrong = code.equals("000000") ? "111111" : "000000";
        codeField.setText(wrong);
        await(() -> codeField.getText().length() == 0);
        assertEquals("", codeField.getText().toString());
        assertFalse(Login.checkSessionValid());

        // the mailed code signs the account in and the page closes
        codeField.setText(code);
        await(() -> Login.checkSessionValid() && fragment.requireActivity().isFinishing());
        assertTrue(Login.checkSessionValid());
        assertEquals(MemberTestSession.EMAIL, Login.getEmail());
        assertEquals(session.aliId, Login.getUserId());
        assertTrue(fragment.requireActivity().isFinishing());
    }

    /** The dialog now showing that holds this view (the app's dialogs are MaterialDialogs). */
    private static android.app.Dialog shownDialogWith(int viewId) {
        android.app.Dialog dialog = org.robolectric.shadows.ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(viewId) != null ? dialog : null;
    }

    @Test
    public void disabledAccountGetsTheStatusDialogWhoseButtonOpensTheUnlockPage() throws Exception {
        session.members.setPersonStatus(MemberTestSession.EMAIL, "disabled");
        AliUserLoginFragment fragment = openLoginPage();
        signIn(fragment, MemberTestSession.EMAIL, MemberTestSession.PASSWORD);
        await(() -> shownDialogWith(R.id.account_status_agree_btn) != null);

        android.app.Dialog dialog = shownDialogWith(R.id.account_status_agree_btn);
        assertNotNull(dialog);
        assertFalse(Login.checkSessionValid());
        assertFalse(toastShown(fragment.getString(R.string.login_fail)));

        // its button asks the gateway for the account's status and opens the page that unlocks it
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        dialog.findViewById(R.id.account_status_agree_btn).performClick();
        Intent[] opened = new Intent[1];
        await(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(opened[0]);
        // the app's web page, on the url the gateway answered
        assertEquals(android.alibaba.support.hybird.CommonHybridActivity.class.getName(), opened[0].getComponent().getClassName());
        com.alibaba.android.intl.hybrid.models.HybridRequest page =
                (com.alibaba.android.intl.hybrid.models.HybridRequest) opened[0].getSerializableExtra("_extra_hybrid_request");
        assertEquals(session.members.unlockPage(session.aliId), page.mUrl);
        assertFalse(dialog.isShowing());
        assertFalse(Login.checkSessionValid());
    }

    @Test
    public void wrongPasswordOfAnAccountWithASocialLoginOffersTheOtherChannels() throws Exception {
        // the account also signs in with Google
        session.members.linkSocialLogin(MemberTestSession.EMAIL, "Google");
        AliUserLoginFragment fragment = openLoginPage();
        signIn(fragment, MemberTestSession.EMAIL, "wrong-password");
        await(() -> shownDialogWith(R.id.btn_recommend_get_code) != null);

        android.app.Dialog dialog = shownDialogWith(R.id.btn_recommend_get_code);
        assertNotNull(dialog);
        assertFalse(Login.checkSessionValid());
        android.widget.TextView title = dialog.findViewById(R.id.tv_recommend_tip_middle);
        assertEquals("Wrong password. This account can also sign in another way.", title.getText().toString());
        // the CN build offers no Google sign-in: of the two channels only the e-mail code's tip shows
        assertEquals(android.view.View.GONE, dialog.findViewById(R.id.btn_recommend_action_google).getVisibility());
        assertEquals(android.view.View.VISIBLE, dialog.findViewById(R.id.tv_recommend_tip_get_code).getVisibility());

        // the tip opens the e-mail code login for the account's masked address
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        dialog.findViewById(R.id.tv_recommend_tip_get_code).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(fragment.requireActivity()).getNextStartedActivity();
        assertNotNull(opened);
        assertEquals(AliUserEmailLoginActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("b***@example.com", opened.getStringExtra("loginFrom"));
        assertFalse(dialog.isShowing());
    }

    @Test
    public void snackbarActionOnTheLoginPageRunsTheCallersListener() throws Exception {
        AliUserLoginActivity page = session.openSignInGuide();
        boolean[] tapped = {false};
        page.snackBar(page.findViewById(android.R.id.content), "No connection",
                com.google.android.material.snackbar.Snackbar.LENGTH_INDEFINITE, "Retry", v -> tapped[0] = true);
        shadowOf(Looper.getMainLooper()).idle();

        page.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertTrue(tapped[0]);
    }

    private static java.util.List<String> textsOf(android.view.View view) {
        java.util.List<String> texts = new java.util.ArrayList<>();
        if (view instanceof android.widget.TextView) {
            texts.add(((android.widget.TextView) view).getText().toString());
        } else if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                texts.addAll(textsOf(((android.view.ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
