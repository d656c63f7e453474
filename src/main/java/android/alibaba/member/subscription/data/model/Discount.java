package android.alibaba.member.subscription.data.model;

/**
 * A discount the server puts on a plan; such plans keep the server's prices.
 */
public class Discount {
    public String discountStr;
    public String originalPriceStr;
}
