/*
 * Base for expression functions whose default evaluate ignores its arguments, context, scope and
 * index and returns null.
 */
package unnamed;

import com.taobao.android.dinamicx.DXRuntimeContext;

public abstract class AbstractDXFunction extends BaseExprFunction {
    public Object evaluate(Object[] args, DXRuntimeContext context, ExprEngine.Scope scope, int index) {
        return null;
    }
}
