// Stand-in gateway (stubs.gateway): install attribution reported at each start. Keeps one record
// per app install: the first report fixes the activation time and the channel (utm_source of the
// install referrer, else "organic"); a link launch records its URL as the launch URL.
package stubs.gateway;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AttributionApi implements GatewayApi {
    public static final String NAME = "mtop.alibaba.intl.accio.adtrack.attribute";

    private final Map<String, JSONObject> installs = new ConcurrentHashMap<>();

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        String installId = call.requireParam("appInstallId");
        JSONObject install = installs.computeIfAbsent(installId, id -> {
            JSONObject created = new JSONObject();
            created.put("appInstallId", id);
            String launched = call.param("launcherTimestamp");
            created.put("activateTimestamp", launched != null && !launched.isEmpty() ? launched
                    : String.valueOf(System.currentTimeMillis()));
            created.put("channel", utmSource(call.param("installReferrer")));
            created.put("deviceId", call.param("uuid"));
            created.put("src", call.param("src"));
            return created;
        });
        synchronized (install) {
            if ("link".equals(call.param("flowType")) && call.param("referrer") != null) {
                install.put("launchUrl", call.param("referrer"));
            }
            JSONObject data = new JSONObject();
            data.put("result", new JSONObject(new java.util.LinkedHashMap<>(install)));
            return data;
        }
    }

    private static String utmSource(String referrer) {
        if (referrer != null) {
            for (String pair : referrer.split("&")) {
                if (pair.startsWith("utm_source=") && pair.length() > "utm_source=".length()) {
                    return pair.substring("utm_source=".length());
                }
            }
        }
        return "organic";
    }
}
