/*
 * Declares one account's translation settings as three parts, each reached through its own getter:
 * input, receive and text. The input and receive parts each take listeners through an add and
 * remove pair. The input language pair is read per conversation and peer through a callback, while
 * the receive target language is returned directly. Several setters take a syncRemote flag
 * alongside the value.
 */
package com.alibaba.hermes.im.control.translate;

import android.alibaba.support.func.AFunc1;

import androidx.core.util.Pair;

import com.alibaba.hermes.im.control.translate.model.LanguageModel;

/**
 * One account's translation settings: translating what it writes (input) and what it receives.
 */
public interface TranslateManager {

    /** Display name of a language code, e.g. "en" -> "English". */
    String getLanguageText(String languageCode);

    InputTranslateManager getInputTranslateManager();

    ReceiveTranslateManager getReceiveTranslateManager();

    TextTranslateManager getTextTranslateManager();

    /** What the user chose for received messages: translate them, auto-translate, which languages. */
    interface TextTranslateManager {
        void onReceiveTranslateEnableSet(boolean enable);

        void onReceiveAutoTranslateEnableSet(boolean enable);

        void onReceiveTranslateConfigSet(String fromLang, String toLang);
    }

    /**
     * These callbacks match the names and parameters of InputTranslateManager's
     * onInputTranslateAutoOpen and onInputTranslateManualToggle.
     */
    interface InputStateChangeListener {
        void onLanguageSelectChangedListener(String fromLang, String toLang);

        void onInputTranslateAutoOpen(String fromLang, String toLang);

        void onInputTranslateManualToggle(boolean openInputTranslate);
    }

    interface ReceiveStateChangeListener {
        void onReceiveStateChanged(boolean enable);
    }

    interface InputTranslateManager {
        void addInputStateChangeListener(InputStateChangeListener listener);

        void removeInputStateChangeListener(InputStateChangeListener listener);

        /**
         * The answer arrives through askListener as a pair of LanguageModel values, not as a
         * return value.
         */
        void getInputTranslationConfig(String conversationId, String peerAliId, AFunc1<Pair<LanguageModel, LanguageModel>> askListener);

        /**
         * Keyed by the same conversation and peer ids as the getter above, with source before
         * destination.
         */
        void setInputTranslationConfig(String conversationId, String peerAliId, String srcLang, String dstLang, boolean syncRemote);

        void onInputTranslateAutoOpen(String srcLang, String dstLang);

        void onInputTranslateManualToggle(boolean isOpen);
    }

    interface ReceiveTranslateManager {
        void addReceiveStateChangeListener(ReceiveStateChangeListener listener);

        void removeReceiveStateChangeListener(ReceiveStateChangeListener listener);

        LanguageModel getReceiveTranslateTargetLang();

        void setReceiveTranslateConfig(LanguageModel lang, boolean syncRemote);

        boolean isReceiveTranslationEnable();

        void setReceiveTranslationEnable(boolean enable, boolean syncRemote);

        /**
         * The timestamp is kept as a String and is read and written only through this pair.
         */
        String getTimeStamp();

        void setTimeStamp(String timeStamp);
    }
}
