/*
 * Checks, under Robolectric with a paused main looper, that the settings bottom sheet shown in a
 * bare AppCompatActivity renders its signed-out state and routes its appearance row to
 * AppearanceActivity. The single test sets the application context, shows the sheet under a tag,
 * drains the main looper so the fragment commits, then reads the sheet's views and follows the
 * row's click through the activity's shadow.
 */
package com.galnetra.android.home.sidebar.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.galnetra.android.app.R;
import com.galnetra.android.home.settings.AppearanceActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

/**
 * J015: the sidebar's settings presenter (as the application sets it) opens the settings sheet;
 * signed out it offers sign-in, shows the app language, and its appearance row opens Appearance.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class SettingsSheetTest {

    @Test
    public void sheetShowsSettingsAndOpensAppearance() {
        // Set before the sheet is shown, so anything reached through SourcingBase while the sheet
        // is created finds the application context.
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        SettingsBottomSheetFragment.newInstance().show(activity.getSupportFragmentManager(), "settings_bottom_sheet");
        // In PAUSED looper mode show() only posts the transaction; idling the main looper runs it,
        // so findFragmentByTag below finds the fragment and its view exists.
        shadowOf(Looper.getMainLooper()).idle();

        SettingsBottomSheetFragment sheet = (SettingsBottomSheetFragment)
                activity.getSupportFragmentManager().findFragmentByTag("settings_bottom_sheet");
        assertNotNull(sheet);
        View root = sheet.requireView();
        // No account is signed in within this test, so the sign-in button shows and the sign-out
        // button is gone.
        assertEquals(View.VISIBLE, root.findViewById(R.id.bt_settings_login).getVisibility());
        assertEquals(View.GONE, root.findViewById(R.id.btn_ma_sign_out).getVisibility());
        // The expected name is read from the same language setting at run time, so the assertion
        // holds whichever language the app is set to.
        assertEquals(LanguageInterface.getInstance().getAppLanguageSetting().getLanguageName(),
                ((TextView) root.findViewById(R.id.tv_app_language_value)).getText().toString());

        root.findViewById(R.id.ll_appearance).performClick();
        // getNextStartedActivity returns the intent the click started without launching it, so
        // only the target class is compared.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppearanceActivity.class.getName(), started.getComponent().getClassName());
    }
}
