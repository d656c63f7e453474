// Stand-in for the ability kit's pop container: wraps the rendered content, resizes it, and plays the
// dismiss animation (reporting its end to the callback).
package com.taobao.android.abilitykit.ability.pop.render;

import android.view.View;

public interface IAKPopContainer<PARAMS, CONTEXT> {
    interface Callback {
        void onDismissAnimationEnd();
    }

    View onCreateView(CONTEXT context, PARAMS params, View viewAttachTo, Callback callback,
                      IAKPopRender<PARAMS, CONTEXT> render);

    void changeSize(float widthRate, float heightRate);

    void doDismissAnimation();
}
