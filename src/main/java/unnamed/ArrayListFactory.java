package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Builds a new mutable ArrayList holding the given elements in order. */
final public class ArrayListFactory {

    public static List newArrayList(Object... elements) {
        List list = new ArrayList(elements.length);
        Collections.addAll(list, elements);
        return list;
    }
}
