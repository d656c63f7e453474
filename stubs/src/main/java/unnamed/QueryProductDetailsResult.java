/*
 * Stand-in for Play Billing's product query result (the project's code names it unnamed.QueryProductDetailsResult);
 * part of the Play Billing stand-in in com.android.billingclient.api.
 */
package unnamed;

import com.android.billingclient.api.ProductDetails;

import java.util.List;

public final class QueryProductDetailsResult {
    private final List<ProductDetails> productDetailsList;

    public QueryProductDetailsResult(List<ProductDetails> productDetailsList) {
        this.productDetailsList = productDetailsList;
    }

    public List<ProductDetails> getProductDetailsList() { return productDetailsList; }
}
