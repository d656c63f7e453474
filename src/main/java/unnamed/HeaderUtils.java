/*
 * Reads the body length that a response declares, from a header map whose name case can vary.
 */
package unnamed;

import java.util.List;
import java.util.Map;

/**
 * Response header helpers.
 */
public class HeaderUtils {
    /** The Content-Length header (any case) as a number; 0 when absent or unreadable. */
    public static int getContentLength(Map<String, List<String>> headers) {
        if (headers == null) {
            return 0;
        }
        for (Map.Entry<String, List<String>> entry : headers.entrySet()) {
            // Null keys and empty value lists are skipped. The first matching entry decides the
            // result.
            if (entry.getKey() != null && "content-length".equalsIgnoreCase(entry.getKey())
                    && entry.getValue() != null && !entry.getValue().isEmpty()) {
                try {
                    // Only the first value is read, after trimming: " 512 " gives 512. "1,024" or
                    // a value above int range throws, and the result is 0.
                    return Integer.parseInt(entry.getValue().get(0).trim());
                } catch (NumberFormatException e) {
                    return 0;
                }
            }
        }
        return 0;
    }
}
