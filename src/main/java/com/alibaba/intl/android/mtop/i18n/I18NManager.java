package com.alibaba.intl.android.mtop.i18n;

import android.text.TextUtils;

/**
 * i18n manager [need the right language config file]
 */

public class I18NManager {
    private I18NConfig mI18NConfig;

    /**
     * The holder class creates the singleton lazily on the first getInstance call.
     */
    public static class InstanceHolder {
        static I18NManager sInstance = new I18NManager();

        private InstanceHolder() {
        }
    }

    public static final I18NManager getInstance() {
        return InstanceHolder.sInstance;
    }

    /**
     * 获取解析的错误文案, 没有可用翻译时返回默认文案
     *
     * @param retCode    the ret code
     * @param defaultMsg the default msg
     * @return the ret msg according language
     */
    public String getRetMsgAccordingLanguage(String retCode, String defaultMsg) {
        // A null config, or a null or empty translation, falls back to defaultMsg.
        if (mI18NConfig != null) {
            String originRetMsg = mI18NConfig.getRetMsg(retCode, defaultMsg);
            if (!TextUtils.isEmpty(originRetMsg)) {
                return originRetMsg;
            }
        }
        return defaultMsg;
    }

    public void setI18NConfig(I18NConfig i18NConfig) {
        this.mI18NConfig = i18NConfig;
    }
}
