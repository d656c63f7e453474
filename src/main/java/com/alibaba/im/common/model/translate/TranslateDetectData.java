package com.alibaba.im.common.model.translate;

/** Answer of a language detection: its result. */
public class TranslateDetectData {
    public Result result;

    /** Whether the language found is a minority language (then the chat offers translation). */
    public boolean isMinorityLang() {
        return result != null && result.minorityLang;
    }

    /** The language found, whether the detection succeeded and whether it is a minority language. */
    public static class Result {
        public boolean success;
        public String recognizedLanguage;
        public boolean minorityLang;

        public boolean success() {
            return success;
        }
    }
}
