/*
 * Exercises the notification guide dialog under Robolectric, with the app's system notifications
 * switched off in setUp through the shadow NotificationManager. Each test builds a
 * FragmentActivity, asks NotificationUtil to show the guide, idles the main looper so the fragment
 * transaction runs, and finds the dialog by its tag. One test lays out the tip text with real
 * graphics on a fixed small screen and checks that it fits. The other taps the button, then checks
 * the started settings activity, the open counter and the sleep state.
 */
package com.alibaba.intl.android.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.galnetra.android.app.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * J053: with system notifications off the guide dialog is offered, counts its opens, and its
 * button leads to the system notification settings.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationGuideTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Each test registers its own application with SourcingBase before any notification code
        // runs.
        SourcingBase.getInstance().setApplicationContext(app);
        // Notifications disabled is the state in which shouldShowGuide reports
        // SYSTEM_NOTIFICATION_CLOSED.
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .setNotificationsEnabled(false);
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void guideFootnoteIsShownWhole() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertTrue(NotificationUtil.checkAndShowGuide(activity, activity.getSupportFragmentManager(), 0));
        // Idling runs the pending fragment commit so the dialog exists before it is looked up by
        // tag.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("NotificationGuideDialogFragment");
        TextView tip = dialog.getDialog().findViewById(R.id.notice_guide_turn_on_tip_tv);

        assertEquals(View.VISIBLE, tip.getVisibility());
        // The laid-out text must fit the view's height minus its top and bottom compound padding,
        // so no line is clipped. On failure the message gives the line count and the view height.
        assertTrue(tip.getLayout().getLineCount() + " lines in " + tip.getHeight() + "px",
                tip.getLayout().getHeight() <= tip.getHeight() - tip.getCompoundPaddingTop() - tip.getCompoundPaddingBottom());
    }

    @Test
    public void guideShowsAndOpensSystemSettings() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertEquals(NotificationUtil.SYSTEM_NOTIFICATION_CLOSED, NotificationUtil.shouldShowGuide(activity));

        assertTrue(NotificationUtil.checkAndShowGuide(activity, activity.getSupportFragmentManager(), 0));
        shadowOf(Looper.getMainLooper()).idle();

        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager()
                .findFragmentByTag("NotificationGuideDialogFragment");
        assertNotNull(dialog);
        // Showing counts one open and also starts the sleep window.
        assertEquals(1, NotificationUtil.getNotificationGuideDialogOpenTimes(activity));
        assertTrue(NotificationUtil.isSystemNotificationCheckSleeping(activity));

        // The tap is expected to start a system settings activity and dismiss the dialog.
        dialog.getDialog().findViewById(R.id.notice_guide_turn_on_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        Intent settings = shadowOf(app).getNextStartedActivity();
        assertNotNull(settings);
        // Only the settings action prefix is checked, not one specific screen.
        assertTrue(settings.getAction().startsWith("android.settings."));
        assertFalse(dialog.isAdded());
        // Sleeping after a show: the guide is not offered again at once.
        assertFalse(NotificationUtil.checkAndShowGuide(activity, activity.getSupportFragmentManager(), 1));
    }
}
