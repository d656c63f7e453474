/*
 * Stand-in for Google Play Billing (com.android.billingclient.api): no Play Store on this device.
 * Member names are the ones the project's code calls (obfuscated one-letter names as written there).
 * It answers unpaid: nothing is bought, queries return no products/purchases, a purchase flow ends cancelled.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.os.Bundle;
import android.os.ResultReceiver;

/** Stand-in: the call that shows the store's purchase sheet for a request bundle. */
public class a {
    /**
     * Shows the purchase sheet for the request; the stand-in store's user leaves it unpaid, so the
     * receiver gets USER_CANCELED with the request bundle.
     */
    public static void A1(a client, Bundle request, Activity activity, ResultReceiver receiver) {
        if (receiver != null) {
            receiver.send(BillingClient.BillingResponseCode.USER_CANCELED, request);
        }
    }
}
