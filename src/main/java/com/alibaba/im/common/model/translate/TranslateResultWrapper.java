package com.alibaba.im.common.model.translate;

/**
 * A translation result as the translate presenter hands it to its listeners: the translated item,
 * the language it was translated into, and whether the user asked for it (manual) rather than
 * auto-translate.
 */
public class TranslateResultWrapper {

    private final TranslatedItem mTranslatedItem;
    private String mToLangCode;
    private boolean mManual;

    public TranslateResultWrapper(TranslatedItem translatedItem) {
        mTranslatedItem = translatedItem;
    }

    public void setToLangCode(String toLangCode) {
        mToLangCode = toLangCode;
    }

    public void setManual(boolean manual) {
        mManual = manual;
    }

    public TranslatedItem getTranslatedItem() {
        return mTranslatedItem;
    }

    public String getToLangCode() {
        return mToLangCode;
    }

    public boolean isManual() {
        return mManual;
    }
}
