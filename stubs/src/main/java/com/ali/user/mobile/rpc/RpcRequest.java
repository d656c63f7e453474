// Stand-in for the login SDK's RpcRequest: one gateway API call (name, version, login site and
// parameters), sent by the RpcService stand-in.
package com.ali.user.mobile.rpc;

import java.util.LinkedHashMap;
import java.util.Map;

public class RpcRequest {
    public String API_NAME;
    public String VERSION;
    public int requestSite;
    public final Map<String, String> paramMap = new LinkedHashMap<>();

    public void addParam(String key, String value) {
        if (key != null && value != null) {
            paramMap.put(key, value);
        }
    }
}
