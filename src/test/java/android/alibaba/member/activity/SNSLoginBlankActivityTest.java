package android.alibaba.member.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Bundle;
import android.os.Looper;

import com.ali.user.mobile.model.SNSSignInAccount;
import com.alibaba.intl.android.routes.AccioMemberRouteProvider;
import com.taobao.android.sns4android.SNSAuth;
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
 * J026: the blank SNS page (route snsLoginBlankPage, the web bridge's sign-in) waits for the
 * platform's sign-in; the token it hands back signs in through SNSAuth and the app's SNSService
 * (found by the login SDK), and the page answers OK and closes. A token the gateway does not know
 * keeps the page open and nobody signed in.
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
        session.close();
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private SNSLoginBlankActivity open() {
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        Bundle args = new Bundle();
        args.putString("platform", "google");
        RouteConfig.getInstance().getRouter().jumpPageForResult(from, "enalibaba://snsLoginBlankPage", args, 86);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        return Robolectric.buildActivity(SNSLoginBlankActivity.class, intent).setup().get();
    }

    private static SNSSignInAccount credential(String token) {
        SNSSignInAccount account = new SNSSignInAccount();
        account.snsType = "GoogleOneTapSign";
        account.token = token;
        return account;
    }

    @Test
    public void platformTokenSignsInAndClosesThePage() throws Exception {
        SNSLoginBlankActivity page = open();
        String token = sns.issueToken("Google", "g-7", "blank.buyer@example.com", "Bea", "Buyer");

        SNSAuth.handleCredentialManagerSignIn(credential(token), page, true, Collections.singletonList("T1"));
        await(page::isFinishing);

        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
        assertTrue(Login.checkSessionValid());
        assertEquals("blank.buyer@example.com", Login.getEmail());
    }

    @Test
    public void unknownTokenKeepsThePageOpen() throws Exception {
        SNSLoginBlankActivity page = open();

        SNSAuth.handleCredentialManagerSignIn(credential("not-a-google-token"), page, true, null);
        await(() -> false);

        assertFalse(page.isFinishing());
        assertFalse(Login.checkSessionValid());
    }
}
