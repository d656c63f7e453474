/*
 * Setup helpers for the Aliyun player. loadSo() points the native loader at the SO directory, but
 * only for non-AAB builds. setup() turns on SDK logging and the local disk cache, once per
 * process. NativeLoadCallback logs every load result and asks for a dynamic install of the
 * libraries when a load fails.
 */
package com.alibaba.sdk.android.mediaplayer.utils;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.icbu.cloudmeeting.base.CloudMeetingInterface;
import com.aliyun.common.AlivcNativeLoader;
import com.aliyun.player.AliPlayerGlobalSettings;
import com.cicada.player.utils.Logger;

import java.io.File;

/**
 * 与阿里云播放器集成时相关工具类
 */
public class AliyunPlayerUtil {
    private static final String TAG = AliyunPlayerUtil.class.getSimpleName() + ".AliSourcingMedia";

    /**
     * Raised by the first setup() call so that later calls return at once. It is volatile so that
     * other threads see the change.
     */
    private static volatile boolean hasPlayerSetupConfig = false;

    /**
     * 加载阿里SO
     * 非AAB才需要加载阿里SO
     */
    public static void loadSo() {
        // AAB builds skip this step, leaving the loader's default library path in place.
        if (!SourcingBase.getInstance().getRuntimeContext().isAAB()) {
            //加载阿里云的So
            String soPath = CloudMeetingInterface.getInstance().getAliyunRtcSoDirectory();
            AlivcNativeLoader.setNativePath(soPath, new NativeLoadCallback());
        }
    }

    /**
     * 播放器配置统一初始化
     */
    public static void setup() { 
        if (hasPlayerSetupConfig) {
            return;
        }
        // The flag is raised before the work runs, so the setup steps are never repeated, even if
        // they fail.
        hasPlayerSetupConfig = true;
        setupLog();
        setupLocalCache();
    }

    private static void setupLocalCache() {
        //本地缓存相关配置
        File cacheRoot = new File(SourcingBase.getInstance().getApplicationContext().getCacheDir(), "aliyun_player_cache");
        // The directory is created before its path is handed to the SDK.
        if (!cacheRoot.exists()){
            cacheRoot.mkdirs();
        }
        // The disk cache is kept under aliyun_player_cache inside the app's cache directory.
        AliPlayerGlobalSettings.enableLocalCache(true, 0, cacheRoot.getAbsolutePath());
        //默认保留MIN(datasize, durationMS)时长的缓存 清理缓存：datasize: 保存本地缓存的最大值 durationMS :保存时长（毫秒） maxBufferMemoryKB: 内存缓存大小kb
        AliPlayerGlobalSettings.setCacheFileClearConfig(0, AliyunConfigUtil.getAliyunPreloadMaxCapacity(), 0);
    }

    private static void setupLog() {
        //开启SDK控制台日志
        Logger.getInstance(SourcingBase.getInstance().getApplicationContext()).enableConsoleLog(true);
        //设置SDK日志等级
        Logger.getInstance(SourcingBase.getInstance().getApplicationContext()).setLogLevel(SourcingBase.getInstance().getRuntimeContext().isDebug() ?  Logger.LogLevel.AF_LOG_LEVEL_DEBUG: Logger.LogLevel.AF_LOG_LEVEL_INFO);
        // The switch is checked on every log line, so turning forwarding on or off in config takes
        // effect without calling setup again.
        Logger.getInstance(SourcingBase.getInstance().getApplicationContext()).setLogCallback(new Logger.OnLogCallback() {
            @Override
            public void onLog(Logger.LogLevel logLevel, String s) {
                //SDK回调日志
                if (AliyunConfigUtil.canAliyunPlayerLogCallbackToTlog()) {
                    DoveLogUtil.tlog(TAG, "AliyunPlayLogCallback: level=" + logLevel + ",msg=" + s);
                }
            }
        });
    }

    public static class NativeLoadCallback implements AlivcNativeLoader.LoadLibraryCallback {

        /**
         * Private, so only code inside AliyunPlayerUtil, such as loadSo(), can create it.
         */
        private NativeLoadCallback() {
        }

        @Override
        public void loadResult(String soName, boolean loadResult, AlivcNativeLoader.LoaderMessage loaderMessage) {
            // On failure this logs an error and requests a dynamic install of the libraries. The
            // debug log below runs for both outcomes.
            if (!loadResult) {
                DoveLogUtil.logE(TAG, "NativeLoadCallback,AlivcNativeLoader.setNativePath"
                        + ".LoadLibraryCallback,soName=" + soName + ",loadResult=" + loadResult + ",loaderMessage=" + loaderMessage);
                CloudMeetingInterface.getInstance().doAliRtcSoDynamicInstall(null, false);
            }
            DoveLogUtil.logD(TAG, "NativeLoadCallback,AlivcNativeLoader.setNativePath.LoadLibraryCallback,soName=" + soName + ",loadResult=" + loadResult + "," +
                    "loaderMessage=" + loaderMessage);
        }
    }
}
