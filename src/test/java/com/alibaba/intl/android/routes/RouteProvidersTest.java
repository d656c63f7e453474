/*
 * Registers routes by class name, installs the route provider on the shared router, then opens
 * routes from a real activity and reads which page was started. The name list includes one class
 * that is not present, and the test expects registration to carry on past it. The main activity is
 * set first, so an unknown host has a page to fall back to.
 */
package com.alibaba.intl.android.routes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.nirvana.core.bus.route.annotation.RouteScheme;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies the started-activity records that open() reads.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteProvidersTest {

    /**
     * The test expects both hosts in the array to lead to this page.
     */
    @RouteScheme(scheme_host = {"providerPage", "providerPageAlias"})
    public static class SchemePage extends Activity {
    }

    public static class Home extends Activity {
    }

    private static String open(Activity from, String schema) {
        RouteConfig.getInstance().getRouter().jumpPage(from, schema);
        Intent started = shadowOf(from).getNextStartedActivity();
        // getNextStartedActivity consumes the recorded intent, so each call sees only its own
        // jump. It returns null when the router started nothing.
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void annotatedHostsOpenTheirPageAndPagesOutsideTheBuildFallBackHome() {
        RouteConfig config = RouteConfig.getInstance();
        config.setMainActivity(Home.class);
        RouteSchemeRegistrar.registerRouteSchemes(config,
                "no.such.Page", SchemePage.class.getName());
        AccioHermesRouteProvider.registerRouteProvider(config);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();

        assertEquals(SchemePage.class.getName(), open(from, "enalibaba://providerPage"));
        // The query string is ignored when the host is matched.
        assertEquals(SchemePage.class.getName(), open(from, "enalibaba://providerPageAlias?x=1"));
        // a host that no page in this build registers falls back home
        assertEquals(Home.class.getName(), open(from, "enalibaba://noSuchPage"));
    }
}
