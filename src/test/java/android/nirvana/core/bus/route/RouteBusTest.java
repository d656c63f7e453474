/*
 * Registers one route entry and a main activity on the RouteConfig singleton, then jumps from a
 * plain activity. A registered host starts the target activity, with the jumped URI kept as the
 * intent's data. An unknown host falls back to the main activity with FLAG_ACTIVITY_CLEAR_TOP set.
 * The two nested activities are empty, and only their class names are compared.
 */
package android.nirvana.core.bus.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RouteBusTest {

    public static class TargetActivity extends Activity {
    }

    public static class HomeActivity extends Activity {
    }

    @Test
    public void registeredSchemeOpensTargetAndUnknownOneOpensHome() {
        RouteConfig config = RouteConfig.getInstance();
        // The entry maps the host "routeBusTarget" to TargetActivity; its third argument is left
        // null.
        config.register(new RouteEntry("routeBusTarget", TargetActivity.class, null));
        config.setMainActivity(HomeActivity.class);
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();

        config.getRouter().jumpPage(from, "enalibaba://routeBusTarget?id=7");
        Intent started = shadowOf(from).getNextStartedActivity();
        assertNotNull(started);
        assertEquals(TargetActivity.class.getName(), started.getComponent().getClassName());
        // The query parameter is still readable from the started intent's data URI.
        assertEquals("7", started.getData().getQueryParameter("id"));

        // The second jump goes through getRouteApi instead of getRouter, and the fallback is
        // expected there too.
        config.getRouteApi().jumpPage(from, "enalibaba://noSuchRoute");
        Intent fallback = shadowOf(from).getNextStartedActivity();
        assertNotNull(fallback);
        assertEquals(HomeActivity.class.getName(), fallback.getComponent().getClassName());
        assertTrue((fallback.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
