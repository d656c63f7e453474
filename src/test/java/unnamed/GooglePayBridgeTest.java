/*
 * Drives the googlePay container module through a page's bridge calls. It uses a Robolectric
 * activity that stores the payment client, the mock flag and the result callback that the module
 * reads and writes. The test registers the module, runs ContainerInit.init, builds the activity,
 * then sends four calls in order. Init fails without Play services, and a readiness check before
 * any client exists fails. After a test-environment PaymentsClient is placed on the activity, the
 * readiness check and the pay page both answer. Each answer is read from the last script the
 * BridgeTestPage recorded and matched by its callback id.
 */
package unnamed;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.android.intl.hybrid.interfaces.IGooglePayContainer;
import com.alibaba.android.intl.hybrid.interfaces.IGooglePaymentCallback;
import com.alibaba.intl.android.container.ContainerInit;
import com.alibaba.intl.android.container.init.ContainerModules;
import com.google.android.gms.wallet.PaymentsClient;
import com.google.android.gms.wallet.Wallet;
import com.google.android.gms.wallet.WalletConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Web page pays with Google Pay: the page's bridge calls reach the googlePay module and come back unpaid. */
@RunWith(RobolectricTestRunner.class)
public class GooglePayBridgeTest {

    /** A hybrid page host keeping the Google Pay state, as the hybrid activity does. */
    public static class PayPageActivity extends Activity implements IGooglePayContainer {
        /**
         * Holds the client that the module reads through getGooglePayClient. It is null until set
         * and is cleared again by removeGooglePayClient.
         */
        PaymentsClient client;
        boolean mock;
        IGooglePaymentCallback paymentCallback;

        @Override public PaymentsClient getGooglePayClient() { return client; }
        @Override public void setGooglePayClient(PaymentsClient paymentsClient) { client = paymentsClient; }
        @Override public void removeGooglePayClient() { client = null; }
        @Override public boolean isMockData() { return mock; }
        @Override public void setIsMockData(boolean isMockData) { mock = isMockData; }
        @Override public IGooglePaymentCallback getGooglePaymentCallback() { return paymentCallback; }
        @Override public void setGooglePaymentCallback(IGooglePaymentCallback callback) { paymentCallback = callback; }

        /**
         * Forwards activity results to the callback the module registered, so a finished pay
         * screen can report back. With no callback registered, the result goes no further than the
         * base class.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (paymentCallback != null) {
                paymentCallback.callback(requestCode, resultCode, data);
            }
        }
    }

    @Test
    public void pageCallsReachTheModuleAndPaymentStaysUnpaid() {
        // The module is registered before ContainerInit.init runs, so the container knows the
        // googlePay name when it starts.
        ContainerModules.registerModules("googlePay", GooglePayPlugin.class);
        ContainerInit.init(RuntimeEnvironment.getApplication());
        PayPageActivity activity = Robolectric.buildActivity(PayPageActivity.class).setup().get();
        BridgeTestPage page = new BridgeTestPage(activity);

        page.callBridge("ContainerModule", "googlePay.initGooglePay", "{}", "c1");
        // Play services are reported missing under Robolectric, so the init answer carries the
        // failure text and a false flag, seen as ",false," in the script.
        assertTrue(page.last(), page.last().contains("GooglePlayServices Is Not Available") && page.last().contains(",false,"));

        page.callBridge("ContainerModule", "googlePay.isReadyToGooglePay", "{}", "c2");
        assertTrue(page.last(), page.last().contains("initGooglePayClient First"));

        // Setting the client directly on the activity skips initGooglePay, which could not create
        // one here. The later calls then reach the branch that needs a client.
        activity.setGooglePayClient(Wallet.getPaymentsClient(activity,
                new Wallet.WalletOptions.Builder().setEnvironment(WalletConstants.ENVIRONMENT_TEST).build()));
        page.callBridge("ContainerModule", "googlePay.isReadyToGooglePay", "{\"apiVersion\":2}", "c3");
        assertTrue(page.last(), page.last().contains("\"c3\"") && page.last().contains("\"isReadyToGooglePay\":false"));

        page.callBridge("ContainerModule", "googlePay.openGooglePayPage", "{\"apiVersion\":2}", "c4");
        // Only the callback id and a resultCode of 2 are checked; the rest of the answer is not
        // pinned.
        assertTrue(page.last(), page.last().contains("\"c4\"") && page.last().contains("\"resultCode\":2"));
    }
}
