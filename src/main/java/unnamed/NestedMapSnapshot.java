package unnamed;

import java.util.Map;

/**
 * An immutable copy of a {@link NestedMapBuilder}'s content: outer key to (inner key to value).
 * The second value is the snapshot's source, null when built from a builder.
 */
public final class NestedMapSnapshot {
    public final Map<String, Map<String, String>> map;
    public final Object source;

    public NestedMapSnapshot(Map<String, Map<String, String>> map, Object source) {
        this.map = map;
        this.source = source;
    }
}
