package com.alibaba.intl.android.apps.poseidon.app.boottask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;

import java.time.Duration;

import android.nirvana.core.cache.DiskManager;

import androidx.work.Configuration;
import androidx.work.WorkManager;

import com.alibaba.android.intl.device.DeviceInfo;
import com.alibaba.android.intl.device.NirvanaDevice;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.notification.PushCenter;
import com.alibaba.intl.android.notification.pojo.PushMessage;
import com.alibaba.intl.android.notification.pojo.PushMessageExts;
import com.taobao.accs.EventReceiver;
import com.taobao.tao.log.TLogInitializer;

import mtopsdk.mtop.intf.MtopSetting;
import stubs.gateway.DeviceScoreApi;
import stubs.gateway.GatewayServer;
import unnamed.AppContextHolder;
import unnamed.ColorMapFunction;
import unnamed.DevicePrefs;
import unnamed.PreferenceHelper;
import unnamed.DinamicXInitConfig;

import com.taobao.android.dinamicx.DinamicXEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

/**
 * J002: the boot (AliSourcingStartup, as the application's onCreate runs it) runs the startup tasks
 * of the build: the push task (async flow) starts ACCS and listens for network changes; the support
 * config task sets up the disk cache's "app_temp" group; the notification task makes the push
 * channels and maps push types to their displayers; the log task sets TLog up; the currency task
 * picks the app's country; the FreeBlock task starts DinamicX, whose dark mode then follows the
 * app's appearance choice; the DataPhant task gets the device's level from the gateway's score.
 */
@RunWith(RobolectricTestRunner.class)
public class BootTasksTest {

    private GatewayServer gateway;

    @After
    public void stopGateway() {
        if (gateway != null) {
            MtopSetting.setGatewayHost(null);
            gateway.stop();
        }
    }

    // also before: a fresh process has no WorkManager, but an earlier test class's boot (one JVM
    // hosts many app processes) may have left one from the application's Configuration.Provider
    @Before
    @After
    public void forgetWorkManager() throws Exception {
        // WorkManager keeps its instance in statics that outlive the test
        for (String name : new String[] {"sDelegatedInstance", "sDefaultInstance"}) {
            java.lang.reflect.Field field = androidx.work.impl.WorkManagerImpl.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, null);
        }
        // the FreeBlock task left DinamicX's global configuration (with its dark-mode hook) in statics
        DinamicXEngine.R(RuntimeEnvironment.getApplication(), new DinamicXInitConfig.Builder().build());
    }

    @Test
    public void bootRunsThePushTask() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SourcingBase.getInstance().setApplicationContext(app);
        // PreferenceHelper keeps the prefs of an earlier test's application in a static
        PreferenceHelper.resetCache();
        // the gateway rates this device 60; every mtop call goes to it, whatever domains the boot's
        // MtopClient.init sets; the evaluator's preferences belong to this test's application
        gateway = GatewayServer.withAllApis().start(0);
        MtopSetting.setGatewayHost(gateway.getHost());
        gateway.<DeviceScoreApi>api(DeviceScoreApi.NAME).rate(Build.MODEL, 60f);
        AppContextHolder.application = app;
        AppContextHolder.context = app;
        DevicePrefs.prefs = null;
        DevicePrefs.editor = null;
        DeviceInfo.instance.aidcDeviceLevel = -1;
        // as the application's Configuration.Provider does
        WorkManager.initialize(app, new Configuration.Builder().build());
        AliSourcingStartup.start(app, true);

        boolean listening = false;
        for (int i = 0; i < 100 && !listening; i++) {
            // the application holds receivers registered before its start is done for 10 s
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
                if (wrapper.getBroadcastReceiver() instanceof EventReceiver
                        && wrapper.getIntentFilter().hasAction(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    listening = true;
                }
            }
            Thread.sleep(50);
        }
        assertTrue("push task did not run", listening);
        // the async flow's log task (after the uploader task) set TLog up; the currency task got
        // no recommendation (the gateway knows no country) and recorded the app's first country once
        for (int i = 0; i < 100 && (TLogInitializer.getInstance().getInitState() == 0
                || !PreferenceHelper.getBoolean2(app, "init_country_track", false)); i++) {
            Thread.sleep(50);
        }
        assertTrue("log task did not run", TLogInitializer.getInstance().getInitState() != 0);
        assertTrue("currency task did not run", PreferenceHelper.getBoolean2(app, "init_country_track", false));
        assertTrue(DiskManager.getInstance().getKeys().contains("app_temp"));

        // the notification task made the push channels; a marketing push is posted in its own
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("ali_trade_manager"));
        PushMessage push = new PushMessage();
        push.title = "Spring sale";
        push.text = "Up to 30% off";
        push.exts = new PushMessageExts();
        push.exts.SC = "enalibaba://aboutAccio";
        assertTrue(PushCenter.getInstance().displayNotification(app, push, "icbu_sc_market_push"));
        for (int i = 0; i < 100 && shadowOf(notifications).getAllNotifications().isEmpty(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals("icbu_sc_market_push", shadowOf(notifications).getAllNotifications().get(0).getChannelId());
        // a chat push while the app is in front is posted in the chat channel the boot made
        PushMessage chat = new PushMessage();
        chat.title = "Supplier";
        chat.text = "Hello";
        chat.exts = new PushMessageExts();
        chat.exts.SC = "enalibaba://messageMain?f=seller&t=buyer";
        assertTrue(PushCenter.getInstance().displayNotification(app, chat, "ali_trade_manager_in_app"));
        for (int i = 0; i < 100 && shadowOf(notifications).getAllNotifications().size() < 2; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "ali_trade_manager".equals(n.getChannelId())));

        // the FreeBlock task (async flow) gave DinamicX the app's dark-mode hook: with dark mode
        // chosen, a template's colorMap answers its dark colours
        app.getSharedPreferences("accio_appearance", 0).edit().putBoolean("dark_mode", true).commit();
        Object darkColors = null;
        for (int i = 0; i < 100 && darkColors == null; i++) {
            darkColors = new ColorMapFunction().evalWithArgs(new Object[] {"bg", "#000000"}, null);
            Thread.sleep(50);
        }
        assertNotNull("FreeBlock task did not configure DinamicX", darkColors);

        // the DataPhant task set the device evaluator going: a score of 60 is the medium level
        for (int i = 0; i < 100 && NirvanaDevice.getDeviceDetailLevel() != 1; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(50);
        }
        assertEquals("gateway answered " + gateway.answered(), 1, NirvanaDevice.getDeviceDetailLevel());
    }
}
