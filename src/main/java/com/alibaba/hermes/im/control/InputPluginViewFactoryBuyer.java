/*
 * The constructor builds the plus panel through the same override used to rebuild it, and because
 * putView keys by class, a rebuild replaces the old panel.
 */
package com.alibaba.hermes.im.control;

import android.content.Context;

/**
 * The buyer's input panels: the plus panel only.
 */
public class InputPluginViewFactoryBuyer extends AbstractInputPluginViewFactory {

    public InputPluginViewFactoryBuyer(Context context, InputView3 inputView) {
        createCardInfoView(context, inputView);
    }

    @Override
    public void createCardInfoView(Context context, InputView3 inputView) {
        putView(new InputCardInfoView(context, inputView));
    }
}
