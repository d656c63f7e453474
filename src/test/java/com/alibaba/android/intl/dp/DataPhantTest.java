/*
 * Covers two startup clients against a local gateway started by each test. The A/B test uploads an
 * experiment file, points the Orange config at its URL and resets the process-wide DataPhant
 * client. After init it waits for the listener before asking which group the device is in. The
 * device-score test points the Mtop client at the gateway, rates the device model, and loads the
 * score twice, changing the rating in between. Getting the first level again shows that the second
 * load reads the cache.
 */
package com.alibaba.android.intl.dp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.alibaba.android.intl.device.evaluator.AidcDeviceInitializer;
import com.alibaba.android.intl.dp.bean.DataPhantConfig;
import com.alibaba.android.intl.dp.bean.Response;
import com.alibaba.android.intl.dp.listner.DPInitListener;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSON;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRuntime;
import com.taobao.orange.OrangeConfig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import stubs.gateway.DeviceScoreApi;
import unnamed.AppContextHolder;
import unnamed.DevicePrefs;
import stubs.gateway.GatewayServer;

/**
 * J105: at start the A/B client downloads the experiment config that Orange points at (here a file
 * on the stand-in gateway), tells its listeners, and then puts the device in one of the groups;
 * the device evaluator fetches the device's score once and then reads it from its cache.
 */
@RunWith(RobolectricTestRunner.class)
public class DataPhantTest {

    /**
     * POSTs the body to the gateway's upload path as a .json file and returns the "fileUrl" field
     * of the JSON reply, the address later placed in the Orange config.
     */
    private static String upload(GatewayServer gateway, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + gateway.getHost() + "/upload/dp?ext=.json").openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = connection.getInputStream()) {
            return JSON.parseObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getString("fileUrl");
        }
    }

    @Test
    public void downloadedExperimentPutsTheDeviceInAGroup() throws Exception {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        // the boot of an earlier test's application (DPInitTask) started the process-wide client
        java.lang.reflect.Field instance = DataPhant.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        for (java.lang.reflect.Field flag : com.alibaba.android.intl.dp.utils.DPFlag.class.getDeclaredFields()) {
            if (flag.getType() == boolean.class) {
                flag.setAccessible(true);
                flag.set(com.alibaba.android.intl.dp.utils.DPFlag.get(), false);
            }
        }
        GatewayServer gateway = GatewayServer.withAllApis().start(0);
        try {
            // The experiment has two groups with ratio 5000 each, half of the 10000 total apiece,
            // so either group may be chosen for this device.
            String fileUrl = upload(gateway, "{\"version\":\"7\",\"experiments\":[{\"key\":\"home_ui\",\"id\":\"1001\","
                    + "\"releaseId\":\"3\",\"sampleType\":\"deviceId\",\"segmentId\":\"0\",\"groups\":["
                    + "{\"id\":1,\"ratio\":5000,\"params\":{\"style\":\"a\"}},{\"id\":2,\"ratio\":5000,\"params\":{\"style\":\"b\"}}]}]}");
            // The config entry points at the uploaded file. Its lowest_version of 1.0 is below the
            // 2.0.0 passed to init.
            OrangeConfig.getInstance().setCustomConfig("abtest_dataphant_config",
                    "{\"version\":\"7\",\"config\":[{\"url\":\"" + fileUrl + "\",\"lowest_version\":\"1.0\"}]}");
            // Before init no experiment is loaded, so asking for "home_ui" fails.
            assertFalse(DataPhant.get().ab("home_ui").isSuccess());

            // Only onInitialized counts the latch down; onLocalInitialized does nothing, so the
            // wait below covers the downloaded config, not a local one.
            CountDownLatch initialized = new CountDownLatch(1);
            DataPhant.get().registerInitListener(new DPInitListener() {
                @Override
                public void onInitialized() {
                    initialized.countDown();
                }

                @Override
                public void onLocalInitialized() {
                }
            });
            DataPhant.get().init(new DataPhantConfig().setVersion("2.0.0").setAppId("")
                    .setConfigName("abtest_dataphant_config")
                    .setWhiteListConfigName("abtest_dataphant_whitelist")
                    .setLaunchConfigName("abtest_dataphant_launch_config"));
            assertTrue(initialized.await(10, TimeUnit.SECONDS));

            Response response = DataPhant.get().ab("home_ui");
            assertTrue(response.getMessage(), response.isSuccess());
            assertEquals("1001", response.getExperimentId());
            String style = response.getParams().get("style");
            // The style is checked against whichever group was returned, group 1 giving "a" and
            // group 2 giving "b", since the split does not fix the group.
            assertEquals(response.getGroupId() == 1 ? "a" : "b", style);
            // A key absent from the experiment file is expected to return code 10.
            assertEquals(10, DataPhant.get().ab("no_such_test").getCode());
        } finally {
            gateway.stop();
        }
    }

    @Test
    public void deviceScoreIsFetchedThenReadFromTheCache() throws Exception {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        GatewayServer gateway = GatewayServer.withAllApis().start(0);
        try {
            // The Mtop client is set up with the gateway's host as its online domain, so the score
            // request goes to the local gateway.
            MtopRuntime runtime = new MtopRuntime();
            runtime.onlineDomain = gateway.getHost();
            MtopClient.init(RuntimeEnvironment.getApplication(), runtime);
            DeviceScoreApi scores = gateway.api(DeviceScoreApi.NAME);
            // The gateway will answer for this device model with a score of 86.
            scores.rate(Build.MODEL, 86f);
            // the evaluator's preferences belong to this test's application
            AppContextHolder.application = RuntimeEnvironment.getApplication();
            AppContextHolder.context = AppContextHolder.application;
            // Both cached preference holders are cleared, so the evaluator's preferences are taken
            // from this test's application.
            DevicePrefs.prefs = null;
            DevicePrefs.editor = null;

            CountDownLatch fetched = new CountDownLatch(1);
            AtomicReference<Integer> level = new AtomicReference<>();
            AidcDeviceInitializer evaluator = new AidcDeviceInitializer()
                    .setAppContext(RuntimeEnvironment.getApplication())
                    .setHandler(new Handler(Looper.getMainLooper()))
                    .setLevelChangedListener((deviceLevel, score) -> {
                        level.set(deviceLevel);
                        fetched.countDown();
                    });
            evaluator.loadDeviceScore();
            // The handler posts to the main looper, so the looper is run for up to 5 seconds to
            // let the fetch's callbacks run.
            ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
            assertTrue(fetched.await(10, TimeUnit.SECONDS));
            // For a score of 86 the expected level is 0.
            assertEquals(Integer.valueOf(0), level.get());
            // listeners hear the level before it is stored
            for (int i = 0; i < 100 && DevicePrefs.getPrefs().getAll().size() < 3; i++) {
                Thread.sleep(50);
            }

            // The rating is dropped to 20 and the recorded level cleared. A fresh fetch could give
            // another level, while a cached read repeats 0.
            scores.rate(Build.MODEL, 20f);
            level.set(null);
            evaluator.loadDeviceScore();
            // No looper idling happens here, so getting 0 back at once shows the second load
            // answered from the stored score.
            assertEquals(Integer.valueOf(0), level.get());
        } finally {
            gateway.stop();
        }
    }
}
