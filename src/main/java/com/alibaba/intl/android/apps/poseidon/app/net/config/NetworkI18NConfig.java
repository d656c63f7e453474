/*
 * Maps server return codes, and failing that a few fixed message texts, to localized error strings
 * from app resources. The mapping is built once in the private constructor of the shared instance.
 * getRetMsg looks up the code and resolves the string through a context fetched lazily from
 * SourcingBase. It returns null when nothing matches.
 */
package com.alibaba.intl.android.apps.poseidon.app.net.config;

import android.content.Context;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.mtop.i18n.I18NConfig;

import java.util.HashMap;
import java.util.Map;

public class NetworkI18NConfig implements I18NConfig {
    
    static NetworkI18NConfig sInstance = new NetworkI18NConfig();
    /**
     * Return code to string resource id, filled only in the constructor and only read afterwards.
     */
    private final Map<String, Integer> mRetCodeResourceMapping = new HashMap<>();
    private Context mContext;
    
    private NetworkI18NConfig() {
        // Anti-attack, flow-limit, blank-data and service-fault codes share the generic network
        // error string. The two network-error codes use the messenger network string from the
        // other R class.
        mRetCodeResourceMapping.put(
                "ANDROID_SYS_API_41X_ANTI_ATTACK",
                R.string.dw_str_net_error_common);
        mRetCodeResourceMapping.put(
                "ANDROID_SYS_API_FLOW_LIMIT_LOCKED",
                R.string.dw_str_net_error_common);
        mRetCodeResourceMapping.put(
                "FLOW_LIMIT_ERROR_MAPPING",
                R.string.dw_str_net_error_common);
        mRetCodeResourceMapping.put(
                "ANDROID_SYS_JSONDATA_BLANK",
                R.string.dw_str_net_error_common);
        mRetCodeResourceMapping.put(
                "FAIL_SYS_SERVICE_FAULT",
                R.string.dw_str_net_error_common);
        mRetCodeResourceMapping.put(
                "NETWORK_ERROR_MAPPING",
                com.galnetra.cn.android.app.R.string.messenger_networknot);
        mRetCodeResourceMapping.put(
                "ANDROID_SYS_NETWORK_ERROR",
                com.galnetra.cn.android.app.R.string.messenger_networknot);
    }
    
    public static final NetworkI18NConfig getInstance() {return sInstance;}
    
    @Override
    public String getRetMsg(String retCode, String retMsg) {
        Integer integer = mRetCodeResourceMapping.get(retCode);
        if (integer == null) {
            // An unmapped code still yields the generic error string when the message equals one
            // of three fixed server texts; any other message gives null.
            if ("服务竟然出错了".equals(retMsg) || "网络竟然崩溃了".equals(retMsg) || "前方拥挤，亲稍等再试试".equals(
                    retMsg)) {
                integer = R.string.dw_str_net_error_common;
            } else {
                return null;
            }
        }
        // The application context is fetched on first use and reused after that.
        if (mContext == null) {
            mContext = SourcingBase.getInstance().getApplicationContext();
        }
        return mContext.getResources().getString(integer);
    }
}
