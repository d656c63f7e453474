package com.alibaba.im.common.model.translate;

/**
 * A text prepared for translation: its content (emoji codes wrapped when asked) and whether it
 * holds nothing but emoji codes (then it is not sent to the engine).
 */
public class TranslateSmileyText {
    private final String content;
    private final boolean allSmiley;

    public TranslateSmileyText(String content, boolean allSmiley) {
        this.content = content;
        this.allSmiley = allSmiley;
    }

    public String getContent() {
        return content;
    }

    public boolean isAllSmiley() {
        return allSmiley;
    }
}
