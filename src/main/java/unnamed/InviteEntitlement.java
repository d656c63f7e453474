package unnamed;

/**
 * Credits earned by invitations: the credit counters, and the older total/used quota.
 */
public class InviteEntitlement {
    public int creditTotal;
    public int creditUsed;
    public int creditRemaining;
    public int total;
    public int used;
}
