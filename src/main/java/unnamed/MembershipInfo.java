/*
 * Holds a member's subscription, credit and entitlement data and derives plan status from it. A
 * missing subscription counts as a free, inactive plan named FREE.
 */
package unnamed;

public class MembershipInfo {
    public SubscriptionInfo entitlement;
    public Subscription subscription;
    public Integer creditTotal;
    public Integer creditRemaining;
    public CreditInfo boosterPackEntitlement;
    public PhoenixFirstGiftQuota phoenixFirstGiftQuota;
    public InviteEntitlement inviteEntitlement;
    public GiftEntitlement giftEntitlement;
    public UpgradeButton upgradeBtn;

    /**
     * The limit minus the used count from the entitlement's agent quota, floored at zero. A limit
     * of 50 with 60 used yields 0, and a missing entitlement or quota also yields 0.
     */
    public int getMemberAvailableCredits() {
        CreditInfo2 agentCreditQuota = entitlement != null ? entitlement.agentCreditQuota : null;
        return agentCreditQuota != null ? Math.max(agentCreditQuota.memberCreditLimit -
                agentCreditQuota.memberCreditUsed, 0) : 0;
    }

    public String getPlanName() {
        return subscription != null ? subscription.planName : "FREE";
    }

    public String getUpgradeBtnText() {
        return upgradeBtn == null ? null : upgradeBtn.btnStr;
    }

    public boolean isActive() {
        return subscription != null && "active".equalsIgnoreCase(subscription.status);
    }

    /**
     * A trial only counts when the plan type is also FREE, ignoring case.
     */
    public boolean isFreeTrailUser() {
        return subscription != null && subscription.trial &&
                "FREE".equalsIgnoreCase(subscription.planType);
    }

    /**
     * isPaidUser is the exact negation, so a null subscription makes a user free and never paid.
     */
    public boolean isFreeUser() {
        return subscription == null ||
                "FREE".equalsIgnoreCase(subscription.planType);
    }

    public boolean isPaidUser() {
        return !isFreeUser();
    }
}
