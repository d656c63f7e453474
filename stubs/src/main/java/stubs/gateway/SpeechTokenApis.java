// Stand-in gateway (stubs.gateway): the two token calls of voice input. The voice-token call
// issues the signed-in user a fresh recognition-gateway token ({"token":...}); the NLS call
// answers the flash-recognition token as the NLS token JSON text with its app key and region
// ({"accessToken":"{\"Token\":{\"Id\":...,\"ExpireTime\":...}}","appKey":...,"region":...}).
// Both refuse a call without a live session. The recognition service itself is not stood in.
package stubs.gateway;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class SpeechTokenApis implements GatewayApi {
    public static final String SPEECH_TOKEN = "mtop.galnetra.speech.access.token.get";
    public static final String NLS_TOKEN = "mtop.galnetra.speech.nls.token.get";
    public static final String APP_KEY = "loopback-app";
    public static final String REGION = "loopback";

    private final Map<String, String> voiceTokens = new ConcurrentHashMap<>();
    private final Set<String> nlsTokens = ConcurrentHashMap.newKeySet();

    public static SpeechTokenApis registerAll(GatewayServer gateway) {
        SpeechTokenApis apis = new SpeechTokenApis();
        gateway.register(SPEECH_TOKEN, apis);
        gateway.register(NLS_TOKEN, apis);
        return apis;
    }

    /** The voice token last issued to the user, or null. */
    public String voiceTokenOf(String userId) {
        return voiceTokens.get(userId);
    }

    /** Whether an NLS token answer carried this token id. */
    public boolean isNlsToken(String id) {
        return id != null && nlsTokens.contains(id);
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        String user = call.requireUser();
        JSONObject data = new JSONObject();
        if (SPEECH_TOKEN.equals(call.api)) {
            String token = UUID.randomUUID().toString();
            voiceTokens.put(user, token);
            data.put("token", token);
        } else {
            JSONObject id = new JSONObject();
            String tokenId = UUID.randomUUID().toString().replace("-", "");
            nlsTokens.add(tokenId);
            id.put("Id", tokenId);
            id.put("ExpireTime", System.currentTimeMillis() / 1000 + 86400);
            JSONObject nls = new JSONObject();
            nls.put("Token", id);
            data.put("accessToken", nls.toJSONString());
            data.put("appKey", APP_KEY);
            data.put("region", REGION);
        }
        return data;
    }
}
