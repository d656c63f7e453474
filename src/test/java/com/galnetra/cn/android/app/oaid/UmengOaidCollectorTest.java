package com.galnetra.cn.android.app.oaid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.intl.android.tc.flowin.ITcOaidProvider;
import com.alibaba.intl.android.tc.util.TcPreferences;
import com.galnetra.cn.android.app.umeng.UmengSdkInitializer;
import com.umeng.commonsdk.UMConfigure;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import unnamed.PreferenceHelper;
import unnamed.PrivacyControlImpl;

/**
 * J014 (CN SDKs behind the privacy gate): the Umeng SDK is not started and no OAID is asked for
 * until the gate stored consent; after it, the SDK starts on the traffic center's cached channel and
 * the OAID request is answered (null: this device has no OAID service).
 */
@RunWith(RobolectricTestRunner.class)
public class UmengOaidCollectorTest {

    private static String[] request(Application app) throws InterruptedException {
        String[] answer = new String[2];
        CountDownLatch done = new CountDownLatch(1);
        new UmengOaidCollector().requestOaid(app, new ITcOaidProvider.Callback() {
            @Override
            public void onResult(String oaid) {
                answer[0] = "result:" + oaid;
                done.countDown();
            }

            @Override
            public void onFail(String reason) {
                answer[1] = reason;
                done.countDown();
            }
        });
        assertTrue(done.await(5, TimeUnit.SECONDS));
        return answer;
    }

    @Before
    public void freshProcess() throws Exception {
        // as in a fresh process: an earlier test's start past the privacy gate left the Umeng SDK started
        for (Class<?> type : new Class<?>[] {UMConfigure.class, UmengSdkInitializer.class}) {
            Field field = type.getDeclaredField("initialized");
            field.setAccessible(true);
            field.set(null, false);
        }
    }

    @After
    public void forgetConsent() {
        // PreferenceHelper caches the prefs in a static: the next test's application would start past the gate
        PreferenceHelper.resetCache();
    }

    @Test
    public void umengStartsOnlyAfterPrivacyConsent() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TcPreferences.putString(app, TcPreferences.SP_KEY_SOURCE_CHANNEL, "store-17");

        String[] before = request(app);
        assertEquals("privacyNotAgreed", before[1]);
        assertFalse(UMConfigure.isInit());

        new PrivacyControlImpl().onPrivacyAgreed(app);
        String[] after = request(app);
        assertEquals("result:null", after[0]);
        assertTrue(UMConfigure.isInit());
        assertEquals("store-17", UMConfigure.getChannel());
    }
}
