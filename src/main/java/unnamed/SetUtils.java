/*
 * Wraps a single object in a Set through ArrayUtils.asSet.
 */
package unnamed;

import java.util.Set;

public final class SetUtils {
    public static Set singletonSet(Object obj) {
        return ArrayUtils.asSet(new Object[]{obj});
    }
}
