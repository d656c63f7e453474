/*
 * Scans text by index: parses a number with clamping, and skips runs of characters, returning the
 * position where scanning stopped.
 */
package unnamed;

public final class StringParseUtil {

    public static int parseIntOrDefault(String token, int defaultValue) {
        try {
            // Parsing as long lets out-of-int values be clamped rather than rejected: "3000000000"
            // gives Integer.MAX_VALUE, "-5" gives 0, and null, non-numeric text or values beyond
            // long range give defaultValue.
            long value = Long.parseLong(token);
            if (value > Integer.MAX_VALUE) {
                return Integer.MAX_VALUE;
            }
            if (value < 0L) {
                return 0;
            }
            return (int) value;
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public static int skipSpaces(String text, int pos) {
        int i = pos;
        while (i < text.length()) {
            char ch = text.charAt(i);
            if (ch == ' ' || ch == '\t') {
                i++;
            } else {
                break;
            }
        }
        return i;
    }

    /**
     * Returns text.length() when no character from endChars appears at or after pos.
     */
    public static int skipUntilAnyOf(String text, int pos, String endChars) {
        int i = pos;
        while (i < text.length()) {
            if (endChars.indexOf(text.charAt(i)) != -1) {
                break;
            }
            i++;
        }
        return i;
    }
}
