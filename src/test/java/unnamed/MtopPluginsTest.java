package unnamed;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.alibaba.member.base.MemberInterface;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import stubs.gateway.DeviceScoreApi;
import stubs.gateway.MemberApis;

/**
 * J096: a web page calls mtop directly. The app's hybrid start-up task registers the WindVane mtop
 * plugin (MtopPlugins) and the container's network module; a page's "MtopWVPlugin.send" gets the
 * gateway's answer, and a signed-in page's login-only "network.sendMtop" is sent in the member's
 * session (NetworkModulePlugin names the current account). J097: the page's "customizationSignature" gets
 * the gateway's signature of the call.
 */
@RunWith(RobolectricTestRunner.class)
public class MtopPluginsTest {

    private MemberTestSession session;
    private BridgeTestPage page;

    @Before
    public void setUp() throws Exception {
        session = new MemberTestSession();
        page = BridgeTestPage.afterHybridInit();
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void windVaneMtopPluginGetsTheGatewayAnswer() {
        session.gateway.<DeviceScoreApi>api(DeviceScoreApi.NAME).rate("pixel", 86f);
        page.callBridge("MtopWVPlugin", "send",
                "{\"api\":\"" + DeviceScoreApi.NAME + "\",\"v\":\"1.0\",\"data\":{\"model\":\"pixel\"}}", "w1");
        String answer = page.answer("w1");
        assertTrue(answer, answer.contains("HIGH_END"));
    }

    @Test
    public void signedInPageSendsLoginOnlyCallInTheMembersSession() throws Exception {
        // the login SDK hands the new session to the member module, which fetches the account; an account an
        // earlier test left in the member module reads as signed in at once, so the wait is for the fetch's success
        AtomicBoolean fetched = BridgeTestPage.loginThroughSdk();
        for (int i = 0; i < 300 && !fetched.get(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(fetched.get());
        assertNotNull(MemberInterface.getInstance().getAccountInfo());

        page.callBridge("ContainerModule", "network.sendMtop",
                "{\"api\":\"" + MemberApis.ACCOUNT_INFO + "\",\"v\":\"1.0\",\"needLogin\":true}", "n1");
        String answer = page.answer("n1");
        assertTrue(answer, answer.contains(MemberTestSession.EMAIL) && answer.contains(session.aliId));
    }

    @Test
    public void customizationSignatureAnswersTheGatewaysSignature() {
        page.callBridge("ContainerModule", "customization.customizationSignature", "{}", "s1");
        String answer = page.answer("s1");
        assertTrue(answer, Pattern.compile("signature[^0-9a-f]+[0-9a-f]{64}").matcher(answer).find());
    }
}
