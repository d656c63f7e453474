/*
 * Stand-in for Google Play Billing (com.android.billingclient.api): no Play Store on this device.
 * Member names are the ones the project's code calls (obfuscated one-letter names as written there).
 * It answers unpaid: nothing is bought, queries return no products/purchases, a purchase flow ends cancelled.
 */
package com.android.billingclient.api;

public final class PendingPurchasesParams {
    public static Builder c() { return new Builder(); }

    public static final class Builder {
        /** Enables one-time products (kept as a no-op setting). */
        public Builder b() { return this; }
        /** Enables prepaid plans (kept as a no-op setting). */
        public Builder c() { return this; }
        public PendingPurchasesParams build() { return new PendingPurchasesParams(); }
    }
}
