/*
 * Registers a module named "scanner" with the dynamic-feature manager singleton and issues a
 * blocking request for it from a host activity. It checks that the host would start the loading
 * activity with the feature name as an extra, then builds that activity from the recorded intent.
 * It first checks the title, the "STARTING" status and the hidden retry button. It then advances
 * the main looper's clock past the timeout and checks that retry is visible. The module's init and
 * jump callbacks do nothing, so only its title, name and description reach the screen.
 */
package android.alibaba.support.dynamicfeature;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.galnetra.android.app.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** On-demand feature module: a blocking request opens the loading screen; without an answer from Play it offers retry after 60 s. */
@RunWith(RobolectricTestRunner.class)
public class DynamicFeatureLoadingTest {

    @Test
    public void blockingRequestOpensTheLoadingScreenThatOffersRetryAfterTheTimeout() {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        DynamicFeatureManager manager = DynamicFeatureManager.getInstance();
        // The module is registered before the request so the manager can find "scanner"; its
        // getFeatureTitle value is what the title view shows later.
        manager.registerModule("scanner", new DynamicFeatureModule() {
            @Override public String getFeatureName() { return "scanner"; }
            @Override public String getFeatureTitle() { return "Scanner"; }
            @Override public String getFeatureDesc() { return "Downloading the scanner"; }
            @Override public void init() { }
            @Override public void jumpTargetPage() { }
        });
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        manager.requestFeature(DynamicFeatureRequest.newBuilder()
                .addRequestModuleName("scanner")
                .setRequestMode(DynamicFeatureRequest.DynamicRequestMode.BLOCK_REQUEST)
                .setCurrentActivity(host)
                .setTargetSchema("enalibaba://scanner")
                .build());

        // Robolectric records the start instead of running it, so the loading activity is built
        // from this intent below.
        Intent started = shadowOf(host).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(DynamicFeatureLoadingActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("scanner", started.getStringExtra("INTENT_FEATURE_NAME"));

        DynamicFeatureLoadingActivity loading = Robolectric.buildActivity(DynamicFeatureLoadingActivity.class, started).setup().get();
        // Runs work the activity posted during setup before the views are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Scanner", ((TextView) loading.findViewById(R.id.tv_feature_title)).getText().toString());
        assertEquals("STARTING", ((TextView) loading.findViewById(R.id.tv_feature_status)).getText().toString());
        assertEquals(View.GONE, loading.findViewById(R.id.btn_retry).getVisibility());

        // Moves the looper clock 61 seconds ahead and runs everything that falls due, one second
        // past the 60 s in the class comment, with no real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        assertEquals(View.VISIBLE, loading.findViewById(R.id.btn_retry).getVisibility());
    }
}
