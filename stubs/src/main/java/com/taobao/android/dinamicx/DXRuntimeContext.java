// Stand-in for DinamicX's per-render runtime context: the Android context it renders in (no engine,
// configuration or bound data here: this build renders no templates). The names are the ones the project's code calls.
package com.taobao.android.dinamicx;

import android.content.Context;

public class DXRuntimeContext {

    private Context context;

    public DXRuntimeContext(Context context) {
        this.context = context;
    }

    /** The whole card's data the render binds; null: none (no template data is bound here). */
    public com.alibaba.fastjson.JSONObject g() {
        return null;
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
