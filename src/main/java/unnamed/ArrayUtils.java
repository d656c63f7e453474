package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/** Array helpers: the items of an array as a set (asSet and toSet are the two names callers use). */
public final class ArrayUtils {

    public static Set asSet(Object[] items) {
        return new LinkedHashSet<>(Arrays.asList(items));
    }

    public static Set toSet(Object[] items) {
        return asSet(items);
    }
}
