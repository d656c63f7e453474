/*
 * Stand-in for Google Play Billing (com.android.billingclient.api): no Play Store on this device.
 * Member names are the ones the project's code calls (obfuscated one-letter names as written there).
 * It answers unpaid: nothing is bought, queries return no products/purchases, a purchase flow ends cancelled.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Stand-in: a store product with its subscription offers. */
public final class ProductDetails {
    private final String productId;
    private final List<SubscriptionOfferDetails> offers;

    public ProductDetails(String productId, List<SubscriptionOfferDetails> offers) {
        this.productId = productId;
        this.offers = offers;
    }

    public String getProductId() { return productId; }
    /** The product id. */
    public String e() { return productId; }
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() { return offers; }
    /** The subscription offers (null for a one-time product). */
    public List<SubscriptionOfferDetails> g() { return offers; }

    public static final class SubscriptionOfferDetails {
        private final String basePlanId;
        private final String offerId;
        private final String offerToken;
        private final PricingPhases pricingPhases;

        public SubscriptionOfferDetails(String basePlanId, String offerId, String offerToken, List<PricingPhase> phases) {
            this.basePlanId = basePlanId;
            this.offerId = offerId;
            this.offerToken = offerToken;
            this.pricingPhases = new PricingPhases(phases);
        }

        /** The base plan id. */
        public String a() { return basePlanId; }
        /** The offer id (null for the base plan itself). */
        public String c() { return offerId; }
        /** The offer token handed to the purchase flow. */
        public String e() { return offerToken; }
        public PricingPhases getPricingPhases() { return pricingPhases; }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> list;
        public PricingPhases(List<PricingPhase> list) { this.list = list == null ? new ArrayList<>() : list; }
        public List<PricingPhase> getPricingPhaseList() { return list; }
    }

    public static final class PricingPhase {
        private final String formattedPrice;
        private final String priceCurrencyCode;
        private final long priceAmountMicros;

        public PricingPhase(String formattedPrice, String priceCurrencyCode, long priceAmountMicros) {
            this.formattedPrice = formattedPrice;
            this.priceCurrencyCode = priceCurrencyCode;
            this.priceAmountMicros = priceAmountMicros;
        }

        public String getFormattedPrice() { return formattedPrice; }
        public String getPriceCurrencyCode() { return priceCurrencyCode; }
        public long getPriceAmountMicros() { return priceAmountMicros; }
    }
}
