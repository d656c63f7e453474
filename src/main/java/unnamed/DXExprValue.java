package unnamed;

/**
 * A value of a DinamicX v2 expression: wraps a plain object (null stays null as a value).
 */
public class DXExprValue {

    private final Object value;

    private DXExprValue(Object value) {
        this.value = value;
    }

    public static DXExprValue wrap(Object value) {
        return new DXExprValue(value);
    }

    /** The null value (what a missing variable reads as). */
    public static DXExprValue nullValue() {
        return new DXExprValue(null);
    }

    public static DXExprValue ofLong(long value) {
        return new DXExprValue(value);
    }

    public static DXExprValue ofObject(Object value) {
        return new DXExprValue(value);
    }

    public static DXExprValue ofJSONObject(com.alibaba.fastjson.JSONObject value) {
        return new DXExprValue(value);
    }

    /** The plain object of a value; null for a null value or no value. */
    public static Object unwrap(DXExprValue exprValue) {
        return exprValue == null ? null : exprValue.value;
    }
}
