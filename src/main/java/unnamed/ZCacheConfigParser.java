/*
 * Pulls the configUrl field out of a JSON configuration string and URL-decodes it. It returns null
 * when the input is empty or unparsable, or when configUrl is missing or empty.
 */
package unnamed;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public class ZCacheConfigParser {

    public static final String TAG = "ZCacheConfigHandler";

    /**
     * 解析当前zcache配置信息中的configUrl
     * <p>
     * <p>配置信息格式:<p>
     * {"version":...,"configUrl":"..."}
     *
     * @return 对应请求url，若为null，则说明当前解析过程存在异常
     */
    public static String parseConfigUrl(String rawConfig) {
        if (TextUtils.isEmpty(rawConfig)) {
            return null;
        }

        JSONObject jsonObject = null;
        // Parse exceptions are caught and ignored, so invalid JSON ends in the null check below.
        try {
            jsonObject = JSON.parseObject(rawConfig);
        } catch (Exception e) {
            //ignore
        }

        if (jsonObject == null) {
            return null;
        }

        jsonObject.getIntValue("version");
        String configUrl = jsonObject.getString("configUrl");

        if (TextUtils.isEmpty(configUrl)) {
            return null;
        }

        // Only a non-empty value is passed to UrlUtils.decode, and the decoded string is returned.
        configUrl = UrlUtils.decode(configUrl);
        return configUrl;
    }
}
