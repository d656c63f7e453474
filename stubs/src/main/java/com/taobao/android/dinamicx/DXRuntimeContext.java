// Stand-in for DinamicX's per-render runtime context: here only the Android context it renders in (null until set).
package com.taobao.android.dinamicx;

import android.content.Context;

public class DXRuntimeContext {

    private Context context;

    public DXRuntimeContext(Context context) {
        this.context = context;
    }

    /** The configuration of the engine rendering; null: none (no engine renders here). */
    public DXEngineConfig e() {
        return null;
    }

    /** A context of the same render for another widget node. */
    public DXRuntimeContext a(com.taobao.android.dinamicx.widget.DXWidgetNode node) {
        return new DXRuntimeContext(context);
    }

    /** The Android context of the render, as h(). */
    public Context getContext() {
        return context;
    }

    /** The Android context of the render; null when the render has none. */
    public Context h() {
        return context;
    }
}
