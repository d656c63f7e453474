/*
 * Plain mutable holder of three credit counts and an expiry timestamp, with no behavior.
 */
package unnamed;

public class CreditInfo3 {
    public int creditRemaining;
    public int creditTotal;
    public int creditUsed;
    public long expiryTimestamp;
}
