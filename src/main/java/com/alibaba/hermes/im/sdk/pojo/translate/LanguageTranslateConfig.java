package com.alibaba.hermes.im.sdk.pojo.translate;

import java.util.Map;

/** The account's translation settings as the server keeps them. */
public class LanguageTranslateConfig {
    public Model model;

    public static class Model {
        /** "1" on, "0" off. */
        public String sendMsgTranslateSwitch;
        /** Per conversation: the language that triggers input translation and its target. */
        public Map<String, LangConfigPair> sendMsgLanguageTranslatePair;
        public String receiveMsgTranslateSwitch;
        public String receiveMsgLanguageTranslateTarget;
        public String newTimeStamp;
    }

    public static class LangConfigPair {
        public String originLang;
        public String targetLang;
    }
}
