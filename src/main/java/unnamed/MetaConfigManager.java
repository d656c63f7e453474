/*
 * Keeps one lazily created, shared holder for a parsed JSON config and a host array. parseConfig
 * replaces config when given non-empty text and sets it to null on a parse error, but leaves it
 * unchanged for null or empty text. Hosts are only stored and read.
 */
package unnamed;

import android.text.TextUtils;

import org.json.JSONObject;

public class MetaConfigManager {
    public static final String TAG = "WVMetaManager";
    public static volatile MetaConfigManager instance;
    public JSONObject config = null;
    public String[] hosts = null;

    public static MetaConfigManager getInstance() {
        if (instance == null) {
            synchronized (MetaConfigManager.class) {
                // Rechecked under the lock so that two threads that both saw null still create
                // only one instance.
                if (instance == null) {
                    instance = new MetaConfigManager();
                }
            }
        }
        return instance;
    }

    public void clear() {
        this.config = null;
    }

    public JSONObject getConfig() {
        return this.config;
    }

    public String[] getHosts() {
        return this.hosts;
    }

    public void parseConfig(String str) {
        try {
            if (!TextUtils.isEmpty(str)) {
                // Strip surrounding quotes and backslash escapes before parsing
                if (str.startsWith("\"") && str.endsWith("\"")) {
                    str = str.substring(1, str.length() - 1);
                }
                String replace = str.replace("\\", "");
                this.config = new JSONObject(replace);
            }
        } catch (Exception e) {
            this.config = null;
        }
    }

    public void setHosts(String[] strArr) {
        this.hosts = strArr;
    }
}
