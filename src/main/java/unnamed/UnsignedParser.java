package unnamed;

/**
 * Parsers for unsigned integers.
 */
public final class UnsignedParser {

    /**
     * Parses the characters from srci (inclusive) to srcn (exclusive) as an unsigned int in the given radix.
     */
    public static int parseRange(CharSequence source, int srci, int srcn, int radix) {
        // Values above Integer.MAX_VALUE wrap negative: "ffffffff" in radix 16 returns -1.
        String strSubstring = source.subSequence(srci, srcn).toString();
        return Integer.parseUnsignedInt(strSubstring, radix);
    }
}
