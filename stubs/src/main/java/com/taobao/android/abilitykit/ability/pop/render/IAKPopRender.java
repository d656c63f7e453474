// Stand-in for the ability kit's pop content renderer: builds the content view (reporting it to the callback)
// and hears size changes, detachment and a blocked close.
package com.taobao.android.abilitykit.ability.pop.render;

import android.view.View;

import com.alibaba.fastjson.JSONObject;

public interface IAKPopRender<PARAMS, CONTEXT> {
    void onCreateView(CONTEXT context, PARAMS params, View viewAttachTo, IAKPopRenderCallback callback);

    boolean canContentViewScrollVertically(View contentView, int direction);

    void onSizeChanged(int width, int height);

    void onViewDetached(View contentView);

    void onBlockClose(JSONObject params);
}
