/*
 * Reads switches and tuning numbers for the Aliyun player from the remote config namespace
 * asc_video_performance. Boolean switches are on unless their value is exactly "0", so a missing
 * key or map counts as enabled. Numeric getters fall back to built-in constants when the value is
 * missing, not positive or not parseable. The config map is fetched again on every call, so
 * changes apply to the next read without a restart.
 */
package com.alibaba.sdk.android.mediaplayer.utils;

import android.text.TextUtils;

import com.alibaba.icbu.cloudmeeting.base.CloudMeetingInterface;
import com.alibaba.intl.android.orange.OrangePlatform;

import java.util.Map;

public class AliyunConfigUtil {
    private static final String TAG = AliyunConfigUtil.class.getSimpleName() + ".AliSourcingMedia";
    private static final String ORANGE_NAMESPACE = "asc_video_performance";

    /**
     * 是否使用阿里云播放器
     */
    public static boolean canUseAliyunPlayer(){
        // The SDK must be installed as well. A "0" switch can only turn the player off, never
        // force it on.
        boolean disableAliyunPlayer = TextUtils.equals(getOrangeConfigForStr("use_aliyun_player"), "0");
        return isAliyunSdkInstalled() && !disableAliyunPlayer;
    }

    /**
     * 是否使用阿里云音视频SDK
     */
    public static boolean useAliyunRtc(){
        // Unlike the player check, this does not require the SDK to be installed.
        return  !TextUtils.equals(getOrangeConfigForStr("use_aliyun_rtc"), "0");
    }

    /**
     * 阿里云播放器日志是否回传到tlog
     */
    public static boolean canAliyunPlayerLogCallbackToTlog() {
        boolean disableLogCallbackToTlog = TextUtils.equals(getOrangeConfigForStr("aliyun_player_log_callback_to_tlog"), "0");
        return !disableLogCallbackToTlog;
    }

    /**
     * 是否安装阿里云sdk
     */
    public static boolean isAliyunSdkInstalled() {
        // A null singleton is treated as meaning the SDK is not installed.
        CloudMeetingInterface cloudMeetingInterface = CloudMeetingInterface.getInstance();
        if (cloudMeetingInterface == null) {
            return false;
        }
        return cloudMeetingInterface.isAliyunSdkInstalled();
    }

    /**
     * 生成主播uid（当前时间戳）
     */
    public static String generateAnchorUid() {
        // A millisecond timestamp as a decimal string. Two calls within the same millisecond
        // return the same value.
        return System.currentTimeMillis() + "";
    }

    public static int getAliyunPlayerMaxSize() {
        // Example: "6" gives 6, while "0", "-1", "abc" or a missing key all give 0 here and so
        // return the default of 4.
        int size = getOrangeConfigForInt("aliyun_player_max_size");
        if (size > 0) {
            return size;
        }
        return ALIYUN_PLAYER_MAX_SIZE;
    }

    private static final int ALIYUN_PLAYER_MAX_SIZE = 4;

    public static int getAliyunPreloadMaxCapacity() {
        int maxCapacity = getOrangeConfigForInt("aliyun_preload_max_capacity");
        if (maxCapacity > 0) {
            return maxCapacity;
        }
        return PRELOAD_MAX_CAPACITY;
    }

    private static final int PRELOAD_MAX_CAPACITY = 50;

    public static int getAliyunPreloadDuration() {
        int duration = getOrangeConfigForInt("aliyun_preload_duration");
        if (duration > 0) {
            return duration;
        }
        return PRELOAD_DURATION;
    }

    private static final int PRELOAD_DURATION = 3;

    public static int getAliyunNetworkTimeout() {
        int timeout = getOrangeConfigForInt("aliyun_network_timeout");
        if (timeout > 0) {
            return timeout;
        }
        return NETWORK_TIMEOUT;
    }

    /**
     * Returned as-is, in the same unit the config value uses.
     */
    private static final int NETWORK_TIMEOUT = 20 * 1000;

    public static int getAliyunNetworkRetryCount() {
        int retryCount = getOrangeConfigForInt("aliyun_network_retry_count");
        if (retryCount > 0) {
            return retryCount;
        }
        return NETWORK_RETRY_COUNT;
    }

    private static final int NETWORK_RETRY_COUNT = 4;

    private static String getOrangeConfigForStr(String key) {
        Map<String, String> configMap = OrangePlatform.getConfigs(ORANGE_NAMESPACE);
        if (configMap != null) {
            return configMap.get(key);
        }
        return null;
    }

    /**
     * Returns 0 for a missing map, a missing or empty value, or a parse failure. Callers therefore
     * accept only positive results and treat 0 as meaning unset.
     */
    private static int getOrangeConfigForInt(String key) {
        String configValue = null;
        Map<String, String> configMap = OrangePlatform.getConfigs(ORANGE_NAMESPACE);
        if (configMap != null) {
            configValue = configMap.get(key);
        }
        int result = 0;
        if (!TextUtils.isEmpty(configValue)) {
            try {
                result = Integer.parseInt(configValue);
            } catch (Exception e) {
                // A non-numeric value is logged rather than thrown, so a bad config entry cannot
                // crash a caller.
                DoveLogUtil.logE(TAG, "getOrangeConfigForInt error=" + e);
            }
        }
        return result;
    }
}
