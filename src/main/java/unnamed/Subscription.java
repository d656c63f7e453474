package unnamed;

/**
 * The member's current subscription as the membership payload carries it.
 */
public class Subscription {
    public String status;
    public String planName;
    public String planType;
    public boolean trial;
    public String paymentChannel;
    /** MONTHLY or ANNUALLY. */
    public String billingCycle;
    public boolean supportUpgrade;
    public String originalTransactionId;
    /** Features of the current plan. */
    public java.util.List<FeatureItem> features;
}
