package com.alibaba.intl.android.apps.poseidon.app.notification.innerpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.support.lifecycle.ActivityTraceHelper;
import android.app.Application;
import android.os.Looper;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.galnetra.android.app.R;
import com.galnetra.android.app.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.time.Duration;

/**
 * J007: an in-app push arriving over ACCS shows as a banner on the screen in front, and goes away
 * after its display time; a push meant for a newer app version is not shown.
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
    public void pushForANewerAppVersionIsNotShown() throws Exception {
        assertNull(deliver("{\"msgId\":\"m2\",\"title\":\"New feature\",\"lpUrl\":\"enalibaba://home\","
                + "\"supportVersionAndroid\":\"99999\"}"));
    }
}
