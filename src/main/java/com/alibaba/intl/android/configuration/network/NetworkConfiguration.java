package com.alibaba.intl.android.configuration.network;

import android.app.Application;

import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRuntime;
import com.alibaba.intl.android.network.extras.DefaultParamsUtil;
import com.alibaba.intl.android.network.extras.RequestExtrasProvider;
import com.alibaba.intl.android.network.util.LogUtil;

import java.util.Arrays;

import anet.channel.strategy.dispatch.HttpDispatcher;
import unnamed.AccsEnvConfig;

/**
 * Start-up wiring of the network layer.
 */
public class NetworkConfiguration {

    private static final String TAG = "NetworkConfiguration";

    /**
     * Fills the default request parameters from the provider, then starts the mtop client on the
     * runtime's environment and gateway domains.
     */
    public static void executeMtopConfig(Application application, RequestExtrasProvider provider,
                                         MtopRuntime runtime, boolean isDebug) {
        DefaultParamsUtil.init(application, provider);
        MtopClient.init(application, runtime);
        if (isDebug) {
            LogUtil.d(TAG, "mtop env " + runtime.envMode + " on " + MtopClient.getDomain(null));
        }
    }

    /** Hands the ACCS in-app and channel hosts to the host dispatcher, so their addresses are kept. */
    public static void executeAccsHostConfig() {
        HttpDispatcher.getInstance().addHosts(Arrays.asList(AccsEnvConfig.inappHosts));
        HttpDispatcher.getInstance().addHosts(Arrays.asList(AccsEnvConfig.channelHosts));
    }
}
