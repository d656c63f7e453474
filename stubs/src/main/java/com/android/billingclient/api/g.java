/*
 * Stand-in for Google Play Billing (com.android.billingclient.api): no Play Store on this device.
 * Member names are the ones the project's code calls (obfuscated one-letter names as written there).
 * It answers unpaid: nothing is bought, queries return no products/purchases, a purchase flow ends cancelled.
 */
package com.android.billingclient.api;

/** Stand-in: a billing service connection that can be released. */
public class g {
    private volatile boolean released;

    /** Releases the given connection. */
    public static void a(g client) {
        if (client != null) {
            client.released = true;
        }
    }

    public boolean isReleased() {
        return released;
    }
}
