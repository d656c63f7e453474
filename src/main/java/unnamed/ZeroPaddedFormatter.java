/*
 * Formats a bit field from a BitRow: the subclass writes a header, computeValue converts the raw
 * value, and the result is zero-padded to six digits.
 */
package unnamed;

public abstract class ZeroPaddedFormatter extends NumberFormatterBase
{

    public ZeroPaddedFormatter(BitRow bitRow)
    {
        super(bitRow);
    }

    public final void appendPadded(StringBuilder sb, int bitPosition, int bitCount)
    {
        int i, divisor;
        BitRow row = getBitRow();
        int rawValue = row.extractValue(bitPosition, bitCount);
        appendHeader(sb, rawValue);
        int num = computeValue(rawValue);
        // Pad with leading zeros up to six digits
        for (i = 0, divisor = 100000; i < 5; ++i, divisor /= 10)
        {
            // For a non-negative num, each divisor above num adds one zero, so 42 becomes 000042.
            if (num / divisor == 0)
            {
                sb.append('0');
            }
        }
        sb.append(num);
    }

    public abstract void appendHeader(StringBuilder sb, int rawValue);

    public abstract int computeValue(int rawValue);
}
