/*
 * Describes one traced I/O operation: its category (the file, object, sql, stream or mmap
 * constants), name and sync flag, plus outcome fields for cost time, success, code, message, error
 * and extra text. Records are made through create(), which returns a Builder holding the three
 * fixed values. Chained setters fill the optional values, and build() copies them all into a new
 * record through the Builder's static accessors. Only category, name and sync are final on the
 * record; the outcome fields stay mutable after building.
 */
package unnamed;

public class IoTraceRecord {
    public static final String TYPE_FILE = "file";
    public static final String TYPE_OBJECT = "object";
    public static final String TYPE_SQL = "sql";
    public static final String TYPE_STREAM = "stream";
    public static final String TYPE_MMAP = "mmap";

    public static final String OP_READ = "read";
    public static final String OP_WRITE = "write";

    public final String category;
    public final String name;
    public final boolean sync;
    /**
     * Non-final, so code holding the record can still change these after build().
     */
    public long costTime;
    public boolean success;
    public int code;
    public String message;
    public Exception error;

    public String extra;

    public static Builder create(String category, String name, boolean sync) {
        return new Builder(category, name, sync);
    }

    /**
     * Values are read once here, so setter calls on the builder after build() do not reach this
     * record; the error object is shared, not copied.
     */
    public IoTraceRecord(Builder builder) {
        this.category = Builder.getCategory(builder);
        this.name = Builder.getName(builder);
        this.error = Builder.getError(builder);
        this.message = Builder.getMessage(builder);
        this.code = Builder.getCode(builder);
        this.extra = Builder.getExtra(builder);

        this.sync = Builder.isSync(builder);
        this.success = Builder.isSuccess(builder);
        this.costTime = Builder.getCostTime(builder);
    }

    /**
     * Optional fields left unset keep Java defaults: success false, code 0, costTime 0, and null
     * message, error and extra.
     */
    public static final class Builder {
        public final String category;
        public final String name;

        public final boolean sync;
        public boolean success;
        public int code;
        public String message;
        public Exception error;
        public long costTime;
        public String extra;

        public Builder(String category, String name, boolean sync) {
            this.category = category;
            this.name = name;
            this.sync = sync;
        }

        /**
         * Static accessors take the builder as an argument; the record constructor reads every
         * value through them.
         */
        public static String getCategory(Builder builder) {
            return builder.category;
        }

        public static String getName(Builder builder) {
            return builder.name;
        }

        public static Exception getError(Builder builder) {
            return builder.error;
        }

        public static String getMessage(Builder builder) {
            return builder.message;
        }

        public static int getCode(Builder builder) {
            return builder.code;
        }

        public static String getExtra(Builder builder) {
            return builder.extra;
        }

        public static boolean isSync(Builder builder) {
            return builder.sync;
        }

        public static boolean isSuccess(Builder builder) {
            return builder.success;
        }

        public static long getCostTime(Builder builder) {
            return builder.costTime;
        }

        /**
         * Each call creates a new record, so one builder can yield several records with equal
         * values.
         */
        public IoTraceRecord build() {
            return new IoTraceRecord(this);
        }

        /**
         * Each setter returns this so calls chain, e.g. create(TYPE_FILE, "config",
         * true).setCostTime(12).setSuccess(true).build().
         */
        public Builder setCostTime(long costTime) {
            this.costTime = costTime;
            return this;
        }

        public Builder setCode(int code) {
            this.code = code;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setError(Exception error) {
            this.error = error;
            return this;
        }

        public Builder setSuccess(boolean success) {
            this.success = success;
            return this;
        }

        public Builder setExtra(String extra) {
            this.extra = extra;
            return this;
        }
    }
}
