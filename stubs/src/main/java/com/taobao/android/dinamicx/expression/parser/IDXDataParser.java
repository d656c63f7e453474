// Stand-in for DinamicX's v1 expression function: evaluates plain arguments in a runtime context.
package com.taobao.android.dinamicx.expression.parser;

import com.taobao.android.dinamicx.DXRuntimeContext;

public interface IDXDataParser {
    Object evalWithArgs(Object[] args, DXRuntimeContext runtimeContext);
}
