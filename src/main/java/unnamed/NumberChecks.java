package unnamed;

import java.math.BigDecimal;

/**
 * Number tests and conversions of the expression functions: which values count as decimal,
 * how number strings are read, and equality across boxed number types.
 */
public final class NumberChecks {

    private NumberChecks() {
    }

    public static boolean isNumber(Object value) {
        return value instanceof Number;
    }

    public static boolean isFloatingPoint(Object value) {
        return value instanceof Double || value instanceof Float;
    }

    public static boolean isDecimal(Object value) {
        if (value instanceof String) {
            return isDecimal((String) value);
        }
        return isFloatingPoint(value);
    }

    /** A number string with a fraction or an exponent, such as "1.5" or "2e3". */
    public static boolean isDecimal(String value) {
        if (value == null) {
            return false;
        }
        String s = value.trim();
        if (s.indexOf('.') < 0 && s.indexOf('e') < 0 && s.indexOf('E') < 0) {
            return false;
        }
        try {
            Double.parseDouble(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    public static boolean isDecimalText(String value) {
        return isDecimal(value);
    }

    public static boolean isDecimalString(String value) {
        return isDecimal(value);
    }

    public static long parseLong(String value) {
        return Long.parseLong(value.trim());
    }

    public static long toLong(String value) {
        return parseLong(value);
    }

    public static double parseDouble(String value) {
        return Double.parseDouble(value.trim());
    }

    public static double toDouble(String value) {
        return parseDouble(value);
    }

    /** Integral values compare as longs, any other pair by double value. */
    public static boolean isEqual(Number a, Number b) {
        if (isFloatingPoint(a) || isFloatingPoint(b)
                || a instanceof BigDecimal || b instanceof BigDecimal) {
            return Double.compare(a.doubleValue(), b.doubleValue()) == 0;
        }
        return a.longValue() == b.longValue();
    }
}
