/*
 * Adapts an object that serves many functions to the one-function interface: each wrapper pairs
 * the object with one name, reports that name, and forwards every call to the object with the name
 * added as an argument.
 */
package unnamed;

import com.taobao.android.dinamicx.DXRuntimeContext;
import com.taobao.android.dinamicx.expression.expr_v2.DXExprFunctionError;
import com.taobao.android.dinamicx.expression.expr_v2.IDXFunction;
import com.taobao.android.dinamicx.expression.expr_v2.IDXFunctionObject;

public class DXFunctionWrapper implements IDXFunction {

	public String functionName;
	public IDXFunctionObject functionObject;

	public DXFunctionWrapper(IDXFunctionObject functionObject, String functionName) {
		this.functionName = functionName;
		this.functionObject = functionObject;
	}

	@Override
	public DXExprValue call(DXRuntimeContext dxRuntimeContext, DXExprValue dxExprValue, int arraySize,
							DXExprValue[] dxExprValues, DXExprContext dxExprContext) throws DXExprFunctionError {
		// Only the stored name is added; the receiver, argument count, values and contexts pass
		// through unchanged, and any DXExprFunctionError propagates.
		return functionObject.call(dxRuntimeContext, dxExprValue, arraySize, dxExprValues, functionName, dxExprContext);
	}

	@Override
	public String getDxFunctionName() {
		return functionName;
	}
}
