/*
 * Compares two numeric values, given as boxed numbers or strings, with one of four relational
 * operators and returns the Boolean outcome. It returns null when the array is null or does not
 * hold exactly two items, when the operator is unknown, or when any throwable is raised, which is
 * logged first.
 */
package unnamed;

public class NumberComparator {

    /**
     * Operation codes accepted by compare; any other value yields EMPTY_RESULT.
     */
    public static final int OP_GREATER = 1;
    public static final int OP_LESS = 2;
    public static final int OP_GREATER_EQUAL = 3;
    public static final int OP_LESS_EQUAL = 4;

    public static final Object EMPTY_RESULT = null;

    public static Object compare(Object[] args, final int operation) {
        try {

            if (args == null || args.length != 2) {
                return EMPTY_RESULT;
            }

            Object arg1 = args[0];
            Object arg2 = args[1];

            // Both values start as 0 in long form; a value that matches none of the type branches
            // keeps that 0.
            boolean useDouble = false;
            long lx = 0;
            double dx = 0;
            long ly = 0;
            double dy = 0;

            // Integer and Long stay exact as long; other values NumberChecks.isNumber accepts, and
            // strings isDecimal flags, switch the comparison to double.
            if (arg1 instanceof Integer || arg1 instanceof Long) {
                lx = ((Number) arg1).longValue();
            } else if (NumberChecks.isNumber(arg1)) {
                useDouble = true;
                dx = ((Number) arg1).doubleValue();
            } else if (arg1 instanceof String && !NumberChecks.isDecimal((String) arg1)) {
                lx = NumberChecks.parseLong((String) arg1);
            } else if (arg1 instanceof String && NumberChecks.isDecimal((String) arg1)) {
                useDouble = true;
                dx = NumberChecks.parseDouble((String) arg1);
            }

            if (arg2 instanceof Integer || arg2 instanceof Long) {
                if (!useDouble) {
                    ly = ((Number) arg2).longValue();

                } else {
                    dy = ((Number) arg2).doubleValue();
                }
            } else if (NumberChecks.isNumber(arg2)) {
                // When arg2 forces double mode after arg1 was read as a long, lx is widened into
                // dx so both sides are doubles. For example {5, "2.5"} with OP_GREATER, if
                // isDecimal flags "2.5", gives dx 5.0 and dy 2.5 and returns true.
                if (!useDouble) {
                    dx = lx;
                }
                useDouble = true;
                dy = ((Number) arg2).doubleValue();
            } else if (arg2 instanceof String && !NumberChecks.isDecimal((String) arg2)) {
                if (!useDouble) {
                    ly = NumberChecks.parseLong((String) arg2);
                } else {
                    dy = NumberChecks.parseDouble((String) arg2);
                }
            } else if (arg2 instanceof String && NumberChecks.isDecimal((String) arg2)) {
                if (!useDouble) {
                    dx = lx;
                }
                useDouble = true;
                dy = NumberChecks.parseDouble((String) arg2);
            }

            // The result autoboxes to Boolean; an operation code outside 1 to 4 falls through to
            // EMPTY_RESULT.
            if (useDouble) {
                if (operation == OP_GREATER) {
                    return dx > dy;
                } else if (operation == OP_LESS) {
                    return dx < dy;
                } else if (operation == OP_GREATER_EQUAL) {
                    return dx >= dy;
                } else if (operation == OP_LESS_EQUAL) {
                    return dx <= dy;
                }
            } else {
                if (operation == OP_GREATER) {
                    return lx > ly;
                } else if (operation == OP_LESS) {
                    return lx < ly;
                } else if (operation == OP_GREATER_EQUAL) {
                    return lx >= ly;
                } else if (operation == OP_LESS_EQUAL) {
                    return lx <= ly;
                }
            }


            return EMPTY_RESULT;

        } catch (Throwable th) {
            // Any throwable from parsing or casting is logged rather than rethrown, so the caller
            // gets EMPTY_RESULT.
            ErrorLogger.log(th);
        }

        return EMPTY_RESULT;
    }


}
