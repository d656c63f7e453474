package com.alibaba.hermes.im.service;

import android.content.Context;

import com.alibaba.hermes.im.control.AbstractInputPluginViewFactory;
import com.alibaba.hermes.im.control.InputView3;

/**
 * Gives the seller's panels under the chat input bar in place of the buyer's.
 */
public interface BottomInputViewService {

    AbstractInputPluginViewFactory getInputPluginViewFactorySeller(Context context, InputView3 inputView);
}
