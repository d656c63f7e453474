package unnamed;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.FormatException;
import com.google.zxing.NotFoundException;

/**
 * Implements decoding of the UPC-E format.
 */
public final class UPCEReader extends BarcodeReader {

  /**
   * The pattern that marks the middle and end of a UPC-E pattern.
   * There is no "second half" to a UPC-E barcode.
   */
  public static final int[] endPattern = { 1, 1, 1, 1, 1, 1 };

  // For an UPC-E barcode, the final digit is represented by the parities used
  // to encode the middle six digits, according to the table below.
  //
  //                Parity of next 6 digits
  //    Digit   0     1     2     3     4     5
  //       0    Even   Even  Even Odd  Odd   Odd
  //       1    Even   Even  Odd  Even Odd   Odd
  //       2    Even   Even  Odd  Odd  Even  Odd
  //       3    Even   Even  Odd  Odd  Odd   Even
  //       4    Even   Odd   Even Even Odd   Odd
  //       5    Even   Odd   Odd  Even Even  Odd
  //       6    Even   Odd   Odd  Odd  Even  Even
  //       7    Even   Odd   Even Odd  Even  Odd
  //       8    Even   Odd   Even Odd  Odd   Even
  //       9    Even   Odd   Odd  Even Odd   Even
  //
  // The first row of the array below encodes this table as a bit pattern
  // using Odd = 0 and Even = 1; the second row holds its complement.
  //
  public static final int[][] digitPatterns = {
      { 0x38, 0x34, 0x32, 0x31, 0x2C, 0x26, 0x23, 0x2A, 0x29, 0x25 },
      { 0x07, 0x0B, 0x0D, 0x0E, 0x13, 0x19, 0x1C, 0x15, 0x16, 0x1A }
  };

  /**
   * Scratch buffer reused by every decodeMiddle call, so one reader must not decode two rows at
   * once.
   */
  public final int[] counters;

  public UPCEReader() {
    counters = new int[4];
  }

  @Override
  public int[] decodeEnd(BitRow row, int endStart) throws NotFoundException {
    return BarcodeReader.findGuardPattern(row, endStart, true, endPattern);
  }

  @Override
  public boolean checkChecksum(String s) throws FormatException {
    // Expands to UPC-A first so the inherited checksum runs over the full digit string.
    return super.checkChecksum(convertUPCEtoUPCA(s));
  }

  /**
   * Finds the 6-bit parity mask in the table. A hit in row 0 means number system 0, and a hit in
   * row 1 means number system 1. The column is the check digit. Example: 0x38 (111000) gives
   * system 0 and check digit 0. No match means the row is not UPC-E.
   */
  public static void appendNumberSystemAndCheckDigit(StringBuilder result, int lgPatternFound)
      throws NotFoundException {
    for (int numSys = 0; numSys <= 1; numSys++) {
      for (int d = 0; d < 10; d++) {
        if (lgPatternFound == digitPatterns[numSys][d]) {
          result.insert(0, (char) ('0' + numSys));
          result.append((char) ('0' + d));
          return;
        }
      }
    }
    throw NotFoundException.getNotFoundInstance();
  }

  @Override
  public int decodeMiddle(BitRow row, int[] startRange, StringBuilder result) throws NotFoundException {
    int[] counters = this.counters;
    counters[0] = 0;
    counters[1] = 0;
    counters[2] = 0;
    counters[3] = 0;
    int end = row.getSize();
    int rowOffset = startRange[1];

    int lgPatternFound = 0;

    // Stops early if the row runs out, leaving fewer than six digits.
    for (int x = 0; x < 6 && rowOffset < end; x++) {
      // Matches of 10 and above are G (even-parity) patterns; taking the value modulo 10 gives the
      // digit.
      int bestMatch = BarcodeReader.decodeDigit(row, counters, rowOffset, BarcodeReader.lAndGPatterns);
      result.append((char) ('0' + bestMatch % 10));
      // Moves past this digit by adding up its four bar and space widths.
      for (int counter : counters) {
        rowOffset += counter;
      }
      if (bestMatch >= 10) {
        // The first digit sets bit 5 and the sixth digit sets bit 0, matching the table's column
        // order.
        lgPatternFound |= 1 << (5 - x);
      }
    }

    appendNumberSystemAndCheckDigit(result, lgPatternFound);

    return rowOffset;
  }

  @Override
  public BarcodeFormat getBarcodeFormat() {
    return BarcodeFormat.UPC_E;
  }

  /**
   * Expands a UPC-E value back into its full, equivalent UPC-A code value.
   * 
   * @param upce UPC-E code as string of digits
   * @return equivalent UPC-A code as string of digits
   */
  public static String convertUPCEtoUPCA(String upce) {
    char[] upceChars = new char[6];
    // Characters 1 to 6 are the six coded digits, so the input needs at least 7 characters or this
    // throws.
    upce.getChars(1, 7, upceChars, 0);
    StringBuilder result = new StringBuilder(12);
    result.append(upce.charAt(0));
    char lastChar = upceChars[5];
    // The last coded digit decides where the zeros go. Example: "01234565" has coded digits
    // "123456" and falls to the default case, giving "012345000065".
    switch (lastChar) {
      case '0':
      case '1':
      case '2':
        result.append(upceChars, 0, 2);
        result.append(lastChar);
        result.append("0000");
        result.append(upceChars, 2, 3);
        break;
      case '3':
        result.append(upceChars, 0, 3);
        result.append("00000");
        result.append(upceChars, 3, 2);
        break;
      case '4':
        result.append(upceChars, 0, 4);
        result.append("00000");
        result.append(upceChars[4]);
        break;
      default:
        result.append(upceChars, 0, 5);
        result.append("0000");
        result.append(lastChar);
        break;
    }
    // Only append check digit in conversion if supplied
    if (upce.length() >= 8) {
      result.append(upce.charAt(7));
    }
    return result.toString();
  }
}
