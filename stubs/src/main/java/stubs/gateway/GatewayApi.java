// Stand-in gateway (stubs.gateway): one API answered by the loopback gateway from its own store.
package stubs.gateway;

import com.alibaba.fastjson.JSONObject;

public interface GatewayApi {

    /** Returns the "data" object of a successful answer, or throws GatewayError for a failed one. */
    JSONObject call(GatewayCall call) throws GatewayError;
}
