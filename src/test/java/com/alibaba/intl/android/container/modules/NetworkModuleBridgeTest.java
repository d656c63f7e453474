/*
 * Drives the container's network.sendMtop bridge from a fake web page against a local gateway on a
 * free port. setUp points MtopClient at that gateway before ContainerInit runs, then builds a Page
 * inside a started Activity. Page keeps every script the bridge asks the web view to run, and
 * answer() polls those scripts for the one naming a callback id. The tests check the replies for a
 * rated model, an unrated model, and a call that needs login when no one is signed in.
 */
package com.alibaba.intl.android.container.modules;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.taobao.windvane.extra.uc.WVUCWebView;
import android.webkit.ValueCallback;

import com.alibaba.intl.android.container.ContainerInit;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRuntime;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.gateway.DeviceScoreApi;
import stubs.gateway.GatewayServer;

/** Web page calls mtop directly: "network.sendMtop" goes through the mtop layer to the loopback gateway. */
@RunWith(RobolectricTestRunner.class)
public class NetworkModuleBridgeTest {

    /**
     * Overriding evaluateJavascript stores each script instead of running it, so the bridge's
     * reply can be searched as plain text.
     */
    static class Page extends WVUCWebView {
        /**
         * answer() iterates over a snapshot of this list, so a script added during the loop does
         * not disturb the iteration.
         */
        final List<String> scripts = new CopyOnWriteArrayList<>();

        Page(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }

        /**
         * Polls for up to 10 s. Each round idles the main looper so posted work runs, then looks
         * for a script that contains the callback id in double quotes. Quoting means "m1" matches
         * "\"m1\"" but not "\"m10\"". On timeout or interrupt it returns "", which makes the
         * caller's contains checks fail and shows an empty message.
         */
        String answer(String callbackId) {
            long end = System.currentTimeMillis() + 10000;
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                for (String s : scripts) {
                    if (s.contains("\"" + callbackId + "\"")) {
                        return s;
                    }
                }
                if (System.currentTimeMillis() > end) {
                    return "";
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    return "";
                }
            }
        }
    }

    private GatewayServer gateway;
    private Page page;

    @Before
    public void setUp() throws Exception {
        // start(0) picks a free port. onlineDomain is set before MtopClient.init, so the page's
        // calls go to this gateway.
        gateway = GatewayServer.withAllApis().start(0);
        MtopRuntime runtime = new MtopRuntime();
        runtime.onlineDomain = gateway.getHost();
        MtopClient.init(RuntimeEnvironment.getApplication(), runtime);
        // ContainerInit runs after the mtop client is set up. The page is created last, with a
        // real activity as its context.
        ContainerInit.init(RuntimeEnvironment.getApplication());
        page = new Page(Robolectric.buildActivity(Activity.class).setup().get());
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void pageMtopCallGetsTheGatewayAnswerAndItsRefusal() {
        // Only "pixel" is given a score (86), so "brick" in the second call has no benchmark and
        // is refused.
        gateway.<DeviceScoreApi>api(DeviceScoreApi.NAME).rate("pixel", 86f);
        page.callBridge("ContainerModule", "network.sendMtop",
                "{\"api\":\"" + DeviceScoreApi.NAME + "\",\"v\":\"1.0\",\"data\":{\"model\":\"pixel\"}}", "m1");
        String ok = page.answer("m1");
        // A success reply is expected to carry the class HIGH_END and a true flag between commas
        // in the script's argument list.
        assertTrue(ok, ok.contains("HIGH_END") && ok.contains(",true,"));

        page.callBridge("ContainerModule", "network.sendMtop",
                "{\"api\":\"" + DeviceScoreApi.NAME + "\",\"v\":\"1.0\",\"data\":{\"model\":\"brick\"}}", "m2");
        String refused = page.answer("m2");
        // The refusal must carry the gateway's message and none of the success data.
        assertTrue(refused, refused.contains("no benchmark for brick") && !refused.contains("HIGH_END"));
    }

    @Test
    public void loginOnlyCallIsRefusedWithoutAnAccount() {
        // needLogin is true and no account is signed in, so the reply is expected to say "not
        // login" with a false flag.
        page.callBridge("ContainerModule", "network.sendMtop",
                "{\"api\":\"" + DeviceScoreApi.NAME + "\",\"v\":\"1.0\",\"needLogin\":true}", "m3");
        String answer = page.answer("m3");
        assertTrue(answer, answer.contains("not login") && answer.contains(",false,"));
    }
}
