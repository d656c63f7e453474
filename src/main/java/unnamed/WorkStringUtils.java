package unnamed;

/**
 * Null-safe string checks of the work screens.
 */
public final class WorkStringUtils {

    private WorkStringUtils() {
    }

    public static boolean isEmpty(CharSequence value) {
        return value == null || value.length() == 0;
    }

    /** Null, empty or only whitespace. */
    public static boolean isBlank(CharSequence value) {
        return value == null || value.toString().trim().isEmpty();
    }

    /** The same test as {@link #isBlank(CharSequence)}: null, empty or only whitespace. */
    public static boolean isBlankOrEmpty(CharSequence value) {
        return isBlank(value);
    }
}
