package android.alibaba.member.inquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberManager;
import android.alibaba.member.MemberTestSession;
import android.alibaba.member.options.SNSSignInOption;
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
import com.taobao.android.sns4android.SNSPlatform;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.function.BooleanSupplier;

import stubs.gateway.MailOAuthApis;
import unnamed.MailOAuthApi;

/**
 * J039: after the user authorised Gmail, the inquiry channel settings (route inquiryAuthorSetting)
 * show Gmail on with the authorised address; disconnecting through the confirm dialog withdraws
 * the authorisation at the gateway and turns the switch off.
 */
@RunWith(RobolectricTestRunner.class)
public class InquiryAuthorSettingActivityTest {
    private final MemberTestSession session = new MemberTestSession();

    public InquiryAuthorSettingActivityTest() throws Exception {
    }

    @After
    public void tearDown() {
        MemberManager.setSnsSignInOption(null);
        session.close();
    }

    @Test
    public void showsGmailAuthorisationAndDisconnects() throws Exception {
        session.signIn();
        // the app's login setup: Google among the SNS platforms, with its web client id
        MemberManager.setSnsSignInOption(new SNSSignInOption().setSNSSignInEnabled(true)
                .registerSnsPlatform(SNSPlatform.PLATFORM_GOOGLE, "web-client.apps.googleusercontent.com", null));
        MailOAuthApis oauth = session.gateway.api(MailOAuthApis.OAUTH_CALLBACK);
        assertTrue(MailOAuthApi.getInstance().oauthCallback("google",
                oauth.issueCode("buyer.mail@gmail.com"), "android", "mail").isSuccess());

        AccioMemberRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://inquiryAuthorSetting");
        Intent started = shadowOf(from).getNextStartedActivity();
        InquiryAuthorSettingActivity page =
                Robolectric.buildActivity(InquiryAuthorSettingActivity.class, started).setup().get();
        DPLSwitch gmail = page.findViewById(R.id.inquiry_setting_switch_gmail);
        TextView account = page.findViewById(R.id.inquiry_setting_gmail_account);
        waitFor(() -> gmail.isChecked() && "buyer.mail@gmail.com".contentEquals(account.getText()));
        assertEquals("buyer.mail@gmail.com", account.getText().toString());

        page.findViewById(R.id.inquiry_setting_switch_gmail_container).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !gmail.isChecked());

        assertFalse(gmail.isChecked());
        assertNull(oauth.grantOf(session.aliId, "google", "mail"));
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
