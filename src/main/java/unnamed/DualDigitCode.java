/*
 * Holds a validated pair of digits for a format part of the given order, each digit from 0 to 10
 * inclusive.
 */
package unnamed;

import com.google.zxing.FormatException;

public final class DualDigitCode extends BaseFormatPart {

  public static final int MAX_DIGIT = 10;

  public final int high;
  public final int low;

  public DualDigitCode(int order, int high, int low) throws FormatException {
    super(order);
    if (high < 0 || high > MAX_DIGIT || low < 0 || low > MAX_DIGIT)
      throw FormatException.getFormatInstance();
    this.high = high;
    this.low = low;
  }

  public int getHigh() {
    return high;
  }

  public int getLow() {
    return low;
  }

  public int getCombined() {
    // Example: high 3 and low 7 give 3*10+7 = 37; the largest pair, 10 and 10, gives 110.
    return high * MAX_DIGIT + low;
  }

  public boolean isHighFull() {
    return high == MAX_DIGIT;
  }

  public boolean isLowFull() {
    return low == MAX_DIGIT;
  }
}
