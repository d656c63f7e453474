/*
 * Folds an argument array left to right with the single operator chosen by type, converting
 * strings and numbers as it goes. Arithmetic stays in long until the first decimal argument
 * appears, then switches to double for the rest. Empty input, a zero divisor, any thrown error, or
 * an infinite or NaN double all end the computation early with a fallback value instead of an
 * exception.
 */
package unnamed;

/**
 * 数学运算工具类。
 * <p>
 * 字符串参数会自动转换类型，全部按整型计算时结果为long，出现小数参与运算时结果为double。
 */
public class MathOps {
    public static final int OP_ADD = 1;
    public static final int OP_SUB = 2;
    public static final int OP_MUL = 3;
    public static final int OP_DIV = 4;
    public static final int OP_MOD = 5;

    /**
     * Returned as a Long on empty input, zero divisors and caught errors, and used as the operand
     * for non-decimal arguments that are not Integer or Long. As a public static, changing it
     * affects every caller.
     */
    public static long defaultValue = 0;

    //TODO 注意：默认值为0的时候，如果计算结果出错会返回整型0；如需判断计算结果0是错误返回结果还是正确的计算结果，需要判断类型，可能会返回double类型的0。
    public static Object calculate(Object[] args, int type) {
        try {
            if (args == null || args.length == 0) { //如果为空或者长度为0，返回默认值
                return defaultValue;
            }
            // isDouble is sticky: once set, every later argument, even an integer string, is read
            // as a double.
            boolean isDouble = false;
            long result = 0L;
            double dResult = 0.0;
            int i = 0;
            for (Object arg : args) {
                Object o = arg;
                double dright = 0.0;
                long lright = 0;
                if (o instanceof String) {
                    String value = (String) o;
                    if (isDouble || NumberChecks.isDecimalText(value)) {
                        isDouble = true;
                        double d = NumberChecks.toDouble(value);
                        dright = d;
                    } else {
                        long d = NumberChecks.toLong(value);
                        lright = d;
                    }
                } else {
                    if (isDouble || NumberChecks.isDecimal(o)) {
                        isDouble = true;
                        double v = ((Number) o).doubleValue();
                        dright = v;
                    } else {
                        // Non-decimal values other than Integer and Long count as defaultValue
                        // rather than failing.
                        if (o instanceof Integer || o instanceof Long) {
                            long v = ((Number) o).longValue();
                            lright = v;
                        } else {
                            lright = defaultValue;
                        }
                    }
                }
                if (isDouble) {
                    // On the switch to double, the long total is carried into dResult. Example:
                    // ADD ["3","1.5"] keeps 3L, carries it to 3.0, then adds 1.5 to give 4.5. A
                    // zero total needs no carry because dResult is still 0.0 at that point.
                    if (result != 0) {
                        dResult = result;
                        result = 0;
                    }
                    // The first argument seeds the total instead of being combined with it.
                    if (i == 0) {
                        dResult = dright;
                    } else {
                        // An unrecognized type falls to default and leaves the total unchanged, so
                        // the result is the first argument's value.
                        switch (type) {
                            case OP_ADD:
                                dResult += dright;
                                break;
                            case OP_SUB:
                                dResult -= dright;
                                break;
                            case OP_MUL:
                                dResult *= dright;
                                break;
                            case OP_DIV:
                                // Division or modulo by zero returns defaultValue, a Long, even on
                                // the double path.
                                if (dright == 0) {
                                    return defaultValue;
                                }
                                dResult /= dright;
                                break;
                            case OP_MOD:
                                if (dright == 0) {
                                    return defaultValue;
                                }
                                dResult %= dright;
                                break;
                            default:
                                break;
                        }
                    }
                } else {
                    // Example of the seed-then-fold order: SUB ["10","4","1"] gives 10-4-1 = 5L.
                    if (i == 0) {
                        result = lright;
                    } else {
                        switch (type) {
                            case OP_ADD:
                                result += lright;
                                break;
                            case OP_SUB:
                                result -= lright;
                                break;
                            case OP_MUL:
                                // Long addition, subtraction and multiplication wrap on overflow;
                                // only the double path checks for infinity.
                                result *= lright;
                                break;
                            case OP_DIV:
                                if (lright == 0) {
                                    return defaultValue;
                                }
                                // Long division truncates toward zero, so DIV [7, 2] gives 3L.
                                result /= lright;
                                break;
                            case OP_MOD:
                                if (lright == 0) {
                                    return defaultValue;
                                }
                                result %= lright;
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Checked after every step, so an infinite or NaN intermediate ends the fold at
                // once and returns the Double 0.0 rather than defaultValue.
                if (isDouble && (dResult == Double.POSITIVE_INFINITY || dResult == Double.NEGATIVE_INFINITY || Double.isNaN(dResult))) {
                    return 0.0;
                }
                i += 1;
            }
            if (isDouble) {
                return dResult;
            } else {
                return result;
            }
        } catch (Throwable throwable) {}
        return defaultValue;
    }
}
