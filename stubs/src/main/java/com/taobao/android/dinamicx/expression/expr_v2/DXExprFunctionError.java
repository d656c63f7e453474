// Stand-in for DinamicX's expression-function error.
package com.taobao.android.dinamicx.expression.expr_v2;

public class DXExprFunctionError extends Exception {
    public DXExprFunctionError(String message) {
        super(message);
    }
}
