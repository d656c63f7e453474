/*
 * Startup task that initializes the traffic center with the application context and connects its
 * data to other components. In the CN app build it first loads an OAID provider by reflection, so
 * the provider is registered before TrafficCenter.initialize runs. After initialization it hands
 * the attribution-source getter to the common track params and turns off three Facebook SDK
 * features. It then copies the first-launch flag into three static new-user fields and registers
 * the message app-links handler.
 */
package com.alibaba.intl.android.apps.poseidon.app.boottask;

import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Application;
import android.nirvana.core.task.annotation.StartupTask;
import android.nirvana.core.task.annotation.StartupTaskFlowEnum;

import com.galnetra.android.app.AccioApplication;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.android.sourcingbase.framework.loader.Task;
import com.alibaba.intl.android.apps.poseidon.app.links.MessageLinksHandler;
import com.alibaba.intl.android.tc.TrafficCenter;
import com.alibaba.intl.android.tc.attribution.AttrSrcStore;
import com.alibaba.intl.android.tc.flowin.ITcOaidProvider;
import com.alibaba.intl.android.tc.flowin.TcOaidStore;
import com.facebook.internal.FeatureManager;

import unnamed.ActivityHelper;
import unnamed.ChannelPrefs;
import unnamed.TrackCommonParams;

@StartupTask(
    name = "initTc",
    processMode = 15,
    taskFlow = StartupTaskFlowEnum.BASE
)
public class InitTrafficCenterTask extends Task {
    /**
     * Any failure in loading, constructing or casting the collector class is reported as a custom
     * monitor event with the throwable's message, or the text "null" if it has none, and no
     * provider is set.
     */
    private void registerOaidProvider() {
        if (SourcingBase.getInstance().getRuntimeContext().isAccioCnApp()) {
            try {
                Class<?> clazz = Class.forName(
                    "com.galnetra.cn.android.app.oaid.UmengOaidCollector");
                TcOaidStore.setProvider(
                    (ITcOaidProvider) clazz.getDeclaredConstructor().newInstance());
            } catch (Throwable t) {
                MonitorTrackInterface.getInstance().sendCustomEvent(
                    "register_oaid_provider_error",
                    new TrackMap("error", String.valueOf(t.getMessage()))
                );
            }
        }
    }

    @Override
    public void run() {
        Application app = SourcingBase.getInstance().getApplicationContext();
        registerOaidProvider();
        TrafficCenter.initialize(app);

        // A method reference is passed, so the attribution source is read from AttrSrcStore each
        // time it is asked for rather than captured once here.
        TrackCommonParams.getInstance().setAttrSrcProvider(AttrSrcStore::get);

        // crash and anr
        try {
            FeatureManager.disableFeature(FeatureManager.Feature.Instrument);
            FeatureManager.disableFeature(FeatureManager.Feature.AnrReport);
            FeatureManager.disableFeature(FeatureManager.Feature.CrashReport);
        } catch (Throwable t) {

        }

        // 首次启动
        if (TrafficCenter.isFirstLaunch) {
            AccioApplication.sNewUser = true;
            ChannelPrefs.sNewUser = true;
            ActivityHelper.sNewUser = true;
        }

        TrafficCenter.registerAppLinksBizHandler("message", new MessageLinksHandler());
    }
}
