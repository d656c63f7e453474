/*
 * Holds one message's text to translate together with the id of the message it belongs to.
 */
package com.alibaba.hermes.im.sdk.pojo.translate;

/** One message text sent for translation. */
public class TranslateSrcContent {
    public String messageId;
    public String srcContent;

    public TranslateSrcContent(String messageId, String srcContent) {
        this.messageId = messageId;
        this.srcContent = srcContent;
    }
}
