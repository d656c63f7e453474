/*
 * Plain mutable holder for credit limits, usage counts and reset times, with two reset fields
 * deprecated.
 */
package unnamed;

public class CreditInfo2 {
    public int memberCreditLimit;
    public int memberCreditUsed;
    public int remaining;
    @Deprecated
    public long resetDate;
    @Deprecated
    public long resetTimeSeconds;
    public long resetTimestamp;
    public int total;
    public int used;
    public int warning;
}
