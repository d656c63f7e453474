/*
 * Unit-tests stored rules behind notifications and prompts against the Robolectric application's
 * preferences. setUp hands the test application to SourcingBase and clears PreferenceHelper's
 * static cache, so each test reads the current app's storage. The tests cover tags saved per
 * notification id, the guide's sleep window set by a day offset, and the inquiry popup's show
 * limits. The last test steers those limits by writing the popup's preference keys directly.
 */
package com.alibaba.intl.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.accioinquiry.AccioInquiryPopupFatigueManager;
import com.alibaba.intl.android.notification.displayer.NotificationInfoSaver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;

import unnamed.PreferenceHelper;

/**
 * Rules behind notifications and prompts: tags kept per notification id, the guide's
 * sleep window, and how often the inquiry auto-follow popup may show.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationRulesTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SourcingBase.getInstance().setApplicationContext(app);
        // PreferenceHelper caches the prefs of an earlier test's app in a static; a fresh process starts without it
        PreferenceHelper.resetCache();
    }

    @Test
    public void notificationTagsAccumulatePerIdAndArePoppedOnce() {
        // Tags are kept per id: id 7 gets "a" then "b", and id 8 gets "c" separately.
        NotificationInfoSaver.saveNotificationTag(app, 7, "a");
        NotificationInfoSaver.saveNotificationTag(app, 7, "b");
        NotificationInfoSaver.saveNotificationTag(app, 8, "c");

        // A pop returns the tags in save order and removes them, so a second pop for id 7 gives an
        // empty list.
        assertEquals(Arrays.asList("a", "b"), NotificationInfoSaver.popNotificationTag(app, 7));
        assertEquals(Collections.emptyList(), NotificationInfoSaver.popNotificationTag(app, 7));
        assertEquals(Collections.singletonList("c"), NotificationInfoSaver.popNotificationTag(app, 8));
    }

    @Test
    public void guideSleepsForTheGivenDays() {
        assertFalse(NotificationUtil.isSystemNotificationCheckSleeping(app));
        // A sleep ending 3 days ahead makes the check sleeping. An offset of -1 puts the end in
        // the past and ends the sleep.
        NotificationUtil.systemNotificationCheckSleepingTillDaysOffset(app, 3);
        assertTrue(NotificationUtil.isSystemNotificationCheckSleeping(app));
        NotificationUtil.systemNotificationCheckSleepingTillDaysOffset(app, -1);
        assertFalse(NotificationUtil.isSystemNotificationCheckSleeping(app));
    }

    @Test
    public void inquiryPopupShowsAtMostThreeTimesADayApartAndNeverAfterEnabling() {
        AccioInquiryPopupFatigueManager fatigue = AccioInquiryPopupFatigueManager.getInstance();
        fatigue.init(app);
        // 25 hours in milliseconds, 25*60*60*1000 = 90,000,000, a little more than a day.
        long dayAndMore = 25L * 60 * 60 * 1000;

        // Each round: allowed, recorded, then blocked until the stored last show time is moved
        // back 25 hours. These key names must match the ones the manager reads.
        for (int shown = 0; shown < 3; shown++) {
            assertTrue(fatigue.canShow());
            fatigue.recordShow();
            assertFalse(fatigue.canShow());
            PreferenceHelper.putLong(app, "accio_inquiry_popup_last_show_time", System.currentTimeMillis() - dayAndMore);
        }
        // After three shows the count limit blocks the popup even though the day gap has passed.
        assertFalse(fatigue.canShow());

        // Resetting the stored count to 0 allows the popup again. recordEverEnabled then blocks it
        // regardless of count or time.
        PreferenceHelper.putInt(app, "accio_inquiry_popup_show_count", 0);
        assertTrue(fatigue.canShow());
        fatigue.recordEverEnabled();
        assertFalse(fatigue.canShow());
    }
}
