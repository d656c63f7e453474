// Stand-in gateway (stubs.gateway): the install information the app uploads (language, country,
// version), kept per device id; each upload replaces that device's record.
package stubs.gateway;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CollectionInfoApi implements GatewayApi {
    public static final String NAME = "mtop.alibaba.intl.buyeragent.uploadCollectionInfo";

    private final Map<String, JSONObject> devices = new ConcurrentHashMap<>();

    public JSONObject recordOf(String utdid) {
        return devices.get(utdid);
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        String utdid = call.requireParam("utdid");
        JSONObject record = new JSONObject();
        record.put("language", call.param("language"));
        record.put("country", call.param("country"));
        record.put("appVersion", call.param("appVersion"));
        record.put("userId", call.userId);
        devices.put(utdid, record);
        JSONObject data = new JSONObject();
        data.put("saved", true);
        return data;
    }
}
