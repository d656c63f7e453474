package com.alibaba.hermes.im.control.translate.utils;

import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.control.translate.model.LanguageModel;

import unnamed.PreferenceHelper;

/**
 * Translation rules shared by the translation managers.
 */
public class TranslateUtil {

    private static final String SP_FILE = "_translate_config";
    private static final String KEY_INPUT_OPEN = "input_open_";
    /** Marks text the translation engine must pass through unchanged (see BaseTranslatePresenter). */
    private static final String WRAP_TAG = "<ALIMT";

    /** A receive target is invalid when it is missing or "auto" (auto only makes sense as a source). */
    public static boolean isInvalidReceiveCode(String code) {
        return TextUtils.isEmpty(code) || "auto".equalsIgnoreCase(code);
    }

    public static boolean isInvalidReceiveCode(LanguageModel model) {
        return model == null || isInvalidReceiveCode(model.getLanguageCode());
    }

    public static void setInputTranslateOpen(String selfAliId, boolean open) {
        PreferenceHelper.putBooleanInFile(SourcingBase.getInstance().getApplicationContext(), SP_FILE, KEY_INPUT_OPEN + selfAliId, open);
    }

    public static boolean isContentWrapped(String content) {
        return content != null && content.contains(WRAP_TAG);
    }
}
