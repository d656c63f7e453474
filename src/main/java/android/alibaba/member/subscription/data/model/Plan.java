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
}
