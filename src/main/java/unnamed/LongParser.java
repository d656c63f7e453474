/*
 * Parses a decimal long, yielding 0 for null or unparsable text such as "4x".
 */
package unnamed;

public class LongParser {
  public static long parseLongOrZero(String value) {
    try {
      long l = Long.parseLong(value);
      return l;
    } catch (NumberFormatException e) {
      return 0L;
    }
  }
}
