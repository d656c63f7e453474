/*
 * Declares a DinamicX widget node whose lifecycle overrides (event binding, view creation,
 * measuring and rendering) each pass straight through to the superclass, so all behavior comes
 * from it. The node's own build method and the nested Builder both return a new instance, and the
 * node holds no fields of its own, so no state carries over between nodes.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.taobao.android.dinamicx.widget.DXWidgetNode;
import com.taobao.android.dinamicx.widget.IDXBuilderWidgetNode;

public class CustomWidgetNode extends com.taobao.android.dinamicx.widget.i {
    public static final long WIDGET_ID = 4134435766638294492L;

    @Override
    public DXWidgetNode build(Object o) {
        return new CustomWidgetNode();
    }

    @Override
    public void onBindEvent(Context context, View view, long eventId) {
        super.onBindEvent(context, view, eventId);
    }

    @Override
    public View onCreateView(Context context) {
        return super.onCreateView(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onRenderView(Context context, View view) {
        super.onRenderView(context, view);
    }

    /**
     * Separate factory implementing IDXBuilderWidgetNode, so a node can be created without an
     * existing instance; the argument is ignored.
     */
    public static class Builder implements IDXBuilderWidgetNode {
        @Override
        public DXWidgetNode build(Object o) {
            return new CustomWidgetNode();
        }
    }
}
