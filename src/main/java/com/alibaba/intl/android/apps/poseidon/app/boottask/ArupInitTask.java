/*
 * Configures the uploader at startup in the asynchronous business flow. run reads the app key from
 * the runtime context and calls initArupConfig, which registers upload environments, picks an
 * environment index and installs an ArupConfigHandler built from an ArupEnvConfig. Any Throwable
 * from that setup is logged and swallowed, so a failure here does not stop app start.
 */
package com.alibaba.intl.android.apps.poseidon.app.boottask;

import android.app.Application;
import android.nirvana.core.task.annotation.StartupTask;
import android.nirvana.core.task.annotation.StartupTaskFlowEnum;
import android.util.Log;

import com.alibaba.android.sourcingbase.RuntimeContext;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.framework.loader.Task;
import com.uploader.export.UploaderGlobal;

import unnamed.ArupConfigHandler;
import unnamed.ArupEnvConfig;
import unnamed.UploaderEnvironment;
import unnamed.ObfuscatedStrings;
import unnamed.PreferenceHelper;

@StartupTask(
        name = "ArupInitTask",
        taskFlow = StartupTaskFlowEnum.BUSINESS_ASYNC,
        processMode = 15,
        crashWhenException = false
)
public class ArupInitTask extends Task {
    private final static String TAG = "ArupInitTask";

    private static final String DEFAULT_ARUP_PREPARED_HOST = "upload-prepared.example";
    private static final String DEFAULT_ARUP_ONLINE_HOST = "upload-online.example";
    private static final String[] DEFAULT_ARUP_PREPARED_VIP_LIST = {
            ObfuscatedStrings.decode(804678203L)
    };
    private static final String[] DEFAULT_ARUP_ONLINE_VIP_LIST = {ObfuscatedStrings.decode(804679232L)};

    //开启arup全局监控
    private boolean enableGlobalArup = true;
    //arup服务器用测试服务器
    private boolean TEST_MODE = false;

    /**
     * 初始化arup
     * @param dynamic 是否从本地配置读取环境
     */
    private void initArupConfig(Application application, String appKey, boolean dynamic) {
        UploaderGlobal.k(application);

        // With enableGlobalArup true by default, this branch is taken. It registers two
        // UploaderEnvironment objects: index 1 with the prepared host and index 0 with the online
        // host, each using the first entry of its VIP list.
        if (enableGlobalArup || TEST_MODE) {
            UploaderGlobal.h(new UploaderEnvironment(1,
                    appKey, DEFAULT_ARUP_PREPARED_HOST, DEFAULT_ARUP_PREPARED_VIP_LIST[0]));
            UploaderGlobal.h(new UploaderEnvironment(0,
                    appKey, DEFAULT_ARUP_ONLINE_HOST, DEFAULT_ARUP_ONLINE_VIP_LIST[0]));
        } else {
            UploaderGlobal.g(0, appKey);
        }

        // run passes dynamic as false, so env is 0 on that path. When dynamic is true, the stored
        // KEY_ARUP_ENV value is read instead, and a negative result such as -1 is clamped to 0
        // below before it reaches ArupEnvConfig.
        int env = dynamic ? PreferenceHelper.getInt2(application, "KEY_ARUP_ENV") : 0;
        if (env < 0) {
            env = 0;
        }
        ArupEnvConfig envConfig = new ArupEnvConfig(application);
        envConfig.setEnvironment(env);
        UploaderGlobal.d(new ArupConfigHandler(application, envConfig));
    }

    /**
     * 初始化ARUP配置
     */
    @Override
    public void run() {
        SourcingBase sourcingBase = SourcingBase.getInstance();
        Application application = sourcingBase.getApplicationContext();
        RuntimeContext runtimeContext = sourcingBase.getRuntimeContext();
        String appKey = runtimeContext.getMtopAppkey();
        try {
            ArupInitTask.this.initArupConfig(application, appKey, false);
        } catch (Throwable e) {
            Log.e(TAG, "initArupConfig failed", e);
        }
    }
}
