package com.alibaba.hermes.im.control.translate.model;

/** A translation language: its code (e.g. "en", "zh-Hans") and the name shown for it. */
public class LanguageModel {
    private final String languageCode;
    private final String languageText;

    public LanguageModel(String languageCode, String languageText) {
        this.languageCode = languageCode;
        this.languageText = languageText;
    }

    public String getLanguageCode() {
        return languageCode;
    }

    public String getLanguageText() {
        return languageText;
    }
}
