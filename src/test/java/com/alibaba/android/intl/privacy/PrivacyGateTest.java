package com.alibaba.android.intl.privacy;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import com.galnetra.work.home.WorkHomeStart;

import unnamed.PreferenceHelper;
import unnamed.PrivacyControlImpl;

/**
 * J014: the CN privacy gate as the application sets it (PrivacyInterceptor with PrivacyControlImpl):
 * the start stops until consent, the first screen asks, and refusing closes it without storing
 * consent, so the next start asks again.
 */
@RunWith(RobolectricTestRunner.class)
public class PrivacyGateTest {

    @BeforeClass
    public static void freshProcess() {
        // as in a fresh process: an earlier test's start past the gate attached the process-wide lifecycle
        // delegate (to its own application), which would keep this application's gate callback from it
        WorkHomeStart.INSTANCE.freshProcess();
    }

    @Test
    public void refusingClosesTheScreenAndKeepsTheGate() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PrivacyInterceptor.init((com.alibaba.android.intl.privacy.interfaces.PrivacyControlInterface)
                PrivacyControlImpl.class.newInstance());
        assertTrue(PrivacyInterceptor.intercept(app));

        AppCompatActivity first = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(first.isFinishing());
        assertTrue(PrivacyInterceptor.isIntercepting());
        assertFalse(PreferenceHelper.getBoolean2(app, PrivacyControlImpl.KEY_IS_AGREE_PRIVACY, false));
        assertTrue(PrivacyInterceptor.intercept(app));
    }
}
