package com.alibaba.intl.android.mtop.i18n;

/**
 * Supplies the shown text for a gateway ret code; null means no text of its own.
 */
public interface I18NConfig {

    String getRetMsg(String retCode, String retMsg);
}
