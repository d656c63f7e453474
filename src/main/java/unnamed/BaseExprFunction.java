/*
 * Adapts DinamicX expression calls to plain Java values. call unwraps each DXExprValue argument,
 * then dispatches to ExtendedExprFunction.evaluate with the expression environment when the
 * instance implements that type, or otherwise to evalWithArgs. It wraps the result back into a
 * DXExprValue. The default name and the default evalWithArgs both return null.
 */
package unnamed;

import com.taobao.android.dinamicx.DXRuntimeContext;
import com.taobao.android.dinamicx.expression.expr_v2.DXExprFunctionError;
import com.taobao.android.dinamicx.expression.expr_v2.IDXFunction;
import com.taobao.android.dinamicx.expression.parser.IDXDataParser;

public abstract class BaseExprFunction implements IDXDataParser, IDXFunction {
    @Override
    public String getDxFunctionName() {
        return null;
    }
    @Override
    public Object evalWithArgs(Object[] args, DXRuntimeContext dxRuntimeContext) {
        return null;
    }
    @Override
    public DXExprValue call(DXRuntimeContext dxRuntimeContext, DXExprValue dxExprValue, int argCount, DXExprValue[] args, DXExprContext dxExprContext) throws DXExprFunctionError {
        // Only the first argCount entries of args are read, so args must hold at least that many.
        // A count of 0 gives an empty array, while a negative count passes null instead of an
        // array.
        if (argCount >= 0) {
            Object[] objArgs = new Object[argCount];
            for (int i = 0; i < argCount; i++) {
                objArgs[i] = DXExprValue.unwrap(args[i]);
            }
            Object res = null;
            if(this instanceof ExtendedExprFunction) {
                res = ((ExtendedExprFunction) this).evaluate(dxExprContext.getEnv(), objArgs, dxRuntimeContext);
            }else {
                res = this.evalWithArgs(objArgs, dxRuntimeContext);
            }
            return DXExprValue.wrap(res);
        } else {
            Object res = null;
            if(this instanceof ExtendedExprFunction) {
                res = ((ExtendedExprFunction) this).evaluate(dxExprContext.getEnv(), null, dxRuntimeContext);
            }else {
                res = this.evalWithArgs(null, dxRuntimeContext);
            }
            return DXExprValue.wrap(res);
        }
    }
}
