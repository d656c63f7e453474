package com.alibaba.im.common.model.translate;

/**
 * What a message sent through input translation carries about it: the translation's trace id,
 * whether the user edited the machine text ("1"/"0"), the languages, whether the source text
 * was sent too ("1"/"0") and the app's language.
 */
public class TranslateMessageExtra {

    public String traceId;
    public String edit;
    public String sourceLang;
    public String targetLang;
    public String sendSource;
    public String appLang;

    public TranslateMessageExtra() {
    }

    public TranslateMessageExtra(String traceId, boolean edited, String sourceLang, String targetLang, boolean sendSource) {
        this.traceId = traceId;
        this.edit = edited ? "1" : "0";
        this.sourceLang = sourceLang;
        this.targetLang = targetLang;
        this.sendSource = sendSource ? "1" : "0";
    }
}
