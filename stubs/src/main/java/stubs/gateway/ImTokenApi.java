// Stand-in gateway (stubs.gateway): the IM engine's auth tokens. Each call issues a fresh access
// and refresh token for the account's ali id (digits only) and keeps them, so the IM stand-in can
// check a token it is handed; the answer is {"bizSuccess":"true","result":{...}}.
package stubs.gateway;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class ImTokenApi implements GatewayApi {
    public static final String NAME = "mtop.alibaba.icbu.im.dt.auth.token.get";

    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    private final AtomicInteger issued = new AtomicInteger();

    public int issuedCount() {
        return issued.get();
    }

    public boolean isValid(String aliId, String accessToken) {
        return accessToken != null && accessToken.equals(accessTokens.get(aliId));
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        String aliId = call.requireParam("aliId");
        if (!aliId.matches("\\d+")) {
            throw new GatewayError("FAIL_BIZ_PARAM_INVALID", "aliId must be digits");
        }
        String accessToken = UUID.randomUUID().toString();
        accessTokens.put(aliId, accessToken);
        issued.incrementAndGet();
        JSONObject result = new JSONObject();
        result.put("accessToken", accessToken);
        result.put("refreshToken", UUID.randomUUID().toString());
        JSONObject data = new JSONObject();
        data.put("bizSuccess", "true");
        data.put("result", result);
        return data;
    }
}
