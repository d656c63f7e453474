package android.alibaba.support.retry;

import android.nirvana.core.cache.annotation._DB_TABLE;

/**
 * The retry table: one row per pending retry, its data as JSON with the data's class name, the
 * attempts made and the time it is next due.
 */
public class RetryDatabaseConstants {

    @_DB_TABLE(name = RetryViewColumns.TABLE_NAME)
    public static final class RetryViewColumns {
        public static final String TABLE_NAME = "_validator_retry_view";
        public static final String _CLAZZ = "_clazz";
        public static final String _OBJECT_JSON = "_object_json";
        public static final String _RETRY_SIZE = "_retry_size";
        public static final String _WAKE_UP_TIME = "_wake_up_time";
    }
}
