package unnamed;

/**
 * String helpers for report records and views.
 */
public final class ReportStringUtils {

    private ReportStringUtils() {
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    /** A key without surrounding blanks; null becomes the empty key. */
    public static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
