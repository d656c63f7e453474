/*
 * Expression function joining string arguments; fewer than two arguments, or a first argument that
 * is null or not a String, yields null.
 */
package unnamed;

import java.util.List;

public class ConcatFunction extends AbstractDinamicDataParser {
    @Override
    public Object evalWithArgs(List list, EvalContext evalContext) {
        if (list == null || list.size() <= 1) {
            return null;
        }
        int size = list.size();
        Object result = list.get(0);
        if (result == null || !(result instanceof String)) {
            return null;
        }
        for (int i = 1; i < size; i++) {
            Object item = list.get(i);
            // Null and non-String arguments are skipped, so ("a", 5, "b") yields "ab".
            if (item != null && (item instanceof String)) {
                result = result.toString().concat(item.toString());
            }
        }

        return result.toString();
    }
}
