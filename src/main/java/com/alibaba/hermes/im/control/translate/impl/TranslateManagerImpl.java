package com.alibaba.hermes.im.control.translate.impl;

import android.nirvana.core.async.TaskFactory;

import com.alibaba.hermes.im.sdk.biz.BizChat;
import com.alibaba.hermes.im.sdk.pojo.TranslationSupportLanguage;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The languages the chat's translation supports: loaded once from the chat service in the
 * background and kept in memory; loaded again when forced (the app's language changed). One load
 * runs at a time; a failed load keeps what was there.
 */
public class TranslateManagerImpl {

    private static final AtomicBoolean sLoading = new AtomicBoolean();
    private static volatile TranslationSupportLanguage.TranslationSupportLanguageModel sSupportLanguage;

    public static void ensureSupportLanguageLoaded() {
        updateTranslationSupportLanguage(false);
    }

    public static void updateTranslationSupportLanguage(boolean force) {
        if (!force && sSupportLanguage != null) {
            return;
        }
        if (!sLoading.compareAndSet(false, true)) {
            return;
        }
        TaskFactory.forJob(() -> BizChat.getInstance().getLanguageTranslateSupport())
                .onSuccess(model -> {
                    if (model != null) {
                        sSupportLanguage = model;
                    }
                })
                .onComplete(() -> sLoading.set(false))
                .execute();
    }

    public static TranslationSupportLanguage.TranslationSupportLanguageModel getSupportLanguage() {
        return sSupportLanguage;
    }
}
