package android.alibaba.member.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static android.alibaba.member.MemberTestSession.await;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.plugin.AliMemberPlugin;
import android.alibaba.member.sdk.biz.BizMember;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;

import com.ali.user.mobile.icbu.login.ui.AliUserLoginActivity;
import com.ali.user.mobile.model.SNSSignInAccount;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.routes.AccioMemberRouteProvider;
import com.galnetra.android.app.R;
import com.taobao.android.sns4android.SNSAuth;
import com.taobao.android.sns4android.alibaba.AlibabaSignInHelper;
import com.taobao.login4android.Login;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import stubs.gateway.SnsLoginApi;

/**
 * J026: sign-in with the maker-site account. The CN sign-in guide's Alibaba button (after the
 * login agreement) signs in through SNSAuth with the maker app's token; the gateway makes the
 * session for the account of the token's e-mail, and the sign-in closes with OK. Without the
 * maker's app nothing signs in. The web bridge's call (AliMemberPlugin "sns_single_login_method")
 * opens the blank SNS page by its route; a sign-in there closes it with OK and closes the web page.
 */
@RunWith(RobolectricTestRunner.class)
public class SNSLoginBlankActivityTest {
    private MemberTestSession session;
    private SnsLoginApi sns;

    @Before
    public void setUp() throws Exception {
        session = new MemberTestSession();
        sns = session.gateway.api(SnsLoginApi.SNS_LOGIN);
        AccioMemberRouteProvider.registerRouteProvider(RouteConfig.getInstance());
    }

    @After
    public void tearDown() {
        AlibabaSignInHelper.setHostToken(null);
        session.close();
    }

    private static void tapAlibaba(AliUserLoginActivity page) {
        android.view.View guide = page.getSupportFragmentManager().findFragmentByTag("aliuser_guide").requireView();
        // the login agreement is ticked first
        ((android.widget.Checkable) guide.findViewById(R.id.onekey_agreement_checkbox)).setChecked(true);
        guide.findViewById(R.id.aliuser_oauth_1_layout).performClick();
    }

    @Test
    public void guideAlibabaButtonSignsInWithTheMakerSiteAccount() throws Exception {
        AlibabaSignInHelper.setHostToken(sns.issueToken("alibaba", "ali-7", "site.buyer@example.com", "Sia", "Buyer"));
        AliUserLoginActivity page = session.openSignInGuide();

        tapAlibaba(page);
        await(() -> Login.checkSessionValid() && page.isFinishing());

        assertTrue(Login.checkSessionValid());
        assertEquals("site.buyer@example.com", Login.getEmail());
        assertEquals(session.members.aliIdOf("site.buyer@example.com"), Login.getUserId());
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(session.signInPage.get()).getResultCode());
        // the member module has the account too (the guide asked it before completing the sign-in)
        assertTrue(MemberInterface.getInstance().hasAccountLogin());
        AccountInfo account = BizMember.getInstance().getAccountInfoWithSid();
        assertEquals("site.buyer@example.com", account.email);
        assertEquals(session.members.aliIdOf("site.buyer@example.com"), account.aliId);
    }

    @Test
    public void withoutTheMakersAppNobodySignsIn() throws Exception {
        AliUserLoginActivity page = session.openSignInGuide();

        tapAlibaba(page);
        await(() -> false);

        assertFalse(Login.checkSessionValid());
        assertFalse(page.isFinishing());
    }

    @Test
    public void webBridgeOpensTheBlankPageWhoseSignInClosesBoth() throws Exception {
        Activity web = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject params = new JSONObject();
        params.put("platform", "google");
        assertTrue(new AliMemberPlugin().onMethodCall(web, "sns_single_login_method", params, result -> { }));
        org.robolectric.shadows.ShadowActivity.IntentForResult started = shadowOf(web).getNextStartedActivityForResult();
        assertNotNull(started);
        assertEquals(86, started.requestCode);
        Intent intent = started.intent;
        assertEquals(SNSLoginBlankActivity.class.getName(), intent.getComponent().getClassName());
        SNSLoginBlankActivity page = Robolectric.buildActivity(SNSLoginBlankActivity.class, intent).setup().get();

        // the Google credential the platform hands the page
        SNSSignInAccount credential = new SNSSignInAccount();
        credential.snsType = "GoogleOneTapSign";
        credential.token = sns.issueToken("Google", "g-7", "blank.buyer@example.com", "Bea", "Buyer");
        SNSAuth.handleCredentialManagerSignIn(credential, page, true, Collections.singletonList("T1"));
        await(() -> page.isFinishing() && web.isFinishing());

        assertTrue(Login.checkSessionValid());
        assertEquals("blank.buyer@example.com", Login.getEmail());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(web.isFinishing());
    }
}
