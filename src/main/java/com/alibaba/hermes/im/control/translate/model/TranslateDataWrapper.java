/*
 * Holds the chat input's latest translation as a plain mutable bean. Every field starts null, and
 * each setter stores its argument without checks, so a caller reads back exactly what it set,
 * including null.
 */
package com.alibaba.hermes.im.control.translate.model;

/**
 * The latest translation of the chat input: the source text, its translation, the two languages
 * and the engine's trace id.
 */
public class TranslateDataWrapper {
    private String source;
    private String translatedText;
    private String sourceLang;
    private String targetLang;
    /**
     * Set separately from the other fields, so a caller that replaces the translated text should
     * set this too to keep the two matching.
     */
    private String traceId;

    public String getSource() {
        return source;
    }

    public void setSource(String source) {
        this.source = source;
    }

    public String getTranslatedText() {
        return translatedText;
    }

    public void setTranslatedText(String translatedText) {
        this.translatedText = translatedText;
    }

    public String getSourceLang() {
        return sourceLang;
    }

    public void setSourceLang(String sourceLang) {
        this.sourceLang = sourceLang;
    }

    public String getTargetLang() {
        return targetLang;
    }

    public void setTargetLang(String targetLang) {
        this.targetLang = targetLang;
    }

    public String getTraceId() {
        return traceId;
    }

    public void setTraceId(String traceId) {
        this.traceId = traceId;
    }
}
