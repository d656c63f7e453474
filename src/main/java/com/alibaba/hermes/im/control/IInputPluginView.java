package com.alibaba.hermes.im.control;

import android.alibaba.support.analytics.PageTrackInfo;
import android.content.Context;
import android.widget.EditText;

/**
 * The chat input bar as the plug-ins and message items see it.
 */
public interface IInputPluginView {

    /**
     * What a child of the input bar (a message item, the reply bar, a card event) may ask of it:
     * its context and page, the edit text the user types in, and the hint shown there.
     */
    interface OnChildInputViewAction {

        Context getContext();

        PageTrackInfo getPageInfo();

        EditText getDefaultEditText();

        void setHint(boolean isTranslateOpen, CharSequence bizType);
    }
}
