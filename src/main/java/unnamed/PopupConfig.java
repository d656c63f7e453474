/*
 * Reads a popup description from a JSON object into public fields, falling back to defaults for
 * missing keys, and keeps the source JSON for getSourceJson.
 */
package unnamed;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.alibaba.fastjson.JSONObject;

public class PopupConfig {
  public static final String POP_ID_KEY = "popId";

  @NonNull
  public PopConfig popConfig;

  public String popId;

  public String gravity;

  @NonNull
  public String url;

  public String bizId;

  public JSONObject content;

  public JSONObject extConfig;

  public JSONObject sourceJson;

  public PopupConfig(@Nullable JSONObject originJson) {
    this.sourceJson = originJson;

    // The nested popConfig object, or null when absent, is handed to PopConfig.parse.
    this.popConfig = PopConfig.parse(JsonUtils.getJsonObject(this.sourceJson, "popConfig", (JSONObject) null));
    this.popId = JsonUtils.getString(this.sourceJson, "popId", (String) null);
    if (TextUtils.isEmpty(this.popId)) {
      // A missing or empty popId is replaced by the current time in milliseconds, so every popup
      // gets an id, though two built in the same millisecond share one.
      this.popId = String.valueOf(System.currentTimeMillis());
    }

    this.gravity = JsonUtils.getString(this.sourceJson, "gravity", (String) null);
    this.url = JsonUtils.getString(this.sourceJson, "url", "");
    // The base url, an empty string if absent, is combined with the queryParams object by
    // BundleUtils.buildUrl.
    this.url = BundleUtils.buildUrl(this.url, JsonUtils.getJsonObject(this.sourceJson, "queryParams", (JSONObject) null));
    this.bizId = JsonUtils.getString(this.sourceJson, "bizId", "");
    this.content = JsonUtils.getJsonObject(this.sourceJson, "content", (JSONObject) null);
    this.extConfig = JsonUtils.getJsonObject(this.sourceJson, "extConfig", (JSONObject) null);
  }

  public JSONObject getSourceJson() {
    return this.sourceJson;
  }
}
