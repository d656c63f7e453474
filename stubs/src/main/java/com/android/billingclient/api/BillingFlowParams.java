/*
 * Stand-in for Google Play Billing (com.android.billingclient.api): no Play Store on this device.
 * Member names are the ones the project's code calls (obfuscated one-letter names as written there).
 * It answers unpaid: nothing is bought, queries return no products/purchases, a purchase flow ends cancelled.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class BillingFlowParams {
    public final List<ProductDetailsParams> productDetailsParams;
    public final SubscriptionUpdateParams updateParams;

    BillingFlowParams(List<ProductDetailsParams> productDetailsParams, SubscriptionUpdateParams updateParams) {
        this.productDetailsParams = productDetailsParams;
        this.updateParams = updateParams;
    }

    public static Builder a() { return new Builder(); }

    public static final class Builder {
        private List<ProductDetailsParams> list = new ArrayList<>();
        private SubscriptionUpdateParams updateParams;
        /** Sets the products to buy. */
        public Builder e(List<ProductDetailsParams> list) { this.list = new ArrayList<>(list); return this; }
        public Builder setIsOfferPersonalized(boolean personalized) { return this; }
        /** Sets the replacement of an existing subscription. */
        public Builder g(SubscriptionUpdateParams updateParams) { this.updateParams = updateParams; return this; }
        /** Builds the params. */
        public BillingFlowParams a() { return new BillingFlowParams(list, updateParams); }
    }

    public static final class ProductDetailsParams {
        public final ProductDetails productDetails;
        public final String offerToken;

        ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder a() { return new Builder(); }

        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;
            /** Sets the product. */
            public Builder c(ProductDetails productDetails) { this.productDetails = productDetails; return this; }
            /** Sets the offer token. */
            public Builder b(String offerToken) { this.offerToken = offerToken; return this; }
            public ProductDetailsParams build() { return new ProductDetailsParams(productDetails, offerToken); }
        }
    }

    public static final class SubscriptionUpdateParams {
        public final String oldPurchaseToken;
        public final int replacementMode;

        SubscriptionUpdateParams(String oldPurchaseToken, int replacementMode) {
            this.oldPurchaseToken = oldPurchaseToken;
            this.replacementMode = replacementMode;
        }

        public static Builder a() { return new Builder(); }

        public static final class Builder {
            private String oldPurchaseToken;
            private int replacementMode;
            /** Sets the token of the purchase being replaced. */
            public Builder b(String token) { this.oldPurchaseToken = token; return this; }
            /** Sets the replacement mode. */
            public Builder d(int mode) { this.replacementMode = mode; return this; }
            public SubscriptionUpdateParams build() { return new SubscriptionUpdateParams(oldPurchaseToken, replacementMode); }
        }

        public static final class ReplacementMode {
            public static final int UNKNOWN_REPLACEMENT_MODE = 0;
            public static final int WITH_TIME_PRORATION = 1;
            public static final int CHARGE_PRORATED_PRICE = 2;
            public static final int WITHOUT_PRORATION = 3;
            public static final int CHARGE_FULL_PRICE = 5;
            public static final int DEFERRED = 6;
        }
    }
}
