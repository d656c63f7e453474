/*
 * Registers an expression function named "lessEqual" that passes its arguments to
 * NumberComparator.compare with mode 4 and returns its result.
 */
package unnamed;

import com.taobao.android.dinamicx.DXRuntimeContext;

/**
 * lessEqual
 */
public class LessEqualFunction extends BaseExprFunction {

    public static final long VERSION_ID = -3782449189476988232L;

    @Override
    public Object evalWithArgs(Object[] args, DXRuntimeContext dxRuntimeContext) {
        return NumberComparator.compare(args, 4);
    }

    @Override
    public String getDxFunctionName() {
        return "lessEqual";
    }
}
