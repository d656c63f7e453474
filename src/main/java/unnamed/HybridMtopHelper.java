/*
 * Turns a JSON request description into an MTOP request, runs it synchronously and returns the
 * response data as a JSON string. buildRequest resolves the API name, version, HTTP method,
 * parameters, access token, device ID and login flag. requestData sends the request on the calling
 * thread and returns null on an MTOP exception or an API failure. On success, mergeStatData
 * attaches the response statistics to the data string.
 */
package unnamed;

import android.alibaba.member.base.MemberInterface;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopOceanMapping;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.android.mtop.statistic.MtopStatisticData;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public class HybridMtopHelper {
    public static final String TAG = "AliHybridWorker";

    /**
     * Adds the statistic data under "_mtopStat_", so {"a":1} becomes {"a":1,"_mtopStat_":{...}};
     * if parsing or serializing throws, the untouched input string is returned.
     */
    public static String mergeStatData(MtopResponseWrapper mtopResponseWrapper, String str) {
        try {
            JSONObject parseObject = JSON.parseObject(str);
            MtopStatisticData mtopStatisticData = mtopResponseWrapper.getMtopStatisticData();
            if (mtopStatisticData != null) {
                parseObject.put("_mtopStat_", mtopStatisticData);
            }
            return parseObject.toJSONString();
        } catch (Exception unused) {
            return str;
        }
    }

    /**
     * Returns null for null input, or when neither apiName nor a non-empty interface name is
     * present.
     */
    public static MtopRequestWrapper buildRequest(org.json.JSONObject jSONObject) {
        String str;
        String str2;
        String str3;
        if (jSONObject == null) {
            return null;
        }
        boolean z = false;
        // "interfaceName" wins over "interface"; when both are absent, optString yields an empty
        // string, which the name check below treats as missing.
        if (jSONObject.has("interfaceName")) {
            str = jSONObject.optString("interfaceName");
        } else {
            str = jSONObject.optString("interface");
        }
        if (jSONObject.has("nameSpace")) {
            str2 = jSONObject.optString("nameSpace");
        } else {
            str2 = null;
        }
        if (jSONObject.has("apiVersion")) {
            str3 = jSONObject.optString("apiVersion");
        } else {
            str3 = "1.0";
        }
        if (jSONObject.has("apiName")) {
            str = jSONObject.optString("apiName");
        } else if (!TextUtils.isEmpty(str)) {
            String mtopApiNameByOceanApiName = MtopOceanMapping.getMtopApiNameByOceanApiName(str);
            // An explicit apiName is used as is; otherwise the ocean mapping is tried first, then
            // a prefix is built. For example, interface "getUser" with no nameSpace becomes
            // "mtop.alibaba.intl.mobile.getUser", and with nameSpace "buyer" it becomes
            // "mtop.quake.buyer.getUser".
            str = TextUtils.isEmpty(mtopApiNameByOceanApiName) ? TextUtils.isEmpty(str2) ? "mtop.alibaba.intl.mobile." + str : "mtop.quake." + str2 + "." + str : mtopApiNameByOceanApiName;
        } else {
            return null;
        }
        // "method" takes precedence and selects POST only when it equals "post" in any case;
        // without it, isGetMethod equal to 1 selects POST, and anything else means GET.
        if (jSONObject.has("method") ? "post".equalsIgnoreCase(jSONObject.optString("method")) : jSONObject.optInt("isGetMethod") == 1) {
            z = true;
        }
        MtopRequestWrapper build = MtopRequestWrapper.build(str, str3, z ? "POST" : "GET");
        HashMap hashMap = new HashMap();
        hashMap.put("Accept", "*/*");
        hashMap.put("Accept-Language", Locale.getDefault().getLanguage());
        build.setRequestHeaders(hashMap);
        // "parameters" wins over "params"; each value is sent as its string form, and a
        // caller-supplied deviceId key is skipped because the device ID is added separately as
        // device_id.
        org.json.JSONObject optJSONObject = jSONObject.has("parameters") ? jSONObject.optJSONObject("parameters") : jSONObject.optJSONObject("params");
        if (optJSONObject != null) {
            Iterator<String> keys = optJSONObject.keys();
            while (keys.hasNext()) {
                String next = keys.next();
                if (!TextUtils.equals(next, "deviceId")) {
                    build.addRequestParameters(next, optJSONObject.optString(next));
                }
            }
        }
        MemberInterface memberInterface = MemberInterface.getInstance();
        if (memberInterface != null) {
            String accessToken = memberInterface.getAccessToken();
            // The access token is added only when a member instance exists and its token is
            // non-empty.
            if (!TextUtils.isEmpty(accessToken)) {
                build.addRequestParameters("access_token", accessToken);
            }
        }
        build.addRequestParameters("device_id", AppInfoUtils.getUtdid(SourcingBase.getInstance().getApplicationContext()));
        build.enableDisplayRequestParameters(true, true);
        build.appendDefaultParams = false;
        // Login is required only when "auth" reads as the string "true", which includes a JSON
        // boolean true.
        build.setNeedLogin(jSONObject.has("auth") ? TextUtils.equals("true", jSONObject.optString("auth")) : false);
        build.setAppendDefaultParams(true);
        return build;
    }

    public static String requestData(MtopRequestWrapper mtopRequestWrapper) {
        MtopResponseWrapper mtopResponseWrapper;
        try {
            // Blocks the calling thread until the response arrives; an MtopException is folded
            // into the same null result as a missing response.
            mtopResponseWrapper = MtopClient.syncRequest(mtopRequestWrapper, MtopResponseWrapper.class);
        } catch (MtopException unused) {
            mtopResponseWrapper = null;
        }
        if (mtopResponseWrapper == null) {
            return null;
        }
        if (!mtopResponseWrapper.isApiSuccess()) {
            return null;
        }
        String dataAsJsonString = mtopResponseWrapper.getDataAsJsonString();
        // The logged duration covers only the stat merge, in milliseconds.
        long currentTimeMillis = System.currentTimeMillis();
        dataAsJsonString = mergeStatData(mtopResponseWrapper, dataAsJsonString);
        Logger5.log(TAG, "addStatData:" + String.valueOf(System.currentTimeMillis() - currentTimeMillis));
        return dataAsJsonString;
    }
}
