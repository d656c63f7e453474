// Stand-in gateway (stubs.gateway): the app update check. Releases are published into its store;
// a check answers the newest release above the caller's versionCode, or an empty object when the
// caller is up to date.
package stubs.gateway;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AppUpdateApi implements GatewayApi {
    public static final String NAME = "mtop.alibaba.intl.buyeragent.getAppUpdateInfo";

    private final List<JSONObject> releases = new CopyOnWriteArrayList<>();

    public void publish(long versionCode, String versionName, String url, boolean force, String newFeature) {
        JSONObject release = new JSONObject();
        release.put("verCode", String.valueOf(versionCode));
        release.put("verName", versionName);
        release.put("url", url);
        release.put("forceUpdate", force ? "1" : "0");
        release.put("newFeature", newFeature);
        release.put("platform", "android");
        releases.add(release);
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        long current;
        try {
            current = Long.parseLong(call.requireParam("versionCode"));
        } catch (NumberFormatException e) {
            throw new GatewayError("FAIL_BIZ_PARAM_INVALID", "versionCode is not a number");
        }
        JSONObject newest = null;
        for (JSONObject release : releases) {
            long code = release.getLongValue("verCode");
            if (code > current && (newest == null || code > newest.getLongValue("verCode"))) {
                newest = release;
            }
        }
        return newest != null ? new JSONObject(new java.util.LinkedHashMap<>(newest)) : new JSONObject();
    }
}
