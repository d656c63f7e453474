/*
 * Registers an expression function named "div" that passes its arguments to MathOps.calculate with
 * operation code 4 and returns that result.
 */
package unnamed;

import com.taobao.android.dinamicx.DXRuntimeContext;

/**
 * div
 */
public class DivFunction extends BaseExprFunction {

    public static final long VERSION_ID = 518002038L;

    @Override
    public Object evalWithArgs(Object[] args, DXRuntimeContext dxRuntimeContext) {
        return MathOps.calculate(args, 4);
    }

    @Override
    public String getDxFunctionName() {
        return "div";
    }
}
