/*
 * Robolectric test, in paused looper mode, that registers AccioMainRouteProvider with the shared
 * RouteConfig and jumps to the aboutAccio link from a bare Activity. It then builds
 * AboutAccioActivity from the intent the router started. It checks the version row against
 * AppInfoUtils, and checks that one click on the network-optimization row stores false for the
 * acceleration switch.
 */
package com.galnetra.android.home.settings.about;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;
import android.widget.TextView;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.galnetra.android.app.R;
import com.galnetra.android.routes.AccioMainRouteProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import unnamed.AppInfoUtils;
import unnamed.PreferenceHelper;

/** J018: the "aboutAccio" route opens About, which shows the version; the acceleration row flips and stores its switch. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AboutAccioRouteTest {

    @Test
    public void routeOpensAboutWithVersionAndStoresAccelerationSwitch() {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        AccioMainRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://aboutAccio");
        // The router only starts the intent; the test builds the activity from that intent itself.
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(AboutAccioActivity.class.getName(), started.getComponent().getClassName());

        AboutAccioActivity about = Robolectric.buildActivity(AboutAccioActivity.class, started).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        String version = AppInfoUtils.getVersionName(about);
        TextView tv = about.findViewById(R.id.tv_version_value);
        // The expected text is the app name, then v, then the version name, with an empty string
        // when no version name is found. For example, a name X with version 1.2 gives Xv1.2.
        assertEquals(about.getString(R.string.app_name) + "v" + (version == null ? "" : version), tv.getText().toString());

        about.findViewById(R.id.ll_network_optimization).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The read uses a default of true, so the assertion passes only if the click actually
        // wrote false.
        assertFalse(PreferenceHelper.getBoolean(about, "enable_network_acceleration", true));
    }
}
