// Stand-in for DinamicX's widget node (a renderer's layout node), plain: the members the project's
// code calls or overrides, under the names it calls them by (obfuscated ones included). A node keeps
// its runtime context, children, attributes' hooks and measured size; this build renders no
// template, so nothing drives the hooks but the nodes themselves.
package com.taobao.android.dinamicx.widget;

import android.content.Context;
import android.view.View;

import com.taobao.android.dinamicx.DXRuntimeContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class DXWidgetNode implements IDXBuilderWidgetNode {

    private DXRuntimeContext runtimeContext;
    private final List<DXWidgetNode> children = new ArrayList<>();
    private DXWidgetNode parent;
    private int measuredWidth;
    private int measuredHeight;

    /** A new node of this kind. */
    @Override
    public DXWidgetNode build(Object param) {
        return new DXWidgetNode();
    }

    public DXRuntimeContext getDXRuntimeContext() {
        return runtimeContext;
    }

    public void setDXRuntimeContext(DXRuntimeContext context) {
        runtimeContext = context;
    }

    public List<DXWidgetNode> getChildren() {
        return children;
    }

    public void addChild(DXWidgetNode child, boolean flag) {
        children.add(child);
        if (child != null) {
            child.parent = this;
        }
    }

    public DXWidgetNode getParentWidget() {
        return parent;
    }

    /** The node's parsed attribute expressions by attribute key; null: the node has none (no template parsed here). */
    public Map<Long, Object> getDataParsersExprNode() {
        return null;
    }

    public void removeAllChild() {
        children.clear();
    }

    /** Copies the attributes of source into this node (a plain node has none of its own). */
    public void onClone(DXWidgetNode source, boolean deep) {
    }

    public View onCreateView(Context context) {
        return new View(context);
    }

    public void onRenderView(Context context, View view) {
    }

    public void onBindEvent(Context context, View view, long eventId) {
    }

    /** Takes the size the specs give (0 where unspecified). */
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(sizeOf(widthMeasureSpec), sizeOf(heightMeasureSpec));
    }

    private static int sizeOf(int spec) {
        return DXMeasureSpec.getMode(spec) == DXMeasureSpec.UNSPECIFIED ? 0 : DXMeasureSpec.getSize(spec);
    }

    /** As View.getDefaultSize: the spec's size unless unspecified, then size. */
    public static int getDefaultSize(int size, int measureSpec) {
        return DXMeasureSpec.getMode(measureSpec) == DXMeasureSpec.UNSPECIFIED ? size : DXMeasureSpec.getSize(measureSpec);
    }

    /** The node's minimum width (a plain node has none). */
    public int getSuggestedMinimumWidth() {
        return 0;
    }

    public final void setMeasuredDimension(int width, int height) {
        measuredWidth = width;
        measuredHeight = height;
    }

    public final int getMeasuredWidth() {
        return measuredWidth;
    }

    public final int getMeasuredHeight() {
        return measuredHeight;
    }

    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
    }

    public void setStringAttribute(long key, String value) {
        onSetStringAttribute(key, value);
    }

    public void onSetIntAttribute(long key, int value) {
    }

    public void onSetDoubleAttribute(long key, double value) {
    }

    public void onSetStringAttribute(long key, String value) {
    }

    public void onSetMapAttribute(long key, com.alibaba.fastjson.JSONObject value) {
    }

    public void onSetListAttribute(long key, com.alibaba.fastjson.JSONArray value) {
    }

    public int getDefaultValueForIntAttr(long key) {
        return 0;
    }

    public double getDefaultValueForDoubleAttr(long key) {
        return 0;
    }

    public boolean supportReuse() {
        return false;
    }

    public int reusePoolMaxSize() {
        return 0;
    }

    /** Measure specs packed like Android's View.MeasureSpec (mode in the top two bits). */
    public static class DXMeasureSpec {
        public static final int UNSPECIFIED = View.MeasureSpec.UNSPECIFIED;
        public static final int EXACTLY = View.MeasureSpec.EXACTLY;
        public static final int AT_MOST = View.MeasureSpec.AT_MOST;

        public static int makeMeasureSpec(int size, int mode) {
            return View.MeasureSpec.makeMeasureSpec(size, mode);
        }

        /** A spec of size and mode, as makeMeasureSpec. */
        public static int d(int size, int mode) {
            return makeMeasureSpec(size, mode);
        }

        /** A spec of size and mode, as makeMeasureSpec. */
        public static int e(int size, int mode) {
            return makeMeasureSpec(size, mode);
        }

        public static int getMode(int measureSpec) {
            return View.MeasureSpec.getMode(measureSpec);
        }

        public static int getSize(int measureSpec) {
            return View.MeasureSpec.getSize(measureSpec);
        }
    }
}
