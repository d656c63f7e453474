/*
 * Binds a template-supplied list of selling-point entries, plus text style values, to a
 * DXNativeLoopSellingPointsView that this node creates. The setters fill the fields from int and
 * list attributes, and onClone copies them. onRenderView converts the list into SellingPoint
 * objects and hands them, together with the duration, size and color, to the view in a single
 * call.
 */
package com.alibaba.intl.android.freeblock.ext.view;

import android.content.Context;
import android.view.View;

import com.alibaba.fastjson.JSONArray;
import com.taobao.android.dinamicx.widget.DXWidgetNode;
import com.taobao.android.dinamicx.widget.IDXBuilderWidgetNode;

import java.util.List;

public class DXALILoopSellingPointsViewWidgetNode extends DXWidgetNode {

    /**
     * Keys matched in the attribute setters: DATALIST selects the list, while DEFAULTTEXTCOLOR,
     * DEFAULTTEXTSIZE and LOOPDURATION select the int fields.
     */
    public static final long DXALILOOPSELLINGPOINTSVIEW_ALILOOPSELLINGPOINTSVIEW = 414962847813418862L;

    public static final long DXALILOOPSELLINGPOINTSVIEW_DATALIST = 2034718913754788926L;

    public static final long DXALILOOPSELLINGPOINTSVIEW_DEFAULTTEXTCOLOR = 5360960070363286681L;

    public static final long DXALILOOPSELLINGPOINTSVIEW_DEFAULTTEXTSIZE = 9205449001844574260L;

    public static final long DXALILOOPSELLINGPOINTSVIEW_LOOPDURATION = 2420573609071586060L;

    public static final long DXALILOOPSELLINGPOINTSVIEW_ONEXPOSEITEM = 1466633853720410092L;

    /**
     * 文案列表
     */
    private JSONArray dataList;

    /**
     * 文本默认颜色
     */
    private int defaultTextColor;
    /**
     * 文本默认尺寸
     */
    private int defaultTextSize;

    /**
     * 循环轮播间隔：
     */
    private int loopDuration;

    @Override
    public DXWidgetNode build(Object o) {
        return new DXALILoopSellingPointsViewWidgetNode();
    }

    @Override
    public void onBindEvent(Context context, View view, long eventId) {
        super.onBindEvent(context, view, eventId);
    }

    @Override
    public void onClone(DXWidgetNode oldWidgetNode, boolean isHardCode) {
        if (oldWidgetNode == null || !(oldWidgetNode instanceof DXALILoopSellingPointsViewWidgetNode)) {
            return;
        }
        super.onClone(oldWidgetNode, isHardCode);
        DXALILoopSellingPointsViewWidgetNode node = (DXALILoopSellingPointsViewWidgetNode) oldWidgetNode;
        // The clone shares the same JSONArray instance, so later changes to its contents show up
        // in both nodes.
        this.dataList = node.dataList;
        this.defaultTextColor = node.defaultTextColor;
        this.defaultTextSize = node.defaultTextSize;
        this.loopDuration = node.loopDuration;
    }

    @Override
    public View onCreateView(Context context) {
        // Replaces the base view with the custom loop view. onRenderView only updates views of
        // that type.
        return new DXNativeLoopSellingPointsView(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void onRenderView(Context context, View view) {
        super.onRenderView(context, view);

        if (view instanceof DXNativeLoopSellingPointsView) {
            DXNativeLoopSellingPointsView pointsView = (DXNativeLoopSellingPointsView) view;
            // With no list set, the view is not updated and keeps whatever it showed before.
            if (dataList != null) {
                // fastjson maps each array element to a SellingPoint, and this conversion runs
                // again on every render.
                List<DXNativeLoopSellingPointsView.SellingPoint> sellingPoints =
                        this.dataList.toJavaList(DXNativeLoopSellingPointsView.SellingPoint.class);
                // Int attributes that were never set reach the view as 0.
                pointsView.updateHintLoopItems(loopDuration, defaultTextSize, defaultTextColor, sellingPoints);
            }
        }
    }

    @Override
    public void onSetIntAttribute(long key, int value) {
        if (key == DXALILOOPSELLINGPOINTSVIEW_DEFAULTTEXTCOLOR) {
            this.defaultTextColor = value;
        } else if (key == DXALILOOPSELLINGPOINTSVIEW_DEFAULTTEXTSIZE) {
            this.defaultTextSize = value;
        } else if (key == DXALILOOPSELLINGPOINTSVIEW_LOOPDURATION) {
            this.loopDuration = value;
        } else {
            super.onSetIntAttribute(key, value);
        }
    }

    @Override
    public void onSetListAttribute(long key, JSONArray value) {
        // Only the data list key is handled here. Other list keys go to the superclass.
        if (key == DXALILOOPSELLINGPOINTSVIEW_DATALIST) {
            this.dataList = value;
        } else {
            super.onSetListAttribute(key, value);
        }
    }

    /**
     * Factory for this widget. Each call returns a fresh node with unset fields.
     */
    public static class Builder implements IDXBuilderWidgetNode {
        @Override
        public DXWidgetNode build(Object o) {
            return new DXALILoopSellingPointsViewWidgetNode();
        }
    }
}
