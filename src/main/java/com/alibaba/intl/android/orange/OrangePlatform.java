package com.alibaba.intl.android.orange;

import com.taobao.orange.OrangeConfig;
import com.taobao.orange.OrangeConfigListenerV1;

import java.util.Map;

/**
 * The app's entry to remote config: one namespace per call, over OrangeConfig.
 */
public class OrangePlatform {

    public static Map<String, String> getConfigs(String namespace) {
        return OrangeConfig.getInstance().getConfigs(namespace);
    }

    public static void registerListener(String namespace, OrangeConfigListenerV1 listener) {
        OrangeConfig.getInstance().registerListener(new String[]{namespace}, listener);
    }

    public static void unregisterListener(String namespace, OrangeConfigListenerV1 listener) {
        OrangeConfig.getInstance().unregisterListener(new String[]{namespace}, listener);
    }
}
