package com.alibaba.hermes.im.control.translate;

import android.content.Context;

import com.alibaba.im.common.base.IInputPluginBaseView;

/**
 * The input bar's translation panel (language pair choice); the buyer's panel factory makes none,
 * so asking for it only hides the other panels.
 */
public class InputTranslateView extends IInputPluginBaseView {

    public InputTranslateView(Context context) {
        super(context);
    }
}
