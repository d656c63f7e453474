// Stand-in gateway (stubs.gateway): one incoming call with its parameters and the caller's session.
package stubs.gateway;

import com.alibaba.fastjson.JSONObject;

public class GatewayCall {
    public final String api;
    public final String version;
    public final JSONObject params;
    /** The signed-in user of the x-sid session, or null when the call carries no live session. */
    public final String userId;

    GatewayCall(String api, String version, JSONObject params, String userId) {
        this.api = api;
        this.version = version;
        this.params = params;
        this.userId = userId;
    }

    public String param(String name) {
        return params.getString(name);
    }

    /** The signed-in user; a call without a live session is refused as an expired session. */
    public String requireUser() throws GatewayError {
        if (userId == null) {
            throw new GatewayError("FAIL_SYS_SESSION_EXPIRED", "Session expired");
        }
        return userId;
    }

    public String requireParam(String name) throws GatewayError {
        String value = param(name);
        if (value == null || value.isEmpty()) {
            throw new GatewayError("FAIL_BIZ_PARAM_MISSING", "missing parameter: " + name);
        }
        return value;
    }
}
