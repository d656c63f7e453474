/*
 * Checks the PayPal bridge engine and the helper methods the web payment flow uses. The first test
 * initialises the engine singleton with a callback that appends every answer, success or failure,
 * to one list in arrival order. Index 0 therefore holds the device data from init, and index 1
 * holds the outcome of the payment request. It also builds a checkout request from page options,
 * including an unrecognised payment intent. The second test turns a nonce into the result object a
 * page would receive.
 */
package android.alibaba.support.hybird.paypal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.alibaba.support.hybird.paypal.exception.UserCancelException;

import com.alibaba.fastjson.JSONObject;
import com.braintreepayments.api.paypal.PayPalAccountNonce;
import com.braintreepayments.api.paypal.PayPalCheckoutRequest;
import com.braintreepayments.api.paypal.PayPalPaymentIntent;
import com.braintreepayments.api.paypal.PayPalPaymentUserAction;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.PayPalTracker;

/** Web page pays with PayPal: init gives device data, a payment without PayPal ends unpaid. */
@RunWith(RobolectricTestRunner.class)
public class PayPalPaymentTest {

    @Test
    public void paymentWithoutPayPalEndsCancelledAndUnpaid() {
        // One list for all four callbacks, so the assertions depend on the order of the answers,
        // not on which callback produced them.
        final List<Object> answers = new ArrayList<>();
        PayPalResultCallback callback = new PayPalResultCallback() {
            @Override
            public void onPayPalSuccess(PayPalAccountNonce nonce, String deviceData) {
                answers.add(nonce);
            }

            @Override
            public void onPayPalFailure(Exception e) {
                answers.add(e);
            }

            @Override
            public void onPayPalGetDeviceDataSuccess(String deviceData) {
                answers.add(deviceData);
            }

            @Override
            public void onPayPalGetDeviceDataFailure(Exception e) {
                answers.add(e);
            }
        };
        PayPalEngine engine = PayPalEngine.getInstance();
        // Device data must already be delivered when init returns, because index 0 is read right
        // away without waiting.
        engine.init(RuntimeEnvironment.getApplication(), "client-token", callback);
        // The tracker hands back the same singleton that was just initialised.
        assertSame(engine, PayPalTracker.getEngine());
        assertTrue(engine.isInitialized());
        assertEquals(engine.getCachedDeviceData(), answers.get(0));
        assertTrue(((String) answers.get(0)).contains("correlation_id"));

        JSONObject options = new JSONObject();
        options.put("currency", "USD");
        // An unrecognised intent string still yields SALE, as asserted below.
        options.put("paymentIntent", "bogus");
        options.put("enableShippingAddress", false);
        PayPalCheckoutRequest request = PayPalTracker.buildPayPalCheckoutRequest("9.99", options);
        assertEquals(PayPalPaymentIntent.SALE, request.getIntent());
        assertEquals(PayPalPaymentUserAction.USER_ACTION_COMMIT, request.getUserAction());
        assertTrue(request.getShouldRequestBillingAgreement());
        // Shipping address is not required when enableShippingAddress is false, yet it stays
        // editable.
        assertEquals(false, request.isShippingAddressRequired());
        assertTrue(request.isShippingAddressEditable());

        // The outcome arrives synchronously as the second answer, a UserCancelException.
        engine.requestPayment(RuntimeEnvironment.getApplication(), request, callback);
        assertTrue(answers.get(1) instanceof UserCancelException);
    }

    @Test
    public void nonceWithoutBillingAddressIsReportedAsPageError() {
        // A nonce built with null as its last argument gives result "false" and status "pageError"
        // with an error message present; the second argument is the device data string "{}".
        JSONObject result = PayPalTracker.buildPopPaypalResult(new PayPalAccountNonce("nonce", "a@b.example", "p1", null), "{}");
        assertEquals("false", result.getString("result"));
        assertEquals("pageError", result.getString("statusCode"));
        assertNotNull(result.getString("errorMessage"));
    }
}
