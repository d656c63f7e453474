// Stand-in gateway (stubs.gateway): the signed-in account's commerce preferences (currency and
// deliver-to country). The query answers what the account saved ({"currency","deliverTo","version"},
// none and version 0 at first); a save names the version it last saw: another version answers 52041
// (changed elsewhere), else the given values are stored (a missing one keeps the stored value), the
// version goes up by one and the new preferences are answered.
package stubs.gateway;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CommercePreferencesApi implements GatewayApi {
    public static final String QUERY = "mtop.alibaba.intl.buyeragent.user.commerce.preferences.query";
    public static final String SAVE = "mtop.alibaba.intl.buyeragent.user.commerce.preferences.save";

    private final Map<String, JSONObject> byUser = new ConcurrentHashMap<>();

    static void registerAll(GatewayServer gateway) {
        CommercePreferencesApi api = new CommercePreferencesApi();
        gateway.register(QUERY, api);
        gateway.register(SAVE, api);
    }

    /** The account's stored preferences (currency, deliverTo, version). */
    public JSONObject preferencesOf(String userId) {
        return new JSONObject(byUser.computeIfAbsent(userId, k -> new JSONObject()));
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        JSONObject stored = byUser.computeIfAbsent(call.requireUser(), k -> new JSONObject());
        synchronized (stored) {
            if (SAVE.equals(call.api)) {
                if (stored.getIntValue("version") != Integer.parseInt(call.requireParam("expectedVersion"))) {
                    throw new GatewayError("52041", "the preferences were changed elsewhere");
                }
                for (String field : new String[]{"currency", "deliverTo"}) {
                    if (call.param(field) != null && !call.param(field).isEmpty()) {
                        stored.put(field, call.param(field));
                    }
                }
                stored.put("version", stored.getIntValue("version") + 1);
            }
            JSONObject data = new JSONObject(stored);
            data.put("version", stored.getIntValue("version"));
            return data;
        }
    }
}
