/*
 * Static helpers over DefaultParamsUtil for the network layer's default request parameters:
 * reading the device id, adding a parameter and switching the language.
 */
package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.network.extras.DefaultParamsUtil;
import com.alibaba.intl.android.network.extras.InterfaceRequestExtras;

public class RequestParamsHelper  implements InterfaceRequestExtras {

    public final static String NETWORK_TAG = "network";

    public static String deviceId;

    /**
     * 获取deviceId
     */
    @Deprecated
    public static String getDeviceId(Context context, String value) {
        // The id is kept in the static field after the first non-empty lookup from the default
        // params. When that lookup is empty, the utdid is returned without being cached, so later
        // calls query the default params again.
        if (!TextUtils.isEmpty(deviceId)) {
            return deviceId;
        }
        deviceId = DefaultParamsUtil.getParam("deviceId");
        if (TextUtils.isEmpty(deviceId)) {
            return AppInfoUtils.getUtdid(context);
        }
        return deviceId;
    }


    public static void addParam(String key, String value) {
        // Null or empty keys are dropped, while the value may be empty.
        if (TextUtils.isEmpty(key)) {
            return;
        }
        DefaultParamsUtil.addParam(key, value);
    }

    public static void changeLanguage(String language) {
        // The language is converted to its newest ISO 639 code before it is applied. Empty input
        // changes nothing.
        if (!TextUtils.isEmpty(language)) {
            language = LanguageInterface.getInstance().getISO639NewestLanguage(language);
            DefaultParamsUtil.changeLanguage(language);
        }
    }

}
