/*
 * Defines a widget node that carries two integer attributes, primaryValue and secondaryValue, both
 * defaulting to 1. The framework sets them through onSetIntAttribute by numeric attribute id and
 * asks getDefaultValueForIntAttr for their defaults, while ids it does not recognise go to the
 * superclass. Clones copy both values, and build and the nested Builder each produce a fresh node.
 * View creation, event binding, measuring and layout are left to the superclass.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import com.taobao.android.dinamicx.widget.DXWidgetNode;
import com.taobao.android.dinamicx.widget.IDXBuilderWidgetNode;

public class ColumnWidgetNode extends com.taobao.android.dinamicx.widget.e {

    /**
     * Attribute ids compared in onSetIntAttribute and getDefaultValueForIntAttr; an attribute is
     * routed to these fields only when its id equals one of them exactly.
     */
    public static final long ATTR_PRIMARY_VALUE = 4730601489860228727L;
    public static final long ATTR_SECONDARY_VALUE = 5288152402748508561L;

    public static final long serialVersionUid = -6485779477873704419L;
    public int primaryValue = 1;
    public int secondaryValue = 1;

    @Override
    public DXWidgetNode build(Object o) {
        return new ColumnWidgetNode();
    }

    @Override
    public void onClone(DXWidgetNode source, boolean recursion) {
        // Copying is skipped entirely, superclass state included, when the source is null or of
        // another type.
        if (source == null || !(source instanceof ColumnWidgetNode)) {
            return;
        }
        super.onClone(source, recursion);
        this.primaryValue = ((ColumnWidgetNode) source).primaryValue;
        this.secondaryValue = ((ColumnWidgetNode) source).secondaryValue;
    }

    @Override
    public void onBindEvent(Context context, View view, long eventId) {
        super.onBindEvent(context, view, eventId);
    }

    @Override
    public void onSetIntAttribute(long attrId, int value) {
        /**
         * 如果是其他类型不在这里设置attritube
         */
        if (attrId == ColumnWidgetNode.ATTR_PRIMARY_VALUE) {
            this.primaryValue = value;
            return;
        }
        if (attrId == ColumnWidgetNode.ATTR_SECONDARY_VALUE) {
            this.secondaryValue = value;
            return;
        }
        // Only ids other than the two above reach the superclass, so it never receives these two
        // values.
        super.onSetIntAttribute(attrId, value);
    }

    @Override
    public int getDefaultValueForIntAttr(long attrId) {
        /**
         * 设置int 类型prop的默认值
         */
        if (attrId == ATTR_PRIMARY_VALUE) {
            return 1;
        }

        if (attrId == ATTR_SECONDARY_VALUE) {
            return 1;
        }
        return super.getDefaultValueForIntAttr(attrId);
    }

    @Override
    public View onCreateView(Context context) {
        return super.onCreateView(context);
    }

    @Override
    public void onRenderView(Context context, View view) {
        super.onRenderView(context, view);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
    }

    @Override
    public int reusePoolMaxSize() {
        /**
         * 控制节点缓存池的大小
         */
        return 20;
    }

    @Override
    public boolean supportReuse() {
        /**
         * 是否可以支持复用
         */
        return ColumnWidgetNode.class.equals(getClass());
    }

    public int getPrimaryValue() {
        return primaryValue;
    }

    public int getSecondaryValue() {
        return secondaryValue;
    }

    public static class Builder implements IDXBuilderWidgetNode {

        @Override
        public DXWidgetNode build(Object param) {
            return new ColumnWidgetNode();
        }
    }
}
