/*
 * Turns a 7- or 8-digit string into the 67 modules of an EAN-8 symbol. A 7-digit input gets its
 * check digit computed and appended. An 8-digit input must already pass the checksum, and any
 * other length is rejected. The symbol is a start guard, four left-half digits that begin with a
 * space, the middle guard, four right-half digits that begin with a bar, and an end guard.
 */
package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.FormatException;

import java.util.Collection;
import java.util.Collections;

/**
 * Encodes EAN-8 contents into a row of bars.
 */
public final class EAN8Writer extends PriorityTask {

  /**
   * 3 + 28 + 5 + 28 + 3 = 67 modules: two 3-wide guards, a 5-wide middle guard, and eight digits
   * of 7 modules each.
   */
  public static final int CODE_WIDTH = 3 +
                                       (4 * 7) +
                                       5 +
                                       (4 * 7) +
                                       3;
  @Override
  public Collection<BarcodeFormat> getSupportedWriteFormats() {
    return Collections.singleton(BarcodeFormat.EAN_8);
  }

  @Override
  public boolean[] encode(String contents) {
    int length = contents.length();
    switch (length) {
      case 7:
        // No check digit present, calculate it and add it
        try {
          int check = BarcodeReader.computeChecksumDigit(contents);
          contents += check;
        } catch (FormatException fe) {
          throw new IllegalArgumentException(fe);
        }
        break;
      case 8:
        try {
          if (!BarcodeReader.checkChecksum(contents)) {
            throw new IllegalArgumentException("Contents do not pass checksum");
          }
        } catch (FormatException ignored) {
          throw new IllegalArgumentException("Illegal contents");
        }
        break;
      default:
        throw new IllegalArgumentException(
            "Requested contents should be 7 or 8 digits long, but got " + length);
    }

    // Runs after the switch, so it sees the completed 8-character string in both accepted cases.
    PatternWriter.checkNumeric(contents);

    boolean[] result = new boolean[CODE_WIDTH];
    int pos = 0;

    pos += PatternWriter.appendPattern(result, pos, BarcodeReader.START_END_PATTERN, true);

    for (int i = 0; i <= 3; i++) {
      int digit = Character.digit(contents.charAt(i), 10);
      pos += PatternWriter.appendPattern(result, pos, BarcodeReader.L_AND_R_PATTERNS[digit], false);
    }

    pos += PatternWriter.appendPattern(result, pos, BarcodeReader.MIDDLE_PATTERN, false);

    for (int i = 4; i <= 7; i++) {
      int digit = Character.digit(contents.charAt(i), 10);
      pos += PatternWriter.appendPattern(result, pos, BarcodeReader.L_AND_R_PATTERNS[digit], true);
    }

    // The return value is not needed because pos reaches 67 here and the array is full.
    PatternWriter.appendPattern(result, pos, BarcodeReader.START_END_PATTERN, true);

    return result;
  }

}
