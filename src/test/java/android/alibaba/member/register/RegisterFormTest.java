package android.alibaba.member.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.alibaba.member.activity.EmailVerifyActivity;
import android.alibaba.member.fragment.CustomRegForeignFragment;
import android.alibaba.member.interfaceimpl.MemberInterfaceImpl;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ali.user.mobile.icbu.login.ui.AliUserLoginActivity;
import com.ali.user.mobile.icbu.navigation.NavigatorManager;
import com.ali.user.mobile.icbu.register.ui.form.AliUserRegisterActivity;
import com.alibaba.intl.android.material.dialog.DialogAction;
import com.alibaba.intl.android.material.dialog.MaterialDialog;
import com.alibaba.intl.android.routes.AccioMemberRouteProvider;
import com.galnetra.android.app.R;
import com.taobao.login4android.Login;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

/**
 * J028: the e-mail verified by the register code goes on to the register form, whose submit
 * registers the account on the gateway and signs it in; an e-mail that has an account gets the
 * form's sign-in dialog, and the form's own checks keep a weak password from being sent.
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
        MemberInterfaceImpl.initLoginAppearance();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void verifiedEmailRegistersAndSignsIn() throws Exception {
        AliUserRegisterActivity page = openForm(NEW_EMAIL);
        CustomRegForeignFragment form = form(page);
        fill(form, "Nora", "Newman", PASSWORD);
        assertTrue(form.requireView().findViewById(R.id.aliuser_register_submit_btn).isEnabled());
        form.requireView().findViewById(R.id.aliuser_register_submit_btn).performClick();
        waitFor(Login::checkSessionValid);

        String aliId = session.members.aliIdOf(NEW_EMAIL);
        assertNotNull(aliId);
        assertEquals("Nora", session.members.account(aliId).getString("firstName"));
        assertTrue(Login.checkSessionValid());
        assertEquals(aliId, Login.getUserId());
        waitFor(page::isFinishing);
        assertTrue(page.isFinishing());
    }

    @Test
    public void registeredEmailGetsTheSignInDialog() throws Exception {
        AliUserRegisterActivity page = openForm(MemberTestSession.EMAIL);
        CustomRegForeignFragment form = form(page);
        fill(form, "Ann", "Again", PASSWORD);
        form.requireView().findViewById(R.id.aliuser_register_submit_btn).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);

        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(hasText(dialog.getView(), "This email is already registered. Please sign in."));
        assertFalse(Login.checkSessionValid());
        assertTrue(form.requireView().findViewById(R.id.aliuser_register_first_name_et).isEnabled());

        shadowOf(page).clearNextStartedActivities();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        Intent login = shadowOf(page).getNextStartedActivity();
        assertEquals(AliUserLoginActivity.class.getName(), login.getComponent().getClassName());
    }

    @Test
    public void weakPasswordIsFlaggedAndCannotBeSubmitted() throws Exception {
        AliUserRegisterActivity page = openForm(NEW_EMAIL);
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

    /**
     * The verify-email step (the page mails a code for the e-mail's token, the mailed code is
     * entered), then the register page opened with the verified e-mail and the sessionId the verify
     * answered, as the page's target gets them.
     */
    private AliUserRegisterActivity openForm(String email) throws Exception {
        String token = session.members.issueEmailToken(email);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://nativeVerifyEmail?email=" + Uri.encode(email)
                + "&sendCodeToken=" + token + "&actionType=register&targetUrl=" + Uri.encode("https://login.example/register"));
        EmailVerifyActivity verify =
                Robolectric.buildActivity(EmailVerifyActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        waitFor(() -> session.members.codeSentTo(email) != null);
        ((EditText) verify.findViewById(R.id.etCode)).setText(session.members.codeSentTo(email));
        verify.findViewById(R.id.btnContinue).performClick();
        waitFor(verify::isFinishing);
        Intent target = shadowOf(verify).getNextStartedActivity();
        Uri verified = target.getData();
        assertEquals(email, verified.getQueryParameter("email"));

        Intent extras = new Intent();
        extras.putExtra("PARAM_EMAIL", verified.getQueryParameter("email"));
        extras.putExtra("sessionId", verified.getQueryParameter("sessionId"));
        NavigatorManager.getInstance().navToRegisterTargetPage(from, "emailVerify", extras);
        Intent register = shadowOf(from).getNextStartedActivity();
        assertEquals(AliUserRegisterActivity.class.getName(), register.getComponent().getClassName());
        AliUserRegisterActivity page = Robolectric.buildActivity(AliUserRegisterActivity.class, register).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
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
