// Stand-in gateway (stubs.gateway): chat text translation (translate.detect, .text, .send, .messages,
// .batch). No translation engine is at hand, so the rules are plain and the answers say so: a text's
// language is told by the script of its letters (Han zh, kana ja, Hangul ko, Cyrillic ru, Arabic ar,
// Thai th, Devanagari hi, Greek el, Hebrew he, Latin en; no letters: not detected), a language other
// than English counts as a minority one; a "translation" is the text marked with the target language
// ("[fr] text"), or the text itself when it already is in that language. A target that is no
// language code (two or three letters, an optional region) is not translated. The chat's list of
// supported languages (chat.translate.languages) answers the languages it tells.
package stubs.gateway;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

public class TranslationTextApi implements GatewayApi {
    static final String DETECT = TranslationConfigApi.PREFIX + "detect";
    static final String TEXT = TranslationConfigApi.PREFIX + "text";
    static final String SEND = TranslationConfigApi.PREFIX + "send";
    static final String MESSAGES = TranslationConfigApi.PREFIX + "messages";
    static final String BATCH = TranslationConfigApi.PREFIX + "batch";
    static final String LANGUAGES = "mtop.alibaba.icbu.im.chat.translate.languages";

    void registerAll(GatewayServer gateway) {
        for (String api : new String[]{DETECT, TEXT, SEND, MESSAGES, BATCH, LANGUAGES}) {
            gateway.register(api, this);
        }
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        JSONObject data = new JSONObject();
        if (LANGUAGES.equals(call.api)) {
            JSONObject model = new JSONObject();
            model.put("languages", JSONArray.parseArray("[\"zh\",\"ja\",\"ko\",\"ru\",\"ar\",\"th\",\"hi\",\"el\",\"he\",\"en\"]"));
            data.put("model", model);
        } else if (DETECT.equals(call.api)) {
            String language = detect(call.requireParam("content"));
            JSONObject result = new JSONObject();
            result.put("success", language != null);
            result.put("recognizedLanguage", language);
            result.put("minorityLang", language != null && !"en".equals(language));
            data.put("result", result);
        } else if (TEXT.equals(call.api) || SEND.equals(call.api)) {
            String content = call.requireParam("content");
            String target = call.requireParam("tgtLang");
            String source = "auto".equals(call.param("srcLang")) || call.param("srcLang") == null
                    ? detect(content) : call.param("srcLang");
            String translated = translate(content, source, target);
            JSONObject result = new JSONObject();
            result.put("success", translated != null);
            JSONObject code = new JSONObject();
            code.put("code", translated != null ? "200" : "UNSUPPORTED_LANGUAGE");
            result.put("resultCode", code);
            result.put("translateText", translated);
            result.put("sourceLanguage", source);
            result.put("targetLanguage", target);
            result.put("logId", call.param("requestId"));
            result.put("translationEngine", "stand-in");
            data.put("result", result);
        } else if (MESSAGES.equals(call.api)) {
            String target = call.param("targetLanguage");
            JSONArray items = new JSONArray();
            for (Object source : parseArray(call.requireParam("sources"))) {
                String text = String.valueOf(source);
                String translated = translate(text, detect(text), target);
                JSONObject item = new JSONObject();
                item.put("translateText", translated);
                item.put("sourceLanguage", detect(text));
                item.put("targetLanguage", target);
                item.put("resultCode", translated != null ? 1 : -1);
                items.add(item);
            }
            data.put("translatedItems", items);
        } else {
            String target = call.param("targetLanguage");
            JSONArray items = new JSONArray();
            for (Object source : parseArray(call.requireParam("sources"))) {
                JSONObject message = source instanceof JSONObject ? (JSONObject) source : new JSONObject();
                String text = message.getString("srcContent") == null ? "" : message.getString("srcContent");
                String translated = translate(text, detect(text), target);
                JSONObject item = new JSONObject();
                item.put("targetContent", translated);
                item.put("srcLang", detect(text));
                item.put("targetLang", target);
                item.put("translateSuccess", translated != null);
                item.put("traceId", message.getString("messageId"));
                items.add(item);
            }
            data.put("result", items);
        }
        return data;
    }

    /** The text marked with the target language, the text itself when already in it, or null for no language code. */
    static String translate(String text, String source, String target) {
        if (target == null || !target.matches("[a-z]{2,3}([-_][A-Za-z]{2,4})?")) {
            return null;
        }
        return target.equals(source) ? text : "[" + target + "] " + text;
    }

    /** The language of the text's first letter by its script, or null when it has no letter. */
    static String detect(String text) {
        for (int i = 0; i < text.length(); i = text.offsetByCodePoints(i, 1)) {
            int letter = text.codePointAt(i);
            if (!Character.isLetter(letter)) {
                continue;
            }
            switch (Character.UnicodeScript.of(letter)) {
                case HAN: return "zh";
                case HIRAGANA: case KATAKANA: return "ja";
                case HANGUL: return "ko";
                case CYRILLIC: return "ru";
                case ARABIC: return "ar";
                case THAI: return "th";
                case DEVANAGARI: return "hi";
                case GREEK: return "el";
                case HEBREW: return "he";
                default: return "en";
            }
        }
        return null;
    }

    private static JSONArray parseArray(String json) throws GatewayError {
        try {
            return JSON.parseArray(json);
        } catch (RuntimeException e) {
            throw new GatewayError("FAIL_BIZ_PARAM_INVALID", "sources is not a JSON array");
        }
    }
}
