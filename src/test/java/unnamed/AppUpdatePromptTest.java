/*
 * Feeds a remote update config that names a version one above the installed code, then checks that
 * the main page shows the update dialog with {versionName} filled in, and that a second main page
 * in the same process gets no dialog. setUp gives SourcingBase the application and installs a
 * dialog hook that hands the activity to AppUpdateDialogHelper. awaitDialog and awaitDialogBriefly
 * advance the main looper in large steps and look up the dialog fragment by its tag.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.support.appupdate.IAppUpdateDialog;
import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.galnetra.android.app.R;
import com.galnetra.android.app.activity.MainActivity;
import com.taobao.orange.OrangeConfig;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

/**
 * J012: the CN update prompt. The main page starts the check; Orange's update config names a newer
 * version for the channel, so the dialog shows with the config's text.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdatePromptTest {

    @Before
    public void setUp() {
        // Set before the test reads the version code through SourcingBase's runtime context.
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        // as AccioApplication sets it
        AppUpdateManager.getInstance().setUpdateDialog(new IAppUpdateDialog() {
            @Override
            public void show(@NonNull Activity activity) {
                AppUpdateDialogHelper.getInstance().showUpdateDialog(activity, activity.getComponentName().getClassName());
            }

            @Override
            public void close(@NonNull Activity activity) {
            }
        });
    }

    private static Fragment awaitDialog(MainActivity activity) throws InterruptedException {
        // Up to 50 rounds of 6 seconds of looper time plus a 50 ms real sleep, which is 300 s of
        // looper time and about 2.5 s of wall time; returns null if the tag never appears.
        for (int i = 0; i < 50; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
            Fragment dialog = activity.getSupportFragmentManager().findFragmentByTag("AppUpdateCommonDialog");
            if (dialog != null) {
                return dialog;
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void mainPageShowsTheConfiguredNewerVersionOnce() throws Exception {
        // this build ships for the xiaomi store (its meta channel)
        int local = SourcingBase.getInstance().getRuntimeContext().getVersionCode();
        // latestVersionCode is local + 1, so an installed code of 120 gives 121 and the channel's
        // version is always newer; oncePerVersion and maxShowPerDay 1 are the rules the second
        // page's check relies on.
        OrangeConfig.getInstance().setCustomConfig("accio_update_config", "{\"enable\":true,"
                + "\"unknownChannelPolicy\":\"useDefault\","
                + "\"frequency\":{\"oncePerVersion\":true,\"minIntervalHours\":24,\"maxShowPerDay\":1},"
                + "\"channels\":{\"xiaomi\":{\"enable\":true,\"latestVersionCode\":" + (local + 1) + ","
                + "\"latestVersionName\":\"9.9.9\",\"minSupportedVersionCode\":0,"
                + "\"dialog\":{\"title\":\"Version {versionName}\",\"content\":\"Faster chats in {versionName}\","
                + "\"confirmText\":\"Update\"}}}}");

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        Fragment dialog = awaitDialog(activity);

        assertNotNull(dialog);
        TextView title = dialog.requireView().findViewById(R.id.app_update_title);
        TextView features = dialog.requireView().findViewById(R.id.app_update_features);
        // Both title and content have {versionName} replaced by latestVersionName 9.9.9.
        assertEquals("Version 9.9.9", title.getText().toString());
        assertEquals("Faster chats in 9.9.9", features.getText().toString());

        // asked once: a later main page of this process is not asked again
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(awaitDialogBriefly(again));
    }

    /**
     * Waits much less than awaitDialog: 6 s of looper time, a 300 ms real sleep, then 1 s more,
     * and returns whatever dialog is present, or null when there is none.
     */
    private static Fragment awaitDialogBriefly(MainActivity activity) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return activity.getSupportFragmentManager().findFragmentByTag("AppUpdateCommonDialog");
    }
}
