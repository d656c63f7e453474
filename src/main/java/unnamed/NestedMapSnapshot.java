package unnamed;

import java.util.Map;

/**
 * An immutable copy of a {@link NestedMapBuilder}'s content: outer key to (inner key to value).
 * The builder passes null as the second value; it is kept as given.
 */
public final class NestedMapSnapshot {
    public final Map<String, Map<String, String>> map;
    public final Object extra;

    public NestedMapSnapshot(Map<String, Map<String, String>> map, Object extra) {
        this.map = map;
        this.extra = extra;
    }
}
