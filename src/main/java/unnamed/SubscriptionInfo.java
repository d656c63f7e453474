/*
 * Plain data holder for a subscription: plan, renewal and trial flags, start, end and reset times,
 * quota limits, credit quota and days remaining, with no logic.
 */
package unnamed;

public class SubscriptionInfo {

    public String planId;

    public boolean autoRenew;

    public boolean isTrialPeriod;

    public long startTimestamp;

    public long endTimestamp;

    public long resetTimestamp;

    public RateLimit agentQuota;

    public RateLimit searchQuota;

    public CreditInfo2 agentCreditQuota;

    public int daysRemaining;

    @Deprecated
    public long endTimeSeconds;

    @Deprecated
    public long startTimeSeconds;

    @Deprecated
    public long nextResetTimeSeconds;

}
