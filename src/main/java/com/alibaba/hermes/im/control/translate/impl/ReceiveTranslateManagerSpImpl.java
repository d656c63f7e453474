/*
 * Stores the receive-side translation settings for one account in a preference file named
 * _translate_config: an on/off flag, a target language code and a timestamp string. Each setting
 * sits under a key ending with the account id. The flag and the target language are cached in
 * memory as key–value pairs, so after the first read or any write they are served without reading
 * the file. Writers update the cache and the file together and can push the change to the server
 * in a background task; only the enable switch notifies listeners.
 */
package com.alibaba.hermes.im.control.translate.impl;

import android.content.Context;
import android.nirvana.core.async.TaskFactory;

import androidx.annotation.NonNull;
import androidx.core.util.Pair;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.control.translate.TranslateManager;
import com.alibaba.hermes.im.control.translate.model.LanguageModel;
import com.alibaba.hermes.im.control.translate.model.LanguageModelHelper;
import com.alibaba.hermes.im.control.translate.utils.TranslateUtil;
import com.alibaba.hermes.im.sdk.biz.BizTranslation;

import java.util.ArrayList;

import unnamed.PreferenceHelper;

/**
 * !!! 这里直接将变量放在sp里
 */
public class ReceiveTranslateManagerSpImpl implements TranslateManager.ReceiveTranslateManager {
    private static final String _RECEIVE_PREFIX = "receive_target_lang_";
    private static final String _RECEIVE_CONFIG_PREFIX = "receive_";
    private final ArrayList<TranslateManager.ReceiveStateChangeListener> mListeners = new ArrayList<>();
    private final String mSelfAliId;
    /**
     * Each cache entry remembers the key it was read for, and a read reuses the value only when
     * that key matches.
     */
    private Pair<String, Boolean> mCurrentReceiveTranslationEnable = null;
    private Pair<String, LanguageModel> mReceiveTranslateTargetLang = null;

    public ReceiveTranslateManagerSpImpl(String mSelfAliId) {
        this.mSelfAliId = mSelfAliId;
    }

    private Context getContext() {
        return SourcingBase.getInstance().getApplicationContext();
    }

    private String getReceiveConfigKey() {
        return _RECEIVE_CONFIG_PREFIX + mSelfAliId;
    }
    private String getReceiveTargetKey() {
        return _RECEIVE_PREFIX + mSelfAliId;
    }
    private String getTimeStampKey() {
        return "timeStamp" + "_" + mSelfAliId;
    }

    @Override
    public void addReceiveStateChangeListener(TranslateManager.ReceiveStateChangeListener listener) {
        mListeners.add(listener);
    }

    @NonNull
    @Override
    public LanguageModel getReceiveTranslateTargetLang() {
        LanguageModel result;
        String key = getReceiveTargetKey();
        if (mReceiveTranslateTargetLang != null && key.equals(mReceiveTranslateTargetLang.first)) {
            result = mReceiveTranslateTargetLang.second;
            if (TranslateUtil.isInvalidReceiveCode(result)) {
                result = LanguageModelHelper.defaultReceiveTo(getContext());
                mReceiveTranslateTargetLang = new Pair<>(key, result);
            }
        } else {
            String value = PreferenceHelper.getStringFromFile(getContext(), "_translate_config", key);
            if (TranslateUtil.isInvalidReceiveCode(value)) {
                result = LanguageModelHelper.defaultReceiveTo(getContext());
            } else {
                result = LanguageModelHelper.newLanguageModel(getContext(), value);
            }
            mReceiveTranslateTargetLang = new Pair<>(key, result);
        }
        return result;
    }

    @Override
    public String getTimeStamp(){
        String key = getTimeStampKey();
        return PreferenceHelper.getStringFromFile(getContext(), "_translate_config", key);
    }

    @Override
    public boolean isReceiveTranslationEnable() {
        String key = getReceiveConfigKey();
        if (mCurrentReceiveTranslationEnable == null || !key.equals(mCurrentReceiveTranslationEnable.first)) {
            boolean result = PreferenceHelper.getBooleanFromFile(getContext(), "_translate_config", key, false);
            mCurrentReceiveTranslationEnable = new Pair<>(key, result);
        }
        return mCurrentReceiveTranslationEnable.second;
    }

    @Override
    public void removeReceiveStateChangeListener(TranslateManager.ReceiveStateChangeListener listener) {
        mListeners.remove(listener);
    }

    @Override
    public void setReceiveTranslateConfig(LanguageModel lang, boolean syncRemote) {
        // A null language is ignored. Otherwise the cache and the file both get the new value, so
        // the next getReceiveTranslateTargetLang returns lang from memory unless its code is
        // rejected as invalid.
        if (lang != null) {
            String key = getReceiveTargetKey();
            mReceiveTranslateTargetLang = new Pair<>(key, lang);
            PreferenceHelper.putStringInFile(getContext(), "_translate_config", key, lang.getLanguageCode());
            if (syncRemote) {
                TaskFactory.forJob(() -> BizTranslation.getInstance().setReceiveMsgLanguageTranslateTarget(mSelfAliId, lang.getLanguageCode())).fireAsync();
            }
        }
    }

    @Override
    public void setReceiveTranslationEnable(boolean enable, boolean syncRemote) {
        // The cache and the file are updated before listeners run on the caller's thread; the
        // server sync, if requested, starts only after that.
        String key = getReceiveConfigKey();
        mCurrentReceiveTranslationEnable = new Pair<>(key, enable);
        PreferenceHelper.putBooleanInFile(getContext(), "_translate_config", key, enable);
        for (TranslateManager.ReceiveStateChangeListener changeListener: mListeners) {
            changeListener.onReceiveStateChanged(enable);
        }
        if (syncRemote) {
            TaskFactory.forJob(() -> BizTranslation.getInstance().setReceiveMsgTranslateSwitchConfig(mSelfAliId, enable)).fireAsync();
        }
    }

    @Override
    public void setTimeStamp(String timeStamp) {
        String key = getTimeStampKey();
        PreferenceHelper.putStringInFile(getContext(), "_translate_config", key, timeStamp);
    }
}
