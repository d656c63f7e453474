package com.alibaba.intl.android.tc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.apps.poseidon.app.boottask.InitTrafficCenterTask;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRuntime;
import com.alibaba.intl.android.mtop.SourcingInterceptor;
import com.alibaba.intl.android.tc.flowin.TcDeviceContext;
import com.alibaba.intl.android.tc.util.TcChannelUtil;
import com.alibaba.intl.android.tc.worker.ReportWorker;
import com.galnetra.android.app.AccioApplication;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.lang.reflect.Field;

import stubs.gateway.GatewayServer;
import unnamed.ActivityHelper;
import unnamed.ChannelPrefs;
import unnamed.PreferenceHelper;

/**
 * J011: the traffic center's boot task on an install's first start reads the install referrer
 * (here AppGallery's, on a Huawei device), reports the activation with it to the attribution API,
 * and keeps the channel the answer names for the install.
 */
@RunWith(RobolectricTestRunner.class)
public class InstallAttributionTest {

    /** AppGallery's install-referrer provider: one row, the referrer in the track-id column. */
    public static class AppGalleryReferrer extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"pkg", "enterAg", "installed", "download", "trackId", "referrerEx"});
            cursor.addRow(new Object[] {"app", "1", "3", "2", "utm_source=facebook_ads&utm_campaign=spring", ""});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private GatewayServer gateway;

    private static void resetTrafficCenter() throws Exception {
        Field initialized = TrafficCenter.class.getDeclaredField("isInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);
        TrafficCenter.isFirstLaunch = false;
        TrafficCenter.sActivateAfId = null;
        TcDeviceContext.isInitCompleted = false;
        TcDeviceContext.installReferrer = null;
        AccioApplication.sNewUser = false;
        ChannelPrefs.sNewUser = false;
        ActivityHelper.sNewUser = false;
        SourcingInterceptor.removeMtopRequestHeader("firstOpenTime");
    }

    /**
     * An earlier test's start (the boot's traffic center) may still be reporting its own install:
     * a report no gateway answers is sent again after 1, 3, 5 and 10 s (ReportWorker). Its answer
     * ("organic": no referrer) would be kept as this install's channel if it came after this
     * test's own. This test's gateway answers its next try; waiting for it to end puts its answer
     * on the main looper before this test's report is sent.
     */
    private static void awaitEarlierReports() throws InterruptedException {
        long deadline = System.currentTimeMillis() + 25_000;
        while (System.currentTimeMillis() < deadline && reportInFlight()) {
            Thread.sleep(100);
        }
    }

    private static boolean reportInFlight() {
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (ReportWorker.class.getName().equals(frame.getClassName()) && "doWork".equals(frame.getMethodName())) {
                    return true;
                }
            }
        }
        return false;
    }

    @Before
    public void setUp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SourcingBase.getInstance().setApplicationContext(app);
        PreferenceHelper.resetCache();
        resetTrafficCenter();
        gateway = GatewayServer.withAllApis().start(0);
        MtopRuntime runtime = new MtopRuntime();
        runtime.onlineDomain = gateway.getHost();
        MtopClient.init(app, runtime);
        awaitEarlierReports();
    }

    @After
    public void tearDown() throws Exception {
        gateway.stop();
        resetTrafficCenter();
    }

    @Test
    public void firstStartIsAttributedToTheReferrersSource() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowBuild.setBrand("HUAWEI");
        Robolectric.setupContentProvider(AppGalleryReferrer.class, "com.huawei.appmarket.commondata");

        new InitTrafficCenterTask().run();

        assertTrue(AccioApplication.isNewUser());
        for (int i = 0; i < 200 && !"facebook_ads".equals(TcChannelUtil.getCacheChannel(app)); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals("facebook_ads", TcChannelUtil.getCacheChannel(app));
        assertTrue(PreferenceHelper.getBoolean2(app, "key_tc_activate_report", false));
        assertEquals("utm_source=facebook_ads&utm_campaign=spring", PreferenceHelper.getString(app, "_sp_huawei_ag_referrer_key"));
    }
}
