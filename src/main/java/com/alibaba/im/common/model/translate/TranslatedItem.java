package com.alibaba.im.common.model.translate;

/** One translated text; resultCode 1 = translated, -1 = failed. */
public class TranslatedItem {
    public String translateText;
    public String sourceLanguage;
    public String targetLanguage;
    public int resultCode;
    public String traceId;
}
