package com.alibaba.hermes.im.sdk.pojo;

/**
 * The languages the chat's translation supports, as the chat service answers them.
 */
public class TranslationSupportLanguage {

    public TranslationSupportLanguageModel model;

    /** The supported languages. */
    public static class TranslationSupportLanguageModel {
    }
}
