package unnamed;

import android.app.Application;
import android.nirvana.core.cache.DiskManager;
import android.text.TextUtils;

import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.intl.android.apps.poseidon.app.net.ApplicationRuntimeConfig;
import com.alibaba.intl.android.apps.poseidon.config.AppConfigFactory;

/**
 * Start-up configuration of the SDKs the boot tasks hand over: the security SDK (the app key the
 * gateway requests are signed with) and the support/network config (the mtop client on its
 * environment, the disk cache with its "app_temp" group, the web domain rules' context and the
 * offline-package refresh).
 */
public class SdkConfigInitializer {

    public static void initSecuritySdk(Application application, RuntimeContext runtimeContext) {
        if (TextUtils.isEmpty(runtimeContext.getMtopAppkey())) {
            runtimeContext.setMtopAppkey(AppConfigFactory.getConfig().getMtopAppkey());
        }
    }

    public static void initSupportConfig(Application application, RuntimeContext runtimeContext) {
        ApplicationRuntimeConfig.initMtopSdk(application, runtimeContext);
        DiskManager.getInstance().setDirectory(application.getCacheDir().getPath());
        try {
            DiskManager.getInstance().addEntry("app_temp", 10 * 1024 * 1024);
        } catch (Exception ignored) {
        }
        DomainWhiteListManager.getInstance().setContext(application);
        AscZCacheWorkManager.getInstance().init(application, ZCacheBridge::updatePackages);
    }
}
