/*
 * Wraps one object in a new list built by ArrayListFactory.
 */
package unnamed;

import java.util.List;

final public class ListUtils {

    public static List singletonList(Object obj) {
        return ArrayListFactory.newArrayList(new Object[]{obj});
    }
}
