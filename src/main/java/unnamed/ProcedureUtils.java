/*
 * Null-tolerant helpers that add properties or stages to an IProcedure, each returning silently
 * when the procedure is null or the key is null or empty, and skipping values that carry no
 * information.
 */
package unnamed;

import android.text.TextUtils;

import com.taobao.monitor.procedure.IProcedure;

public class ProcedureUtils {
    public static void addLongProperty(IProcedure procedure, String key, long value) {
        if (procedure == null || TextUtils.isEmpty(key)) {
            return;
        }
        // Zero and negative values are dropped, so 0 is never recorded.
        if (value > 0) {
            procedure.addProperty(key, value);
        }
    }

    public static void addObjectProperty(IProcedure procedure, String key, Object value) {
        if (procedure == null || TextUtils.isEmpty(key)) {
            return;
        }
        if (value != null) {
            procedure.addProperty(key, value);
        }
    }

    public static void addNonEmptyProperty(IProcedure procedure, String key, Object value) {
        if (procedure == null || TextUtils.isEmpty(key)) {
            return;
        }
        // Drops values whose toString() is empty, such as "" or an empty StringBuilder; the object
        // itself, not its string, is stored.
        if (value != null && !TextUtils.isEmpty(value.toString())) {
            procedure.addProperty(key, value);
        }
    }

    public static void addStage(IProcedure procedure, String key, long value) {
        if (procedure == null || TextUtils.isEmpty(key)) {
            return;
        }
        // Only positive values reach stage(); 0 and negative values are ignored.
        if (value > 0) {
            procedure.stage(key, value);
        }
    }
}
