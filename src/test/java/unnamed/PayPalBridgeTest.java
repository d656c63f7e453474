package unnamed;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.taobao.windvane.extra.uc.WVUCWebView;
import android.webkit.ValueCallback;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.intl.android.container.ContainerInit;
import com.alibaba.intl.android.container.init.ContainerModules;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Web page pays with PayPal: the page's "paypal" module calls init, then a payment that ends cancelled. */
@RunWith(RobolectricTestRunner.class)
public class PayPalBridgeTest {

    static class Page extends WVUCWebView {
        final List<String> scripts = new CopyOnWriteArrayList<>();

        Page(Context context) {
            super(context);
        }

        @Override
        public void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
        }

        String answer(String callbackId) {
            long end = System.currentTimeMillis() + 10000;
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
                for (String s : scripts) {
                    if (s.contains("\"" + callbackId + "\"")) {
                        return s;
                    }
                }
                try {
                    Thread.sleep(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
            return "";
        }
    }

    @Test
    public void pageInitsPayPalAndThePaymentEndsCancelled() {
        ContainerModules.registerModules("paypal", PayPalPlugin.class);
        ContainerInit.init(RuntimeEnvironment.getApplication());
        Page page = new Page(Robolectric.buildActivity(FragmentActivity.class).setup().get());

        page.callBridge("ContainerModule", "paypal.initPaypal", "{\"clientToken\":\"token-1\"}", "p1");
        String init = page.answer("p1");
        assertTrue(init, init.contains("deviceData") && init.contains("correlation_id"));

        page.callBridge("ContainerModule", "paypal.popPaypal", "{\"clientToken\":\"token-1\",\"scene\":\"order\"}", "p2");
        String noAmount = page.answer("p2");
        assertTrue(noAmount, noAmount.contains("requestError"));

        page.callBridge("ContainerModule", "paypal.popPaypal",
                "{\"clientToken\":\"token-1\",\"amount\":\"12.50\",\"currency\":\"USD\",\"scene\":\"order\"}", "p3");
        String pay = page.answer("p3");
        assertTrue(pay, pay.contains("userCancel") && !pay.contains("nonce"));
    }
}
