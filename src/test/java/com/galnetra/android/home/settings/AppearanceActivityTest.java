/*
 * Robolectric test, in paused looper mode, that opens AppearanceActivity, clicks the dark-mode row
 * and checks the stored choice, AppCompat's default night mode and the two check marks. In paused
 * mode, posted work runs only when the main looper is idled, which is why the test idles
 * explicitly after the click.
 */
package com.galnetra.android.home.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatDelegate;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.galnetra.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import unnamed.ThemeUtils;

/** J019: picking Dark stores the choice, applies night mode and moves the check mark. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AppearanceActivityTest {

    @Test
    public void darkChoiceIsStoredAndApplied() throws Exception {
        // AppCompat keeps every delegate in a static set: forget the earlier tests' activities,
        // which the night-mode change would otherwise recreate
        java.lang.reflect.Field delegates = AppCompatDelegate.class.getDeclaredField("sActivityDelegates");
        // The field is private and static, so access must be opened before get(null) can read it.
        delegates.setAccessible(true);
        ((java.util.Collection<?>) delegates.get(null)).clear();
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        AppearanceActivity activity = Robolectric.buildActivity(AppearanceActivity.class).setup().get();
        // The activity starts in follow-system mode, whose check mark is visible before the click.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_follow_system_check).getVisibility());

        activity.findViewById(R.id.layout_dark_mode).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertFalse(ThemeUtils.isFollowSystem());
        assertTrue(ThemeUtils.isDarkMode());
        // The default night mode is static AppCompat state, so it is still set after this test
        // ends.
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.iv_dark_mode_check).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.iv_follow_system_check).getVisibility());
    }
}
