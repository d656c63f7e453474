/*
 * Builds a JSONPath-style string from parallel arrays of segment kinds, names and indices,
 * starting from the root symbol $.
 */
package unnamed;

/** Implementation of JSON path formatter */
public final class JsonPathFormatter {
    public static final int KIND_INDEX = 1;
    public static final int KIND_SPAN = 2;
    public static final int KIND_PROPERTY = 3;
    public static final int KIND_FIELD = 4;
    public static final int KIND_METHOD = 5;
    public static final int KIND_SLOT = 6;
    public static final int KIND_SYMBOL = 7;
    public static final int KIND_NODE = 8;
    public static final int KIND_LEAF = 9;

    /**
     * Reads the first size entries; kinds, and names or indices wherever a kind uses them, must
     * hold at least size elements or an ArrayIndexOutOfBoundsException results.
     */
    public static String format(
            int size,
            int[] kinds,
            String[] names,
            int[] indices
    ) {
        StringBuilder sb = new StringBuilder();
        sb.append('$');
        for (int i = 0; i < size; i++) {
            int kind = kinds[i];
            // Slot, symbol, node and leaf kinds, and any unlisted value, add nothing to the path.
            switch (kind) {
                // Example: kinds {3, 1}, names {"items", null} and indices {0, 2} give
                // "$.items[2]", since each kind reads only its own array.
                case KIND_INDEX:
                case KIND_SPAN:
                    sb.append('[').append(indices[i]).append(']');
                    break;
                case KIND_FIELD:
                case KIND_PROPERTY:
                case KIND_METHOD:
                    sb.append('.');
                    // A null name still emits the dot, leaving a bare "." segment.
                    String memberName = names[i];
                    if (memberName != null) sb.append(memberName);
                    break;
            }
        }
        return sb.toString();
    }
}
