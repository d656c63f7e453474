package com.alibaba.hermes.im.control;

import android.content.Context;
import android.view.View;

import com.alibaba.hermes.im.presenter.PresenterTranslate;
import com.alibaba.im.common.base.IInputPluginBaseView;

/**
 * The plus panel under the chat input bar. It is hidden until the plus button opens it; it follows
 * the receive-translation switch so its entries can show the current state.
 */
public class InputCardInfoView extends IInputPluginBaseView implements PresenterTranslate.OnTranslateConfigChangeListener {

    private final InputView3 mInputView;
    private boolean mReceiveAutoTranslate;

    public InputCardInfoView(Context context, InputView3 inputView) {
        super(context);
        mInputView = inputView;
        setVisibility(View.GONE);
    }

    /** Called before the panel opens, so it shows the input bar's current state. */
    public void notifyDataChanged() {
        requestLayout();
    }

    @Override
    public void onReceiveAutoTranslateStateChanged(boolean enabled) {
        mReceiveAutoTranslate = enabled;
    }
}
