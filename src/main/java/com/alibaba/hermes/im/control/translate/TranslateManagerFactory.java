/*
 * Hands out one translate manager per account key and keeps it in a static map for the life of the
 * process. Each manager builds its input and receive managers from that key. Its text manager
 * passes settings changes on: the receive switch goes to the receive manager, the auto switch goes
 * to per-account preferences through TranslateUtil, and a new language pair goes to the receive
 * manager.
 */
package com.alibaba.hermes.im.control.translate;

import com.alibaba.hermes.im.control.translate.utils.TranslateUtil;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.control.translate.impl.InputTranslateManagerImpl;
import com.alibaba.hermes.im.control.translate.impl.ReceiveTranslateManagerSpImpl;
import com.alibaba.hermes.im.control.translate.model.LanguageModelHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * One TranslateManager per account (self ali id), kept for the process.
 */
public class TranslateManagerFactory {

    private static final Map<String, TranslateManager> sManagers = new HashMap<>();

    /**
     * Synchronized so that two threads asking for the same account get one instance; the HashMap
     * is read and written only here. A null id is stored under the empty-string key, so it shares
     * a manager with an empty id.
     */
    public static synchronized TranslateManager defaultManager(String selfAliId) {
        String key = selfAliId == null ? "" : selfAliId;
        TranslateManager manager = sManagers.get(key);
        if (manager == null) {
            manager = new DefaultManager(key);
            sManagers.put(key, manager);
        }
        return manager;
    }

    private static final class DefaultManager implements TranslateManager {
        private final InputTranslateManager mInput;
        private final ReceiveTranslateManager mReceive;
        private final TextTranslateManager mText;

        DefaultManager(String selfAliId) {
            mInput = new InputTranslateManagerImpl(selfAliId);
            mReceive = new ReceiveTranslateManagerSpImpl(selfAliId);
            // The callbacks use the constructor's key rather than a field, so each one stays bound
            // to the account this manager was built for.
            mText = new TextTranslateManager() {
                @Override
                public void onReceiveTranslateEnableSet(boolean enable) {
                    mReceive.setReceiveTranslationEnable(enable, true);
                }

                @Override
                public void onReceiveAutoTranslateEnableSet(boolean enable) {
                    TranslateUtil.setReceiveAutoEnable(selfAliId, enable);
                }

                @Override
                public void onReceiveTranslateConfigSet(String fromLang, String toLang) {
                    // Only toLang reaches the receive manager, as a model named in the app's
                    // current language; fromLang is not passed on.
                    mReceive.setReceiveTranslateConfig(LanguageModelHelper.newLanguageModel(
                            SourcingBase.getInstance().getApplicationContext(), toLang), true);
                }
            };
        }

        @Override
        public TextTranslateManager getTextTranslateManager() {
            return mText;
        }

        @Override
        public String getLanguageText(String languageCode) {
            // The name is resolved through LanguageModelHelper on every call, so it follows the
            // app's current locale. An empty code gives an empty name, and a code with no display
            // name falls back to the code itself.
            return LanguageModelHelper.newLanguageModel(SourcingBase.getInstance().getApplicationContext(), languageCode).getLanguageText();
        }

        @Override
        public InputTranslateManager getInputTranslateManager() {
            return mInput;
        }

        @Override
        public ReceiveTranslateManager getReceiveTranslateManager() {
            return mReceive;
        }
    }
}
