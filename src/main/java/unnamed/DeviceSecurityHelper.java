/*
 * Gets a device token (umid) from the device security SDK, either through an async callback or a
 * blocking call, and caches it per app key. storeUmid is the single writer: it sets both static
 * cache fields and saves the token under "_sc_umid" plus the app key, so key "abc" uses
 * "_sc_umidabc". loadUmid returns the cache when it holds a non-empty token for the same key, and
 * otherwise reads preferences again.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.taobao.dp.DeviceSecuritySDK;
import com.taobao.dp.OnlineHost;
import com.taobao.dp.client.IInitResultListener;
import com.taobao.wireless.security.sdk.SecurityGuardManager;

/**
 * 设备安全辅助类，提供安全sdk初始化和保存、读取UMID
 *
 */
public class DeviceSecurityHelper {

    public static String umid;
    public static String umidKey;
    public static final String UMID_KEY_PREFIX = "_sc_umid";

    /**
     * 保存umid
     */
    public static void saveUmid(Context context, String appKey, String umidToken) {
        storeUmid(context, appKey, umidToken);
    }

    /**
     * 异步初始化umid
     */
    public static void initUmidAsync(final Context context, final String appKey) {
        SecurityGuardManager instance = SecurityGuardManager.getInstance(context.getApplicationContext());
        if (instance != null) {
            DeviceSecuritySDK deviceSecuritySDK = DeviceSecuritySDK.getInstance(context.getApplicationContext());
            // The token is saved only when the callback reports 200, and other codes leave the
            // cache and preferences unchanged.
            deviceSecuritySDK.initAsync(appKey, 0, null, new IInitResultListener() {
                @Override
                public void onInitFinished(String umidToken, int code) {
                    if (code == 200) { //200表示成功获取到UMIDtoken
                        saveUmid(context, appKey, umidToken);
                    }
                }
            });
        }
    }

    /**
     * 读取umid
     *
     * @return umidToken
     */
    public static String loadUmid(Context context, String appKey) {
        // An empty or absent stored value is cached too, but the isEmpty check makes the next call
        // read preferences again.
        if (!TextUtils.isEmpty(umid) && umidKey != null && umidKey.equals(appKey)) {
            return umid;
        } else {
            umid = PreferenceHelper.getString2(context, UMID_KEY_PREFIX + appKey);
            umidKey = appKey;
        }

        return umid;
    }

    public static void storeUmid(Context context, String appKey, String umidToken) {
        umid = umidToken;
        umidKey = appKey;
        PreferenceHelper.putString(context, UMID_KEY_PREFIX + appKey, umidToken);
    }

    public static void setOnlineHost2(Context context, OnlineHost host) {
        DeviceSecuritySDK sdk = DeviceSecuritySDK.getInstance(context.getApplicationContext());
        sdk.setOnlineHost(host);
    }

    /**
     * 同步获取设备的安全凭证UMID，调用该接口会同步阻塞
     * @return 设备安全凭证UMID
     */
    public static String fetchUmidSync(Context context, String appKey){
        SecurityGuardManager securityGuardManager = SecurityGuardManager.getInstance(context);
        if(securityGuardManager == null) return null;

        DeviceSecuritySDK deviceSecuritySDK = DeviceSecuritySDK.getInstance(context.getApplicationContext());
        // Blocks until initialization returns. The token is then stored whatever its value,
        // replacing any earlier value for this key.
        deviceSecuritySDK.initSync(appKey, 0, null);
        String umidToken = deviceSecuritySDK.getSecurityToken();
        storeUmid(context, appKey, umidToken);
        return umidToken;
    }

}
