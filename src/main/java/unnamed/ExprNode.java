package unnamed;

import com.taobao.android.dinamicx.DXRuntimeContext;
import com.taobao.android.dinamicx.expression.event.DXEvent;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for a node of DinamicX's parsed template expressions: its kind, name and child nodes.
 * A plain node evaluates to null; the kinds of node override evaluate.
 */
public class ExprNode {

    public byte type;
    public String name;
    public List<ExprNode> children = new ArrayList<>();

    public Object evaluate(DXEvent event, DXRuntimeContext runtimeContext) {
        return null;
    }

    public byte getType() {
        return type;
    }
}
