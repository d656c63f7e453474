/*
 * Stand-in for Google Play Billing (com.android.billingclient.api): no Play Store on this device.
 * Member names are the ones the project's code calls (obfuscated one-letter names as written there).
 * It answers unpaid: nothing is bought, queries return no products/purchases, a purchase flow ends cancelled.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class QueryProductDetailsParams {
    public final List<Product> products;

    QueryProductDetailsParams(List<Product> products) { this.products = products; }

    public static Builder a() { return new Builder(); }

    public static final class Builder {
        private List<Product> products = new ArrayList<>();
        /** Sets the products to query. */
        public Builder b(List<Product> products) { this.products = new ArrayList<>(products); return this; }
        public QueryProductDetailsParams build() { return new QueryProductDetailsParams(products); }
    }

    public static final class Product {
        public final String productId;
        public final String productType;

        Product(String productId, String productType) {
            this.productId = productId;
            this.productType = productType;
        }

        public static Builder a() { return new Builder(); }

        public static final class Builder {
            private String productId;
            private String productType;
            /** Sets the product id. */
            public Builder b(String productId) { this.productId = productId; return this; }
            /** Sets the product type ("subs"). */
            public Builder c(String productType) { this.productType = productType; return this; }
            public Product build() { return new Product(productId, productType); }
        }
    }
}
