package com.alibaba.intl.android.freeblock.event;

import android.view.View;

import java.util.Map;

/**
 * An event raised by a view inside a dynamic (FreeBlock) card: the view, its action and name, the
 * arguments the card passed (data), extra info for tracking, and the trace name and parameters
 * the card declares for exposure/click tracking, and the card engine's context.
 */
public class FbEventData {

    public View view;

    public String action;

    public String viewName;

    public Object[] data;

    public Map<String, String> extraInfo;

    public String traceInfoName;

    public Map<String, String> traceInfoParam;

    /** The card engine's context of the event (its Android context among others). */
    public com.taobao.android.dinamicx.DXRuntimeContext dxContext;
}
