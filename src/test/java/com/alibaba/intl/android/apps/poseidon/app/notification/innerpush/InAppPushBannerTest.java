package com.alibaba.intl.android.apps.poseidon.app.notification.innerpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.support.accs.AccsDispatcherService;
import android.alibaba.support.lifecycle.ActivityTraceHelper;
import android.app.Application;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.galnetra.android.app.R;
import com.galnetra.android.app.activity.MainActivity;
import com.taobao.accs.ACCSClient;
import com.taobao.accs.base.TaoBaseService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Collections;

import unnamed.PrivacyControlImpl;

/**
 * J007: an in-app push arriving over ACCS shows as a banner on the screen in front, and goes away
 * after its display time; a push meant for a newer app version is not shown. The app's start
 * registers the in-app push service on the ACCS channel, so a push delivered there reaches it.
 */
@RunWith(RobolectricTestRunner.class)
public class InAppPushBannerTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SourcingBase.getInstance().setApplicationContext(app);
        // the main-process module registers the screen tracker (PoseidonModule)
        app.registerActivityLifecycleCallbacks(ActivityTraceHelper.getInstance());
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    private static PopupWindow deliver(String json) throws InterruptedException {
        InnerPushDisplayer.sPopupWindow = null;
        new ICBUMobileInappPushListener().onBusinessDataArrived(RuntimeEnvironment.getApplication(),
                "icbu-mobile-inapp-push", null, null, json.getBytes(StandardCharsets.UTF_8), null);
        for (int i = 0; i < 40 && InnerPushDisplayer.sPopupWindow == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return InnerPushDisplayer.sPopupWindow;
    }

    @Test
    public void bannerShowsOnTheFrontScreenUntilItsTimeIsUp() throws Exception {
        PopupWindow banner = deliver("{\"msgId\":\"m1\",\"title\":\"Price drop\",\"content\":\"Your saved item is 20% off\","
                + "\"lpUrl\":\"enalibaba://home\",\"showTime\":\"3000\"}");

        assertNotNull(banner);
        assertTrue(banner.isShowing());
        assertEquals("Price drop", ((TextView) banner.getContentView().findViewById(R.id.tv_title)).getText().toString());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
        assertFalse(banner.isShowing());
    }

    @Test
    public void pushOnTheChannelShowsItsBannerAfterTheAppStart() throws Exception {
        // past the privacy terms the application's start runs its boot, which sets up push
        new PrivacyControlImpl().onPrivacyAgreed(app);
        app.onCreate();
        byte[] push = "{\"msgId\":\"m3\",\"title\":\"Order shipped\",\"lpUrl\":\"enalibaba://home\"}".getBytes(StandardCharsets.UTF_8);
        boolean delivered = false;
        for (int i = 0; i < 100 && !delivered; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            delivered = ACCSClient.getAccsClient("default").deliver(app, "icbu-mobile-inapp-push", "d3", push,
                    Collections.singletonMap(TaoBaseService.ExtHeaderType.TYPE_BUSINESS, "inapp"));
            Thread.sleep(delivered ? 0 : 50);
        }
        assertTrue(delivered);
        // the application starts services asked for before its start is done 10 s later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        InnerPushDisplayer.sPopupWindow = null;
        Robolectric.buildService(AccsDispatcherService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        for (int i = 0; i < 40 && InnerPushDisplayer.sPopupWindow == null; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("Order shipped", ((TextView) InnerPushDisplayer.sPopupWindow.getContentView().findViewById(R.id.tv_title)).getText().toString());
    }

    @Test
    public void pushForANewerAppVersionIsNotShown() throws Exception {
        assertNull(deliver("{\"msgId\":\"m2\",\"title\":\"New feature\",\"lpUrl\":\"enalibaba://home\","
                + "\"supportVersionAndroid\":\"99999\"}"));
    }
}
