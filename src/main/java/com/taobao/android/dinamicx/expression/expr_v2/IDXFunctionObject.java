// Stand-in for DinamicX's v2 function object that serves several names (here in src/main/java: its
// signature takes the app's unnamed.DXExprValue and unnamed.DXExprContext).
package com.taobao.android.dinamicx.expression.expr_v2;

import com.taobao.android.dinamicx.DXRuntimeContext;

import unnamed.DXExprContext;
import unnamed.DXExprValue;

public interface IDXFunctionObject {
    DXExprValue call(DXRuntimeContext runtimeContext, DXExprValue self, int argCount, DXExprValue[] args,
                     String functionName, DXExprContext exprContext) throws DXExprFunctionError;
}
