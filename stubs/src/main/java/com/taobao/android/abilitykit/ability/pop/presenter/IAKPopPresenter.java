// Stand-in for the ability kit's pop presenter contract: show a pop for a context and its parameters,
// resize, dismiss (with or without animation) and hear the dismissal.
package com.taobao.android.abilitykit.ability.pop.presenter;

import android.view.View;

import com.alibaba.fastjson.JSONObject;

public interface IAKPopPresenter<PARAMS, CONTEXT> {
    interface IAkPopDismissListener {
        void onDismiss(JSONObject data);
    }

    void show(CONTEXT akContext, PARAMS params, View viewAttachTo, int bottomMargin);

    void changeSize(float widthRate, float heightRate);

    void dismiss(JSONObject data, boolean withAnimation);

    void setOnDismissListener(IAkPopDismissListener listener);
}
