package com.alibaba.hermes.im.sdk.pojo.translate;

/** Answer of a text translation: its result. */
public class TranslateData {
    public Result result;

    /** The translation: whether it succeeded (with the server's code), the text and the languages. */
    public static class Result {
        public boolean success;
        public ResultCode resultCode;
        public String translateText;
        public String sourceLanguage;
        public String targetLanguage;
        public String logId;
        public String translationEngine;

        public Result() {
        }

        /** A result made on the device (nothing to send to the engine): successful, with this text. */
        public Result(String translateText) {
            this.success = true;
            this.translateText = translateText;
        }
    }

    /** The server's result code. */
    public static class ResultCode {
        public String code;
    }
}
