package android.nirvana.core.bus.route;

import androidx.collection.SparseArrayCompat;

/**
 * Reads the pre pages a schema asks to open before its own target.
 */
public interface ISchemaParser {

    /**
     * Pre page urls keyed by their index, or null when there are none.
     */
    SparseArrayCompat<String> parsePrePage();

    /**
     * @return true when there were pre pages to visit
     */
    boolean traversePrePage(OnPrePageTraverse callback);

    interface OnPrePageTraverse {
        void onPrePage(String schema, String host);
    }
}
