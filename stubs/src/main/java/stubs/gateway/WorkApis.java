// Stand-in gateway (stubs.gateway): work-module APIs outside the agent link. The 1688 seller
// login-id query answers from a store of 1688 sellers (havana id -> login id) and refuses accounts
// that have not authorized the 1688 connector with the gateway's authorization code -32001.
package stubs.gateway;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class WorkApis {
    public static final String LOGIN_ID_QUERY = "mtop.alibaba.icbu.workbench.alibaba1688.account.loginid.query";
    static final String AUTH_REQUIRED = "-32001";

    private final Map<Long, String> sellers = new ConcurrentHashMap<>();
    private final Set<String> authorized1688 = ConcurrentHashMap.newKeySet();

    public WorkApis(GatewayServer gateway) {
        gateway.register(LOGIN_ID_QUERY, this::queryLoginId);
    }

    public void addSeller(long havanaId, String loginId) {
        sellers.put(havanaId, loginId);
    }

    /** The user finished the 1688 connector authorization. */
    public void authorize1688(String userId) {
        authorized1688.add(userId);
    }

    private JSONObject queryLoginId(GatewayCall call) throws GatewayError {
        String userId = call.requireUser();
        JSONObject data = new JSONObject();
        if (!authorized1688.contains(userId)) {
            data.put("responseCode", AUTH_REQUIRED);
            data.put("msgCode", AUTH_REQUIRED);
            data.put("message", "1688 authorization required");
            return data;
        }
        long havanaId;
        try {
            havanaId = Long.parseLong(call.requireParam("havanaId"));
        } catch (NumberFormatException e) {
            throw new GatewayError("FAIL_BIZ_PARAM_INVALID", "havanaId is not a number");
        }
        data.put("responseCode", "200");
        JSONObject seller = new JSONObject();
        String loginId = sellers.get(havanaId);
        if (loginId != null) {
            seller.put("loginId", loginId);
        }
        data.put("data", seller);
        return data;
    }
}
