package com.taobao.android.sns4android;

import static android.alibaba.member.MemberTestSession.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.fragment.FragmentCustomLogin;
import android.alibaba.member.sdk.biz.BizMember;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.app.Activity;
import android.app.AlertDialog;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;

import com.ali.user.mobile.icbu.login.ui.AliUserLoginActivity;
import com.alibaba.intl.android.routes.AccioMemberRouteProvider;
import com.galnetra.android.app.R;
import com.microsoft.identity.client.PublicClientApplication;
import com.taobao.login4android.Login;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Collections;

import stubs.gateway.SnsLoginApi;

/**
 * J025: a Microsoft sign-in started on the app's password page (FragmentCustomLogin, reached by the
 * sign-in route and the CN guide's e-mail channel) hands the account's token to SNSAuth, which
 * exchanges it for a session of an account made for the token's email; the login SDK hands the
 * answer back to the page, which asks the member module for the account before completing, so the
 * app then has the account (BizMember, hasAccountLogin) and the sign-in closes with OK. The CN
 * build's pages show no Microsoft button (their channels: SnsGuideLoginPageTest), so the page's
 * channel callback (what its channel widget calls) starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MicrosoftSignInTest {
    private final MemberTestSession session = new MemberTestSession();

    public MicrosoftSignInTest() throws Exception {
    }

    @After
    public void tearDown() {
        PublicClientApplication.setHostAccount(null, null, null);
        session.close();
    }

    @Test
    public void microsoftAccountSignsInFromThePasswordPage() throws Exception {
        SnsLoginApi sns = session.gateway.api(SnsLoginApi.SNS_LOGIN);
        String token = sns.issueToken("microsoft", "ms-1", "ms.buyer@example.com", "Mia", "Soft");
        PublicClientApplication.setHostAccount("ms-1", token,
                Collections.singletonMap("email", "ms.buyer@example.com"));
        AccioMemberRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        AliUserLoginActivity page = session.openSignInGuide();
        page.getSupportFragmentManager().findFragmentByTag("aliuser_guide").requireView()
                .findViewById(R.id.aliuser_oauth_2_layout).performClick();
        await(() -> page.getSupportFragmentManager().findFragmentByTag("aliuser_login") != null);
        FragmentCustomLogin login = (FragmentCustomLogin) page.getSupportFragmentManager().findFragmentByTag("aliuser_login");
        SNSAuth.init(SNSPlatform.PLATFORM_MICROSOFT, "", "");
        shadowOf(Looper.getMainLooper()).idle();

        login.onClick(login.requireView(), SNSPlatform.PLATFORM_MICROSOFT);
        shadowOf(Looper.getMainLooper()).idle();
        // the login agreement comes first, when the page asks for it
        AlertDialog agreement = ShadowAlertDialog.getLatestAlertDialog();
        if (agreement != null && agreement.isShowing()) {
            agreement.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        }
        await(() -> Login.checkSessionValid() && page.isFinishing());

        assertTrue(session.members.hasAccount("ms.buyer@example.com"));
        assertEquals("ms.buyer@example.com", Login.getEmail());
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(session.signInPage.get()).getResultCode());
        assertTrue(MemberInterface.getInstance().hasAccountLogin());
        AccountInfo account = BizMember.getInstance().getAccountInfoWithSid();
        assertEquals("ms.buyer@example.com", account.email);
        assertEquals(session.members.aliIdOf("ms.buyer@example.com"), account.aliId);
    }
}
