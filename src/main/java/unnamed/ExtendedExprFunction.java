package unnamed;

import com.taobao.android.dinamicx.DXRuntimeContext;

/**
 * An expression function that also reads the expression's environment; BaseExprFunction calls it
 * instead of evalWithArgs.
 */
public interface ExtendedExprFunction {
    Object evaluate(Object env, Object[] args, DXRuntimeContext runtimeContext);
}
