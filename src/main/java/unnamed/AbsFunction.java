/*
 * Returns the absolute value of its single argument. It accepts a Long, an Integer, values
 * NumberChecks.isFloatingPoint accepts, and numeric strings. A wrong argument count, any other
 * argument type, or any exception gives DEFAULT_VALUE (0) instead.
 */
package unnamed;

import com.taobao.android.dinamicx.DXRuntimeContext;

public class AbsFunction extends BaseExprFunction {

    public static final long DEFAULT_VALUE = 0L;
    public static final long VERSION = 516202497L;

    @Override
    public Object evalWithArgs(Object[] args, DXRuntimeContext dxRuntimeContext) {
        try {
            // Only exactly one argument is handled; a null array or any other count falls through
            // to DEFAULT_VALUE.
            if (args != null && args.length == 1) {
                Object arg = args[0];
                if (!(arg instanceof Long)) {
                    if (arg instanceof Integer) {
                        // An Integer is widened to long, so the result is a Long, e.g. -5 gives
                        // 5L.
                        return Math.abs(((Number) arg).longValue());
                    }
                    if (NumberChecks.isFloatingPoint(arg)) {
                        return Math.abs(((Number) arg).doubleValue());
                    }
                    if (arg instanceof String) {
                        String argStr = (String) arg;
                        // Strings NumberChecks.isDecimalString accepts are parsed as double
                        // ("-2.5" gives 2.5); any other string is parsed as long, and a
                        // non-numeric one throws NumberFormatException, which the catch below
                        // turns into 0.
                        if (NumberChecks.isDecimalString(argStr)) {
                            return Math.abs(Double.valueOf(argStr).doubleValue());
                        }
                        return Math.abs(Long.valueOf(argStr).longValue());
                    }
                    return DEFAULT_VALUE;
                }
                return Math.abs(((Number) arg).longValue());
            }
            return DEFAULT_VALUE;
        } catch (Throwable th) {
            // Every failure is logged and swallowed, so callers always get a value, never an
            // exception.
            ErrorLogger.logError(th);
            return DEFAULT_VALUE;
        }
    }

    @Override
    public String getDxFunctionName() {
        return "abs";
    }
}
