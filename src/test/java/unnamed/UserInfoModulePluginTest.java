package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.hybird.service.FreeLoginService;
import android.os.Looper;

import com.ali.user.mobile.icbu.login.ui.AliUserLoginActivity;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J094: a web page reads and starts the sign-in through the container's "user" module
 * (UserInfoModulePlugin, registered by the app's hybrid start-up task). "login" with nobody signed
 * in opens the sign-in and answers "fromLogin" once the member is in; the page then reads its
 * session and base info, and "logout" signs the member out. A cookie refresh the page asks for
 * (FreeLoginService) that the gateway refuses still answers "fromSession". A login the member backs
 * out of answers "notLogin".
 */
@RunWith(RobolectricTestRunner.class)
public class UserInfoModulePluginTest {

    private MemberTestSession session;
    private BridgeTestPage page;

    @Before
    public void setUp() throws Exception {
        session = new MemberTestSession();
        page = BridgeTestPage.afterHybridInit();
    }

    @After
    public void tearDown() {
        UserInfoModulePlugin.releaseLoginListeners();
        FreeLoginService.resetRefreshFlag();
        session.close();
    }

    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void loginWaitsForTheSignInThenThePageReadsItsSessionAndSignsOut() throws Exception {
        page.callBridge("ContainerModule", "user.login", "{}", "l1");
        // the sign-in page opens; the page has no answer until the member is in
        android.content.Intent[] opened = new android.content.Intent[1];
        await(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(opened[0]);
        assertFalse(page.scripts.toString().contains("\"l1\""));

        // the login SDK hands the new session to the member module, which fetches the account
        BridgeTestPage.loginThroughSdk();
        String signedIn = page.answer("l1");
        assertTrue(signedIn, signedIn.contains("\"type\":\"fromLogin\""));

        page.callBridge("ContainerModule", "user.getSession", "{}", "s1");
        JSONObject sessionJson = data(page.answer("s1"));
        assertEquals(session.aliId, sessionJson.getString("aliId"));
        assertTrue(sessionJson.getBooleanValue("isForeground"));

        page.callBridge("ContainerModule", "user.getBaseInfo", "{}", "b1");
        JSONObject info = data(page.answer("b1"));
        assertEquals(MemberTestSession.EMAIL, info.getString("email"));
        assertEquals(1, info.getIntValue("isLoginIn"));

        page.callBridge("ContainerModule", "user.logout", "{}", "o1");
        assertTrue(page.answer("o1").contains("\"o1\""));
        await(() -> !MemberInterface.getInstance().hasLogin());
        page.callBridge("ContainerModule", "user.getSession", "{}", "s2");
        String after = page.answer("s2");
        assertTrue(after, after.contains("not login"));
    }

    @Test
    public void loginBackedOutOfAnswersNotLogin() throws Exception {
        page.callBridge("ContainerModule", "user.login", "{}", "l2");
        android.content.Intent[] opened = new android.content.Intent[1];
        await(() -> (opened[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        assertNotNull(opened[0]);
        AliUserLoginActivity login = Robolectric.buildActivity(AliUserLoginActivity.class, opened[0]).setup().get();
        assertFalse(page.scripts.toString().contains("\"l2\""));

        // the member backs out of the login page
        login.getOnBackPressedDispatcher().onBackPressed();
        String answer = page.answer("l2");
        assertTrue(answer, answer.contains("\"type\":\"notLogin\""));
        assertTrue(login.isFinishing());
        assertFalse(MemberInterface.getInstance().hasLogin());
    }

    @Test
    public void refusedCookieRefreshStillAnswersFromSession() throws Exception {
        session.signIn();
        assertTrue(MemberInterface.getInstance().hasLogin());
        // the gateway has no pass-auth API: the passport URL cannot be had
        page.callBridge("ContainerModule", "user.login", "{\"requestCookie\":true}", "c1");
        String answer = page.answer("c1");
        assertTrue(answer, answer.contains("\"type\":\"fromSession\""));
        // the member is free for the next refresh
        assertFalse(FreeLoginService.isRefreshing(MemberInterface.getInstance().getMemberId()));
    }

    /** The "data" object of a bridge answer "...('id', {...})". */
    private static JSONObject data(String script) {
        String json = script.substring(script.indexOf('{'), script.lastIndexOf('}') + 1);
        JSONObject result = JSON.parseObject(json);
        return result.containsKey("data") ? result.getJSONObject("data") : result;
    }
}
