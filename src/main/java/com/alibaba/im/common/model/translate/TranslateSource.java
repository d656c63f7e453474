package com.alibaba.im.common.model.translate;

/** A received message to translate: the text sent (srcContent) and the text shown (oriContent). */
public class TranslateSource {
    public String messageId;
    public String srcContent;
    public String oriContent;
    public String targetAliId;

    public TranslateSource() {
    }

    public TranslateSource(String messageId, String srcContent, String oriContent) {
        this.messageId = messageId;
        this.srcContent = srcContent;
        this.oriContent = oriContent;
    }
}
