// Stand-in gateway (stubs.gateway): an account's chat translation settings, kept per bizType (the
// account's ali id): the send and receive switches, the receive target language and the send
// language pair per conversation. The config list answers {"model":{...,"newTimeStamp"}}, the
// setters {"success":true}. Text translation is TranslationTextApi's.
package stubs.gateway;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class TranslationConfigApi implements GatewayApi {
    static final String PREFIX = "mtop.alibaba.icbu.im.translate.";
    public static final String LIST = PREFIX + "config.list";
    static final String SEND_LANGUAGE = PREFIX + "config.send.language";
    static final String RECEIVE_LANGUAGE = PREFIX + "config.receive.language";
    static final String SEND_SWITCH = PREFIX + "config.send.switch";
    static final String RECEIVE_SWITCH = PREFIX + "config.receive.switch";

    private final Map<String, JSONObject> configs = new ConcurrentHashMap<>();
    private final AtomicLong clock = new AtomicLong(System.currentTimeMillis());

    void registerAll(GatewayServer gateway) {
        for (String api : new String[]{LIST, SEND_LANGUAGE, RECEIVE_LANGUAGE, SEND_SWITCH, RECEIVE_SWITCH}) {
            gateway.register(api, this);
        }
    }

    /** The stored model of an account, or null when nothing was set. */
    public JSONObject model(String bizType) {
        return configs.get(bizType);
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        String bizType = call.requireParam("bizType");
        JSONObject model = configs.computeIfAbsent(bizType, k -> {
            JSONObject m = new JSONObject();
            m.put("sendMsgLanguageTranslatePair", new JSONObject());
            return m;
        });
        JSONObject data = new JSONObject();
        synchronized (model) {
            if (LIST.equals(call.api)) {
                JSONObject copy = new JSONObject(new java.util.LinkedHashMap<>(model));
                data.put("model", copy);
                return data;
            }
            if (SEND_SWITCH.equals(call.api)) {
                model.put("sendMsgTranslateSwitch", switchValue(call));
            } else if (RECEIVE_SWITCH.equals(call.api)) {
                model.put("receiveMsgTranslateSwitch", switchValue(call));
            } else if (RECEIVE_LANGUAGE.equals(call.api)) {
                model.put("receiveMsgLanguageTranslateTarget", call.requireParam("targetLanguage"));
            } else {
                JSONObject pair = new JSONObject();
                pair.put("originLang", call.requireParam("langType"));
                pair.put("targetLang", call.requireParam("targetLanguage"));
                model.getJSONObject("sendMsgLanguageTranslatePair").put(call.requireParam("triggerLanguage"), pair);
            }
            model.put("newTimeStamp", String.valueOf(clock.incrementAndGet()));
        }
        data.put("success", true);
        return data;
    }

    private static String switchValue(GatewayCall call) throws GatewayError {
        String value = call.requireParam("isOpen");
        if (!"0".equals(value) && !"1".equals(value)) {
            throw new GatewayError("FAIL_BIZ_PARAM_INVALID", "isOpen must be 0 or 1");
        }
        return value;
    }
}
