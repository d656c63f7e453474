/*
 * Drives the "paypal" web-container module from a test page in Robolectric. The module class is
 * registered under that name before ContainerInit.init runs, and the page is built on a set-up
 * FragmentActivity. Three bridge calls then go out, each read back by its own callback id: an
 * init, a payment without an amount, and a complete payment.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.intl.android.container.ContainerInit;
import com.alibaba.intl.android.container.init.ContainerModules;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Web page pays with PayPal: the page's "paypal" module calls init, then a payment that ends cancelled. */
@RunWith(RobolectricTestRunner.class)
public class PayPalBridgeTest {

    @Test
    public void pageInitsPayPalAndThePaymentEndsCancelled() {
        ContainerModules.registerModules("paypal", PayPalPlugin.class);
        ContainerInit.init(RuntimeEnvironment.getApplication());
        BridgeTestPage page = new BridgeTestPage(Robolectric.buildActivity(FragmentActivity.class).setup().get());

        page.callBridge("ContainerModule", "paypal.initPaypal", "{\"clientToken\":\"token-1\"}", "p1");
        String init = page.answer("p1");
        // The init answer must carry both deviceData and a correlation_id.
        assertTrue(init, init.contains("deviceData") && init.contains("correlation_id"));

        page.callBridge("ContainerModule", "paypal.popPaypal", "{\"clientToken\":\"token-1\",\"scene\":\"order\"}", "p2");
        String noAmount = page.answer("p2");
        // Token and scene alone, with no amount or currency, must be answered with requestError.
        assertTrue(noAmount, noAmount.contains("requestError"));

        page.callBridge("ContainerModule", "paypal.popPaypal",
                "{\"clientToken\":\"token-1\",\"amount\":\"12.50\",\"currency\":\"USD\",\"scene\":\"order\"}", "p3");
        String pay = page.answer("p3");
        // With amount and currency given, the payment must end as userCancel, and no nonce may
        // appear in the answer.
        assertTrue(pay, pay.contains("userCancel") && !pay.contains("nonce"));
    }
}
