package unnamed;

/** Text helpers of the DinamicX adaptations. */
public class DisplayUtil {

    /** True for null, empty or whitespace-only text. */
    public static boolean isBlank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
