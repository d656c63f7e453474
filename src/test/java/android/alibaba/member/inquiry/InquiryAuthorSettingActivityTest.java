/*
 * Tests the inquiry channel settings page reached from the account screen: connecting Gmail
 * through a Google sign-in result, disconnecting it, refusing a consent that lacks a needed scope,
 * and a Gmail auth page that is recreated while the sign-in is pending. Each test signs in through
 * MemberTestSession and reaches the page through the real routes. It then feeds the page a sign-in
 * result built by GoogleSignInHost around a code minted by the gateway's mail OAuth stub. Finally
 * it checks both the page's views and the grant that the stub recorded. The main looper is idled
 * with waitFor so that the exchange and UI updates run before each assertion.
 */
package android.alibaba.member.inquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.alibaba.member.base.MemberInterface;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.intl.android.routes.AccioMemberRouteProvider;
import com.alibaba.intl.android.toggle.DPLSwitch;
import com.galnetra.android.app.R;
import com.galnetra.android.dialog.inquiry.GmailAuthActivity;
import com.galnetra.android.home.settings.account.AccountActivity;
import com.galnetra.android.routes.AccioMainRouteProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import stubs.gateway.MailOAuthApis;

/**
 * J039: from the account screen (route accioAccount) the "Inquiry accounts" entry opens the inquiry
 * channel settings; turning Gmail on runs the app's Google sign-in (GmailAuthHelper), the server
 * auth code the sign-in host hands back is exchanged at the gateway, and the page shows Gmail on
 * with the address; disconnecting withdraws it. A consent without the Gmail permissions is refused.
 * The inquiry's Gmail page, recreated while Google's sign-in is open, closes on the sign-in's outcome.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = GoogleSignInHost.PlayServicesPresent.class,
        instrumentedPackages = "com.google.android.gms.common.GooglePlayServicesUtilLight")
public class InquiryAuthorSettingActivityTest {
    private static final String MAIL = "buyer.mail@gmail.com";
    private final MemberTestSession session = new MemberTestSession();
    /**
     * Gateway stub for the mail OAuth callback, shared with the session: issueCode mints a code
     * tied to an address and scopes, and grantOf reads back what the page stored for an account,
     * provider and purpose.
     */
    private final MailOAuthApis oauth = session.gateway.api(MailOAuthApis.OAUTH_CALLBACK);

    public InquiryAuthorSettingActivityTest() throws Exception {
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void connectsGmailThroughGoogleSignInAndDisconnects() throws Exception {
        InquiryAuthorSettingActivity page = openFromAccount();
        DPLSwitch gmail = page.findViewById(R.id.inquiry_setting_switch_gmail);
        TextView account = page.findViewById(R.id.inquiry_setting_gmail_account);
        assertFalse(gmail.isChecked());

        Intent signIn = tapGmail(page);
        // The result is delivered for the exact intent the page started, with an account that
        // grants both Gmail scopes, so the page exchanges the code and turns the switch on.
        shadowOf(page).receiveResult(signIn, Activity.RESULT_OK, GoogleSignInHost.signedIn(MAIL,
                oauth.issueCode(MAIL, MailOAuthApis.GMAIL_READONLY, MailOAuthApis.GMAIL_SEND),
                MailOAuthApis.GMAIL_READONLY, MailOAuthApis.GMAIL_SEND));
        waitFor(gmail::isChecked);

        assertTrue(gmail.isChecked());
        assertEquals(MAIL, account.getText().toString());
        // The gateway now holds the address as the account's Google mail grant, so the switch
        // state is backed by a stored grant and not only by the UI.
        assertEquals(MAIL, oauth.grantOf(session.aliId, "google", "mail"));

        // Tapping the container while Gmail is on asks for confirmation first; only the dialog's
        // positive button withdraws the grant.
        page.findViewById(R.id.inquiry_setting_switch_gmail_container).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !gmail.isChecked());

        assertFalse(gmail.isChecked());
        // After disconnecting, the address label is emptied and the gateway grant is gone.
        assertEquals("", account.getText().toString());
        assertNull(oauth.grantOf(session.aliId, "google", "mail"));
    }

    @Test
    public void consentWithoutGmailPermissionsIsRefused() throws Exception {
        InquiryAuthorSettingActivity page = openFromAccount();
        DPLSwitch gmail = page.findViewById(R.id.inquiry_setting_switch_gmail);

        Intent signIn = tapGmail(page);
        // The granted scopes include the read scope but not the send scope, so the one missing
        // Gmail permission is enough for a refusal.
        String[] profileOnly = {"https://www.googleapis.com/auth/userinfo.email", MailOAuthApis.GMAIL_READONLY};
        shadowOf(page).receiveResult(signIn, Activity.RESULT_OK,
                GoogleSignInHost.signedIn(MAIL, oauth.issueCode(MAIL, profileOnly), profileOnly));
        // Idles for the full budget, 100 rounds of 20 ms or about 2 s, so any exchange the page
        // might start has finished before the assertions check that nothing was connected.
        waitFor(() -> false);

        assertFalse(gmail.isChecked());
        assertNull(oauth.grantOf(session.aliId, "google", "mail"));
    }

    @Test
    public void inquiryGmailPageRecreatedDuringSignInClosesOnItsOutcome() throws Exception {
        MemberInterface.getInstance().init(RuntimeEnvironment.getApplication());
        session.signIn();
        // On setup the Gmail auth activity starts Google's sign-in for a result, which the test
        // waits for and checks by its request code.
        ActivityController<GmailAuthActivity> controller = Robolectric.buildActivity(GmailAuthActivity.class).setup();
        ShadowActivity shadow = shadowOf(controller.get());
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        assertEquals(1001, shadow.getNextStartedActivityForResult().requestCode);

        // Recreation stands in for a configuration change while the sign-in is open; the new
        // instance alone then receives the cancelled result and must finish on it.
        GmailAuthActivity recreated = controller.recreate().get();
        shadowOf(recreated).callOnActivityResult(1001, Activity.RESULT_CANCELED, null);
        waitFor(recreated::isFinishing);

        assertTrue(recreated.isFinishing());
    }

    /** Signed in, the account screen opened by its route, and its "Inquiry accounts" entry tapped. */
    private InquiryAuthorSettingActivity openFromAccount() throws Exception {
        // The facade is initialised and the session signed in before routing, so the account
        // screen opens for a signed-in member.
        MemberInterface.getInstance().init(RuntimeEnvironment.getApplication());
        session.signIn();
        // Both providers are registered: "accioAccount" needs the main routes, and the member
        // routes back the pages opened from the account screen.
        AccioMainRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        AccioMemberRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://accioAccount");
        AccountActivity accountPage = Robolectric.buildActivity(AccountActivity.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        accountPage.findViewById(R.id.ll_inquiry_accounts).performClick();
        Intent started = shadowOf(accountPage).getNextStartedActivity();
        assertEquals(InquiryAuthorSettingActivity.class.getName(), started.getComponent().getClassName());
        InquiryAuthorSettingActivity page =
                Robolectric.buildActivity(InquiryAuthorSettingActivity.class, started).setup().get();
        // Idles for the whole 2 s budget so that the page's initial load has settled before the
        // caller taps anything.
        waitFor(() -> false);
        return page;
    }

    /** Taps the Gmail switch; not yet authorised at the gateway, the page starts Google's sign-in. */
    private static Intent tapGmail(InquiryAuthorSettingActivity page) throws InterruptedException {
        ShadowActivity shadow = shadowOf(page);
        // Each call removes one queued for-result intent, so the empty loop drains whatever the
        // page started earlier and leaves the next peek to see only the intent the tap starts.
        while (shadow.getNextStartedActivityForResult() != null) {
            // the pages opened on the way here
        }
        page.findViewById(R.id.inquiry_setting_switch_gmail_container).performClick();
        waitFor(() -> shadow.peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult signIn = shadow.getNextStartedActivityForResult();
        assertEquals(1001, signIn.requestCode);
        return signIn.intent;
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Here the budget is 100 rounds of 20 ms, about 2 s; it ends quietly on timeout and idles
        // once more so work posted by the last round runs.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
