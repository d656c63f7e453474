/*
 * Feeds router-redirect settings from the Orange config namespace to a callback.
 * registerRedirectConfig reads the current config and registers a listener that re-reads and
 * parses the namespace on each update. It then delivers the value it read first to the callback
 * once, straight away.
 */
package com.alibaba.intl.android.container.config;

import android.text.TextUtils;

import com.taobao.orange.OConfigListener;
import com.taobao.orange.OrangeConfig;

/**
 * 重定向路由配置
 *
 */
public class RouterRedirectConfigManager {

    private static final String ORANGE_NAME_SPACE = "modify_router_url";


    /**
     * 重定向路由配置回调
     */
    public interface onRouterRedirectConfigCallback {
        void onConfigUpdate(RouterRedirectConfig config);
    }

    /**
     * 注册路由重定向配置监听
     * @param callback
     */
    public static void registerRedirectConfig(onRouterRedirectConfigCallback callback){
        // This snapshot is taken before the listener is registered, and the immediate callback
        // below parses it rather than doing a fresh read.
        String config = OrangeConfig.getInstance().getCustomConfig(ORANGE_NAME_SPACE, "");
        OConfigListener listener = (namespace, configs) -> {
                if(TextUtils.equals(ORANGE_NAME_SPACE, namespace)) {
                if(callback != null){
                // The listener re-reads the whole namespace instead of using the configs argument.
                RouterRedirectConfig routerRedirectConfig = RouterRedirectConfig.parseRouterRedirectConfig(OrangeConfig.getInstance().getCustomConfig(namespace, ""));
                callback.onConfigUpdate(routerRedirectConfig);
            }
            }
        };

        // 注册监听配置
        OrangeConfig.getInstance().registerListener(new String[]{ORANGE_NAME_SPACE}, listener, false);

        // 主动触发一次配置刷新
        if(callback != null){
            // The callback is null-checked here and in the listener, so a null callback still
            // registers a listener that does nothing.
            callback.onConfigUpdate(RouterRedirectConfig.parseRouterRedirectConfig(config));
        }
    }


}
