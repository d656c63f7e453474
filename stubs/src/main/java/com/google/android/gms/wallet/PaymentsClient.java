// Stand-in for play-services-wallet (not served): com.google.android.gms.wallet.PaymentsClient.
// There is no Google Pay here: the client answers "not ready to pay" and a payment request ends
// unpaid (cancelled), unless a test's own call sets a ready state or a payment.
package com.google.android.gms.wallet;

import android.app.Activity;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class PaymentsClient {
    private static boolean testReadyToPay;
    private static String testPaymentDataJson;

    private final Activity activity;
    private final int environment;

    PaymentsClient(Activity activity, int environment) {
        this.activity = activity;
        this.environment = environment;
    }

    /** For tests only: what the next clients answer. */
    public static void setTestAnswers(boolean readyToPay, String paymentDataJson) {
        testReadyToPay = readyToPay;
        testPaymentDataJson = paymentDataJson;
    }

    public int getEnvironment() {
        return environment;
    }

    public Task<Boolean> isReadyToPay(IsReadyToPayRequest request) {
        return Tasks.forResult(testReadyToPay);
    }

    public Task<PaymentData> loadPaymentData(PaymentDataRequest request) {
        if (testPaymentDataJson != null) {
            return Tasks.forResult(PaymentData.fromJson(testPaymentDataJson));
        }
        return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED, "unpaid")));
    }
}
