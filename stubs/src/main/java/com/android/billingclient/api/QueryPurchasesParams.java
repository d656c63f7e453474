/*
 * Stand-in for Google Play Billing (com.android.billingclient.api): no Play Store on this device.
 * Member names are the ones the project's code calls (obfuscated one-letter names as written there).
 * It answers unpaid: nothing is bought, queries return no products/purchases, a purchase flow ends cancelled.
 */
package com.android.billingclient.api;

public final class QueryPurchasesParams {
    public final String productType;

    QueryPurchasesParams(String productType) { this.productType = productType; }

    public static Builder a() { return new Builder(); }

    public static final class Builder {
        private String productType;
        /** Sets the product type ("subs"). */
        public Builder b(String productType) { this.productType = productType; return this; }
        public QueryPurchasesParams build() { return new QueryPurchasesParams(productType); }
    }
}
