/*
 * Covers every float, int and string pairing of CompareOperation; each method writes 1 or 0 to the
 * sink and returns 1.
 */
package unnamed;

import android.text.TextUtils;

/**
 * Equality comparison; pushes 1 when both operands are equal, else 0.
 */
public class EqualityFunction extends CompareOperation {
  public EqualityFunction() {
  }

  @Override
  public int compareFloatFloat(BooleanSink sink, float left, float right) {
    // left == right is false whenever either float is NaN, so NaN never equals itself here.
    sink.setResult(left == right ? 1 : 0);
    return 1;
  }

  @Override
  public int compareFloatInt(BooleanSink sink, float left, int right) {
    // Mixed cases widen the int to float, so 16777217 compares equal to 16777216f.
    sink.setResult(left == right ? 1 : 0);
    return 1;
  }

  @Override
  public int compareIntFloat(BooleanSink sink, int left, float right) {
    sink.setResult(left == right ? 1 : 0);
    return 1;
  }

  @Override
  public int compareIntInt(BooleanSink sink, int left, int right) {
    sink.setResult(left == right ? 1 : 0);
    return 1;
  }

  @Override
  public int compareStrings(BooleanSink sink, String left, String right) {
    // Two null strings count as equal here.
    sink.setResult(TextUtils.equals(left, right) ? 1 : 0);
    return 1;
  }
}
