/*
 * Counts how often each integer index is seen and reports the index or indices with the highest
 * count; increment, getCount and mostFrequent all work on the one public map.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class FrequencyCounter {
    public final Map<Integer, Integer> counts = new HashMap<>();

    /**
     * Returns null, not 0, for an index that was never incremented.
     */
    public Integer getCount(final int index) {
        return counts.get(index);
    }

    /**
     * Returns every index tied for the highest count, in HashMap iteration order; an empty map
     * yields an empty array. Example: counts {1=2, 4=3, 7=3} give the indices 4 and 7.
     */
    public int[] mostFrequent() {
        Collection<Integer> indexes = new ArrayList<>();
        // Starts below any count increment can produce, so the first entry seen replaces the empty
        // list.
        int frequency = -1;
        for (Map.Entry<Integer, Integer> entry : counts.entrySet()) {
            if (entry.getValue() > frequency) {
                frequency = entry.getValue();
                indexes.clear();
                indexes.add(entry.getKey());
            } else if (entry.getValue() == frequency) {
                indexes.add(entry.getKey());
            }
        }
        return com.google.android.gms.common.util.ArrayUtils.toPrimitiveArray(indexes);
    }

    public void increment(final int index) {
        Integer count = counts.get(index);
        if (count == null) {
            count = 0;
        }
        count += 1;
        counts.put(index, count);
    }
}
