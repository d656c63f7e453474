/*
 * Passes the given object as a one-element array to ArrayUtils.toSet and returns its Set.
 */
package unnamed;

import java.util.Set;

public final class SingletonSets {
    public static Set singleton(Object o) {
        return ArrayUtils.toSet(new Object[]{o});
    }
}
