/*
 * Checks where AccioDPLToast puts its toasts. While a started activity is in the foreground,
 * showSuccess adds one view to that activity's window, carrying the message and a visible icon,
 * and the view is gone after 1.1 seconds of looper time. Once the activity is stopped, showText
 * adds nothing to the window, and a system toast is recorded instead. Each test resets the process
 * and registers the foreground tracker with this test's application before building its activity,
 * so the tracker sees that activity start.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.WindowManagerImpl;
import android.widget.TextView;

import com.galnetra.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.time.Duration;
import java.util.List;

/** Toasts shown in the foreground activity's window, with the success icon, for the short duration. */
@RunWith(RobolectricTestRunner.class)
public class AccioDPLToastTest {

    @Test
    public void showsASuccessToastInTheActivityWindowThenHidesIt() {
        // the tracker keeps the first application it was set up with; this test's application is another
        // (and, as in a fresh process, no earlier class's lifecycle delegate may take the tracker from it)
        com.galnetra.work.home.WorkHomeStart.INSTANCE.freshProcess();
        com.galnetra.android.toast.lifecycle.ForegroundActivityManager.getInstance()
            .register(org.robolectric.RuntimeEnvironment.getApplication());
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowWindowManagerImpl windowManager = (ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
            (WindowManagerImpl) activity.getWindowManager());
        // Counts the window's existing views, so the toast must show up as exactly one more.
        int before = windowManager.getViews().size();

        AccioDPLToast.showSuccess(activity, "Saved");
        shadowOf(Looper.getMainLooper()).idle();

        List<View> views = windowManager.getViews();
        assertEquals(before + 1, views.size());
        // Takes the view added last as the toast.
        View toast = views.get(views.size() - 1);
        assertEquals("Saved", ((TextView) toast.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.VISIBLE, toast.findViewById(R.id.iv_toast_icon).getVisibility());

        // Advancing 1100 ms of looper time must be enough for the toast to be taken out of the
        // window again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(windowManager.getViews().size() == before);
    }

    @Test
    public void aToastAfterTheActivityIsStoppedIsASystemToast() {
        com.galnetra.work.home.WorkHomeStart.INSTANCE.freshProcess();
        com.galnetra.android.toast.lifecycle.ForegroundActivityManager.getInstance()
            .register(org.robolectric.RuntimeEnvironment.getApplication());
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        ShadowWindowManagerImpl windowManager = (ShadowWindowManagerImpl) org.robolectric.shadow.api.Shadow.extract(
            (WindowManagerImpl) controller.get().getWindowManager());
        int before = windowManager.getViews().size();
        // After pause and stop no activity is in the foreground, which is the case this test
        // covers.
        controller.pause().stop();

        // Passes the application context, not the activity.
        AccioDPLToast.showText(org.robolectric.RuntimeEnvironment.getApplication(), "Saved");
        shadowOf(Looper.getMainLooper()).idle();

        // The window gains no view; ShadowToast holds the system toast instead.
        assertEquals(before, windowManager.getViews().size());
        assertNotNull(ShadowToast.getLatestToast());
    }
}
