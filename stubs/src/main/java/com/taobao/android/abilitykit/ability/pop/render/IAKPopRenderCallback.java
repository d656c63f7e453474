// Stand-in for the ability kit's render callback: the content view, or the render's error (the kit's
// ability error, any type here) with optional data.
package com.taobao.android.abilitykit.ability.pop.render;

import android.view.View;

import com.alibaba.fastjson.JSONObject;

public interface IAKPopRenderCallback {
    void onRenderSuccess(View contentView);

    void onRenderFailed(Object error, JSONObject data);
}
