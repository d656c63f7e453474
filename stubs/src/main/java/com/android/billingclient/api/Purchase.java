/*
 * Stand-in for Google Play Billing (com.android.billingclient.api): no Play Store on this device.
 * Member names are the ones the project's code calls (obfuscated one-letter names as written there).
 * It answers unpaid: nothing is bought, queries return no products/purchases, a purchase flow ends cancelled.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

/** Stand-in: a purchase record. The stand-in client never makes one; only a test's own code can. */
public final class Purchase {
    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;
    }

    private final String purchaseToken;
    private final String orderId;
    private final List<String> products;
    private final int purchaseState;
    private final boolean acknowledged;

    public Purchase(String purchaseToken, String orderId, List<String> products, int purchaseState, boolean acknowledged) {
        this.purchaseToken = purchaseToken;
        this.orderId = orderId;
        this.products = products == null ? new ArrayList<>() : new ArrayList<>(products);
        this.purchaseState = purchaseState;
        this.acknowledged = acknowledged;
    }

    public String getPurchaseToken() { return purchaseToken; }
    public List<String> getProducts() { return products; }
    /** The order id. */
    public String c() { return orderId; }
    /** The purchase state ({@link PurchaseState}). */
    public int h() { return purchaseState; }
    /** Whether the purchase is already acknowledged (the caller delivers only those that are not). */
    public boolean n() { return acknowledged; }
}
