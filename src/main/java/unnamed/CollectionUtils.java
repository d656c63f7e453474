/*
 * Static helpers that run an AFunc1R predicate over a Collection in iteration order, counting an
 * element as matched only when the result is Boolean true, so a null result is no match. filter
 * builds a new list, which is empty for a null collection or predicate.
 */
package unnamed;

import android.alibaba.support.func.AFunc1R;

import java.util.ArrayList;
import java.util.Collection;

public class CollectionUtils {
    public static boolean isEmpty(Collection collection) {
        return collection == null || collection.size() == 0;
    }

    public static <T> ArrayList<T> filter(final Collection<T> collection, final AFunc1R<T, Boolean> func) {
        final ArrayList<T> filteredList = new ArrayList<>();
        if (null != collection && null != func) {
            for (final T item : collection) {
                final Boolean keep = func.call(item);
                if (null != keep && keep) {
                    filteredList.add(item);
                }
            }
        }
        return filteredList;
    }

    /**
     * Unlike filter, this needs a non-null collection and func; it stops at the first match and
     * returns null when none matches.
     */
    public static <T> T findFirst(final Collection<T> collection, final AFunc1R<T, Boolean> func) {
        for (final T item : collection) {
            final Boolean select = func.call(item);
            if (null != select && select) {
                return item;
            }
        }
        return null;
    }

    public static <T> int findIndex(final Collection<T> collection, final AFunc1R<T, Boolean> func) {
        // Counts elements visited before the match, so a match on the third element returns 2, and
        // no match returns -1.
        int index = 0;
        for (final T item : collection) {
            final Boolean select = func.call(item);
            if (null != select && select) {
                return index;
            }
            index++;
        }
        return -1;
    }
}
