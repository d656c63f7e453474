package com.alibaba.intl.android.toastcompat;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerImpl;

import com.alibaba.intl.android.toastcompat.dpltoast.DPLToast;
import com.galnetra.android.toast.lifecycle.ForegroundActivityManager;
import com.galnetra.work.home.WorkHomeStart;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;

/** A long DPL toast placed at the screen centre stays for the long duration. */
@RunWith(RobolectricTestRunner.class)
public class DPLToastTest {

    @Test
    public void showsALongCenteredToastForTheLongDuration() {
        // as in a fresh process: an earlier class's boot left the process-wide lifecycle delegate attached to its
        // application, and an earlier toast set the tracker up on that application; this test's is another
        WorkHomeStart.INSTANCE.freshProcess();
        ForegroundActivityManager.getInstance().register(RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowWindowManagerImpl windowManager = Shadow.extract((WindowManagerImpl) activity.getWindowManager());
        int before = windowManager.getViews().size();

        DPLToast.showToastMessageLong(activity, "Hello", true);
        shadowOf(Looper.getMainLooper()).idle();
        View toast = windowManager.getViews().get(before);
        assertEquals(Gravity.CENTER, ((WindowManager.LayoutParams) toast.getLayoutParams()).gravity);

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(before + 1, windowManager.getViews().size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertEquals(before, windowManager.getViews().size());
    }
}
