/*
 * Expression function "lowercase": one String argument yields its lower-case form; any other
 * argument count or type yields null.
 */
package unnamed;

import com.taobao.android.dinamicx.DXRuntimeContext;

public class LowerCaseFunction extends BaseExprFunction {
    @Override
    public Object evalWithArgs(Object[] args, DXRuntimeContext dxRuntimeContext) {

        if (args != null && args.length == 1) {
            final Object strObj = args[0];
            if (strObj instanceof String) {
                // toLowerCase() without a Locale follows the default locale.
                return ((String) strObj).toLowerCase();
            }
        }
        return null;
    }

    @Override
    public String getDxFunctionName() {
        return "lowercase";
    }
}
