package unnamed;

import java.util.List;

/**
 * Small list lookups.
 */
public class ListHelper {

    /** True when the list holds the value, ignoring case; false for a null list or value. */
    public static boolean contains(List<String> list, String value) {
        if (list == null || value == null) {
            return false;
        }
        for (String item : list) {
            if (value.equalsIgnoreCase(item)) {
                return true;
            }
        }
        return false;
    }
}
