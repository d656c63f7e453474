/*
 * Drives the e-mail verification page end to end under Robolectric against a local gateway. setUp
 * points the Mtop client at that gateway and registers the member routes. The test issues a token
 * for the address, follows the route to get the page's intent, and builds the page from it. It
 * then waits for the gateway to hold a sent code, types a code that cannot match and expects an
 * error toast, then types the mailed code and expects the page to finish. await pumps the main
 * looper so work posted back to the UI thread actually runs.
 */
package android.alibaba.member.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;
import android.widget.EditText;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRuntime;
import com.alibaba.intl.android.routes.AccioMemberRouteProvider;
import com.galnetra.android.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.gateway.GatewayServer;
import stubs.gateway.MemberApis;

/**
 * J030: the verify-email route opens the page, which has the gateway send a code; a wrong code
 * shows the code error, the mailed code goes on to the target page with the verified token.
 */
@RunWith(RobolectricTestRunner.class)
public class EmailVerifyActivityTest {
    private static final String EMAIL = "buyer@example.com";

    public static class Target extends Activity {
    }

    private GatewayServer gateway;
    private MemberApis members;

    @Before
    public void setUp() throws Exception {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        // The port passed is 0, and the runtime below reads the host back from the gateway instead
        // of assuming one.
        gateway = GatewayServer.withAllApis().start(0);
        MtopRuntime runtime = new MtopRuntime();
        // onlineDomain is the domain the Mtop client sends requests to, so every call from the
        // page reaches this gateway.
        runtime.onlineDomain = gateway.getHost();
        MtopClient.init(RuntimeEnvironment.getApplication(), runtime);
        // The same handle issues the send-code token and later reports which code the gateway
        // mailed.
        members = gateway.api(MemberApis.REGISTER_CODE_SEND);
        AccioMemberRouteProvider.registerRouteProvider(RouteConfig.getInstance());
    }

    @After
    public void tearDown() {
        // Stops the gateway started in setUp, so each test starts its own.
        gateway.stop();
    }

    /**
     * Polls up to 200 times with 20 ms sleeps, about four seconds at most. It never fails on
     * timeout, so the assertions after each call decide the outcome. The last idle runs anything
     * posted after the condition turned true.
     */
    private static void await(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void wrongCodeIsRefusedAndTheMailedCodeLeadsOn() throws Exception {
        String token = members.issueEmailToken(EMAIL);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // targetUrl is URI-encoded so its own "://" does not break the outer link's query string.
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://nativeVerifyEmail?email=" + EMAIL
                + "&sendCodeToken=" + token + "&targetUrl=" + Uri.encode("enalibaba://signupDone"));
        // Under Robolectric jumpPage only records the intent, and the page is built from that
        // intent below.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(EmailVerifyActivity.class.getName(), intent.getComponent().getClassName());

        EmailVerifyActivity page = Robolectric.buildActivity(EmailVerifyActivity.class, intent).setup().get();
        // Opening the page makes the gateway send a code, so this waits until one is recorded for
        // EMAIL.
        await(() -> members.codeSentTo(EMAIL) != null);
        String code = members.codeSentTo(EMAIL);
        assertNotNull(code);

        EditText input = page.findViewById(R.id.etCode);
        // Picks a code that always differs from the mailed one: if the mailed code is "000000" it
        // types "111111", otherwise "000000".
        input.setText(code.equals("000000") ? "111111" : "000000");
        page.findViewById(R.id.btnContinue).performClick();
        await(() -> ShadowToast.getLatestToast() != null);
        assertEquals(page.getString(R.string.verification_code_error), ShadowToast.getTextOfLatestToast());

        input.setText(code);
        page.findViewById(R.id.btnContinue).performClick();
        // With the right code the page finishes once it moves on.
        await(page::isFinishing);
        assertTrue(page.isFinishing());
    }
}
