package android.alibaba.member.subscription.data.model;

/**
 * One plan offered on the paywall.
 */
public class Plan {
    public String planId;
    public String planName;
    public String planType;
    public String productId;
    public String cycle;
    public String priceStr;
    public String currencyStr;
    public String actionType;
    public Discount discount;
    /** Text under the price (for an annual plan, the per-month price). */
    public String description;
    public boolean recommended;
    public boolean popular;
    public String buttonText;
    public java.util.List<unnamed.FeatureItem> features;
    public String retention;
    /** Title the paywall shows for this plan. */
    public String targetTitle;
}
