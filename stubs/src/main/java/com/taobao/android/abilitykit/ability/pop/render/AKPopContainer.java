// Stand-in for the ability kit's default pop container: a full-size frame holding the rendered content at
// the bottom; a size change sets the content to that share of the frame; there are no animations, so a
// dismiss detaches the content and ends at once.
package com.taobao.android.abilitykit.ability.pop.render;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson.JSONObject;

public class AKPopContainer<PARAMS, CONTEXT> implements IAKPopContainer<PARAMS, CONTEXT> {
    private final Context context;
    private FrameLayout frame;
    private View content;
    private Callback callback;
    private IAKPopRender<PARAMS, CONTEXT> render;

    public AKPopContainer(Context context) {
        this.context = context;
    }

    @Override
    public View onCreateView(CONTEXT akContext, PARAMS params, View viewAttachTo, Callback callback,
                             final IAKPopRender<PARAMS, CONTEXT> render) {
        this.callback = callback;
        this.render = render;
        frame = new FrameLayout(context);
        render.onCreateView(akContext, params, viewAttachTo, new IAKPopRenderCallback() {
            @Override
            public void onRenderSuccess(View contentView) {
                content = contentView;
                frame.addView(contentView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
            }

            @Override
            public void onRenderFailed(Object error, JSONObject data) {
                doDismissAnimation();
            }
        });
        return frame;
    }

    @Override
    public void changeSize(float widthRate, float heightRate) {
        if (content == null || frame == null) {
            return;
        }
        int width = Math.round(frame.getWidth() * widthRate);
        int height = Math.round(frame.getHeight() * heightRate);
        ViewGroup.LayoutParams lp = content.getLayoutParams();
        lp.width = width;
        lp.height = height;
        content.setLayoutParams(lp);
        render.onSizeChanged(width, height);
    }

    @Override
    public void doDismissAnimation() {
        if (render != null) {
            render.onViewDetached(content);
        }
        if (callback != null) {
            callback.onDismissAnimationEnd();
        }
    }
}
