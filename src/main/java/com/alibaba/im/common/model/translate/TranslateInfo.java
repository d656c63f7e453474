/*
 * Holds a message's translation state code and text as public fields; the getters return those
 * same fields, so writing either field changes what they report.
 */
package com.alibaba.im.common.model.translate;

/** A message's stored translation: its state and text. */
public class TranslateInfo {
    public int translateState;
    public String translatedContent;

    public TranslateInfo(int translateState, String translatedContent) {
        this.translateState = translateState;
        this.translatedContent = translatedContent;
    }

    public int getState() {
        return translateState;
    }

    public String getContent() {
        return translatedContent;
    }
}
