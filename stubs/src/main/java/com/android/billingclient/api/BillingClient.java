/*
 * Stand-in for Google Play Billing (com.android.billingclient.api): no Play Store on this device.
 * Member names are the ones the project's code calls (obfuscated one-letter names as written there).
 * It answers unpaid: nothing is bought, queries return no products/purchases, a purchase flow ends cancelled.
 * Only a test's own call ({@link BillingClient#payNextPurchase}) can make a purchase flow end paid.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import unnamed.AcknowledgePurchaseParams;
import unnamed.QueryProductDetailsResult;

/**
 * Stand-in billing client. The store it talks to has no purchases; it lists only the products in
 * {@link #STORE_PRODUCTS} (empty unless a test puts some there), and every purchase flow ends with
 * USER_CANCELED, unless a test has handed it a purchase through {@link #payNextPurchase}: then that
 * one flow ends paid with it, and the store owns it from then on.
 */
public final class BillingClient {

    public static final class BillingResponseCode {
        public static final int SERVICE_TIMEOUT = -3;
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;
        public static final int NETWORK_ERROR = 12;
    }

    /** The products the stand-in store lists (with their prices). Empty by default. */
    public static final List<ProductDetails> STORE_PRODUCTS = Collections.synchronizedList(new ArrayList<>());

    /** The purchase sheets opened, in order (what each was asked to sell). */
    public static final List<BillingFlowParams> OPENED_SHEETS = Collections.synchronizedList(new ArrayList<>());

    /** The purchases the store owns (only ones a test paid through {@link #payNextPurchase}). */
    private static final List<Purchase> OWNED = Collections.synchronizedList(new ArrayList<>());

    private static volatile Purchase nextPurchase;

    /** Test input only (no app code calls it): the next purchase sheet ends paid with this purchase. */
    public static void payNextPurchase(Purchase purchase) {
        nextPurchase = purchase;
    }

    /** Test clean-up: no products, purchases or opened sheets left in the store. */
    public static void resetStore() {
        STORE_PRODUCTS.clear();
        OPENED_SHEETS.clear();
        OWNED.clear();
        nextPurchase = null;
    }

    private final PurchasesUpdatedListener listener;
    private final boolean autoReconnect;
    private volatile boolean ready;
    private volatile boolean ended;

    BillingClient(PurchasesUpdatedListener listener, boolean autoReconnect) {
        this.listener = listener;
        this.autoReconnect = autoReconnect;
    }

    /** A builder for the given context. */
    public static Builder m(Context context) { return new Builder(); }

    public static final class Builder {
        private PurchasesUpdatedListener listener;
        private boolean autoReconnect;
        /** Sets the purchase update listener. */
        public Builder g(PurchasesUpdatedListener listener) { this.listener = listener; return this; }
        public Builder enablePendingPurchases(PendingPurchasesParams params) { return this; }
        /** Turns automatic service reconnection on: the client then connects by itself when used. */
        public Builder c() { this.autoReconnect = true; return this; }
        public BillingClient build() { return new BillingClient(listener, autoReconnect); }
    }

    /** Starts the connection; the stand-in service is always reachable. */
    public void s(BillingClientStateListener stateListener) {
        ready = true;
        ended = false;
        stateListener.onBillingSetupFinished(new BillingResult(BillingResponseCode.OK, ""));
    }

    /** Whether the client is connected (an auto-reconnecting one is, until its connection is ended). */
    public boolean k() { return ready || (autoReconnect && !ended); }

    /** Ends the connection. */
    public void e() {
        ready = false;
        ended = true;
    }

    /** Whether a feature is supported: none is. */
    public BillingResult j(String feature) {
        return new BillingResult(BillingResponseCode.FEATURE_NOT_SUPPORTED, "Feature not supported");
    }

    /** Queries the products: only those of {@link #STORE_PRODUCTS} with the asked ids. */
    public void n(QueryProductDetailsParams params, ProductDetailsResponseListener responseListener) {
        List<ProductDetails> found = new ArrayList<>();
        synchronized (STORE_PRODUCTS) {
            for (QueryProductDetailsParams.Product product : params.products) {
                for (ProductDetails details : STORE_PRODUCTS) {
                    if (details.getProductId().equals(product.productId)) {
                        found.add(details);
                    }
                }
            }
        }
        responseListener.onProductDetailsResponse(new BillingResult(BillingResponseCode.OK, ""),
                new QueryProductDetailsResult(found));
    }

    /** Queries the owned purchases (none unless a test paid one). */
    public void o(QueryPurchasesParams params, PurchasesResponseListener responseListener) {
        List<Purchase> owned;
        synchronized (OWNED) {
            owned = new ArrayList<>(OWNED);
        }
        responseListener.onQueryPurchasesResponse(new BillingResult(BillingResponseCode.OK, ""), owned);
    }

    /** Acknowledges a purchase: OK for one the store owns, else the item is not owned. */
    public void a(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener responseListener) {
        boolean owned = false;
        synchronized (OWNED) {
            for (Purchase purchase : OWNED) {
                owned |= purchase.getPurchaseToken().equals(params.purchaseToken);
            }
        }
        responseListener.onAcknowledgePurchaseResponse(owned
                ? new BillingResult(BillingResponseCode.OK, "")
                : new BillingResult(BillingResponseCode.ITEM_NOT_OWNED, "Item not owned"));
    }

    /**
     * Opens the purchase sheet: it is accepted, and the user leaves it without paying, so the
     * purchase listener then hears USER_CANCELED; with a purchase a test handed in, it hears OK
     * with that purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        OPENED_SHEETS.add(params);
        Purchase paid = nextPurchase;
        nextPurchase = null;
        if (paid != null) {
            OWNED.add(paid);
        }
        PurchasesUpdatedListener l = listener;
        if (l != null) {
            new Handler(Looper.getMainLooper()).post(() -> {
                if (paid != null) {
                    l.onPurchasesUpdated(new BillingResult(BillingResponseCode.OK, ""), Collections.singletonList(paid));
                } else {
                    l.onPurchasesUpdated(new BillingResult(BillingResponseCode.USER_CANCELED, "User canceled"), null);
                }
            });
        }
        return new BillingResult(BillingResponseCode.OK, "");
    }
}
