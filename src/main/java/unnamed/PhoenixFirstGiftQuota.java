package unnamed;

/**
 * Credits of one grant in the membership payload.
 */
public class PhoenixFirstGiftQuota {
    public int creditTotal;
    public int creditUsed;
    public int creditRemaining;
}
