/*
 * Mutable holder for three int credit amounts; nothing keeps them consistent.
 */
package unnamed;

public class CreditInfo {
    /**
     * 总信用额度
     */
    public int creditTotal;
    /**
     * 信用额度已用金额
     */
    public int creditUsed;
    /**
     * 剩余信用额度
     */
    public int creditRemaining;
}
