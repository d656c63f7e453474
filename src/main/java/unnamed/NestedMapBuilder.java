package unnamed;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class NestedMapBuilder {
    public final Map<String, Map<String, String>> map =
            new HashMap<String, Map<String, String>>();

    /**
     * Associates key2 with value in a map identified by key1.
     *
     * If there is no map for key1 yet, it is initialized with a new empty map.
     * @return this builder, so that put2 calls can be chained
     */
    public final NestedMapBuilder put2(final String key2, final String key1, final String value) {
        // The inner key comes first: put2("b", "a", "v") stores map["a"]["b"] = "v". Repeating the
        // same pair overwrites the earlier value.
        if (!this.map.containsKey(key1))
            this.map.put(key1, new HashMap<String, String>());
        final Map<String, String> innerMap = this.map.get(key1);
        innerMap.put(key2, value);
        return this;
    }

    /**
     * Copies every inner map and wraps it and the outer map in
     * an immutable wrapper
     *
     * @return an immutable copy of the current content of this builder
     */
    public final NestedMapSnapshot build() {
        // Inner maps are copied, so put2 calls after build do not change a snapshot that was
        // already built.
        final Map<String, Map<String, String>> resultMap = new HashMap<String, Map<String, String>>();
        for (Map.Entry<String, Map<String, String>> entry : this.map.entrySet()) {
            resultMap.put(
                    entry.getKey(),
                    Collections.unmodifiableMap(
                            new HashMap<String, String>(entry.getValue()))
            );
        }
        return new NestedMapSnapshot(
                Collections.unmodifiableMap(resultMap), null);
    }
}
