package com.alibaba.hermes.im.presenter;

import android.text.Editable;

import com.alibaba.hermes.im.control.translate.model.TranslateDataWrapper;

/**
 * Translates what the user types in the chat input, as he types.
 */
public interface InputTranslatePresenter {

    /** The input bar the translation is shown in. */
    interface InputViewer {
        void onStartTranslate();

        void onEndTranslate();

        void showTranslateText(String text);

        String getConversationId();
    }

    TranslateDataWrapper getTranslateResult();

    void translateInputText(Editable editable, String sourceLangCode, String targetLangCode, String targetAliId);
}
