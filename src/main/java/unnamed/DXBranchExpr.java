/*
 * Branch node of an expression tree: it evaluates its children in order and returns the first
 * non-null result. With fewer than two children it evaluates nothing and returns null. For
 * example, children giving null, "a" and "b" yield "a", and the third child is never evaluated.
 */
package unnamed;

import androidx.annotation.Nullable;

import com.taobao.android.dinamicx.DXRuntimeContext;
import com.taobao.android.dinamicx.expression.event.DXEvent;

public class DXBranchExpr extends ExprNode {

    public DXBranchExpr() {
        type = 5;
        name = "branch";
    }

    @Override
    public Object evaluate(@Nullable DXEvent paramDXEvent, DXRuntimeContext paramDXRuntimeContext) {
        int i = children.size();
        if (i > 1) {
            for (int index = 0;index < i;index++) {
                Object obj = this.children.get(index).evaluate(paramDXEvent, paramDXRuntimeContext);
                if (obj != null) {
                    return obj;
                }
            }
        }
        return null;
    }

    @Override
    public byte getType() {
        return 5;
    }
}
