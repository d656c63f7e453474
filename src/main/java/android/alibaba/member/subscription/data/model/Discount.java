package android.alibaba.member.subscription.data.model;

/**
 * A discount the server puts on a plan; such plans keep the server's prices.
 */
public class Discount {
    /** Badge text, e.g. "Save 20%"; highlightLevel 1 draws it in the strong colour. */
    public String offStr;
    public int highlightLevel;
    /** The discounted price and the price it replaces. */
    public String priceStr;
    public String originPriceStr;
    /** Text under the price while this discount applies to the current plan. */
    public String desc;
}
