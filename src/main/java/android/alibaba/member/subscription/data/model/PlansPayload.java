package android.alibaba.member.subscription.data.model;

import java.util.List;

/**
 * The plans the paywall offers.
 */
public class PlansPayload {
    public List<Plan> plans;
    public String annuallyDiscount;
    public String monthlyDiscount;
    public String defaultCycle;
    /** Paywall title; {braces} mark the highlighted words. */
    public String title;
    /** The member's country can't buy in the app. */
    public boolean isForbiddenCountry;
}
