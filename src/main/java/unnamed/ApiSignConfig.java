/*
 * Builds a signing configuration from a JSON object. The string under "ab" becomes the sign key,
 * and each non-empty string in the "api" array is collected, so containsApi can tell whether a
 * given API name is covered by that key.
 */
package unnamed;

import android.text.TextUtils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ApiSignConfig {

  public static final String TAG = "mtopsdk.SignConfig";

  public final List<String> apiNames = new CopyOnWriteArrayList<>();
  public String signKey;

  public static ApiSignConfig fromJson(JSONObject apiJson) {
    ApiSignConfig apiSignConfig = new ApiSignConfig();
    try {
      // getString throws when "ab" is missing or null. The catch then returns a config with a null
      // key and no API names.
      apiSignConfig.signKey = apiJson.getString("ab");
      JSONArray apis = apiJson.optJSONArray("api");
      if (apis != null) {
        for (int i = 0; i < apis.length(); i++) {
          String api = apis.getString(i);
          if (!TextUtils.isEmpty(api)) {
            apiSignConfig.apiNames.add(api);
          }
        }
      }
    } catch (Throwable e) {
      // keep whatever was parsed before the error
    }
    return apiSignConfig;
  }

  public boolean containsApi(String apiName) {
    return this.apiNames.contains(apiName);
  }

  public String getSignKey() {
    return signKey;
  }
}
