/*
 * Runs the boot's route task to fill the router, then sends each enalibaba link through jumpPage
 * from a started plain activity. Robolectric records the intent that was started, and the test
 * compares its component class name with the page expected for that host.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;

import com.alibaba.intl.android.apps.poseidon.app.boottask.InitRouteBusTask;
import com.galnetra.work.aichat.AIChatActivity;
import com.galnetra.work.mobilebind.AccioWorkMobileBindActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** J003 (work hosts): after the boot's route task, aiChat and accioworkchat open the chat, accioMobileBind the mobile bind page. */
@RunWith(RobolectricTestRunner.class)
public class WorkRoutesTest {

    @Test
    public void workHostsOpenTheirPages() {
        // Must run before any jumpPage call: the hosts are expected to be known to the router only
        // after this task.
        new InitRouteBusTask().run();
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(AIChatActivity.class.getName(), open(from, "enalibaba://aiChat?linkType=vps"));
        assertEquals(AIChatActivity.class.getName(), open(from, "enalibaba://accioworkchat?conversationId=CID-1"));
        assertEquals(AccioWorkMobileBindActivity.class.getName(), open(from, "enalibaba://accioMobileBind"));
    }

    /**
     * Returns the class name of the activity the router started, or null if nothing started or the
     * intent had no component. getNextStartedActivity removes the intent it returns, so each of
     * the three checks sees only its own launch.
     */
    private static String open(Activity from, String link) {
        RouteConfig.getInstance().getRouter().jumpPage(from, link);
        Intent started = shadowOf(from).getNextStartedActivity();
        return started == null || started.getComponent() == null ? null : started.getComponent().getClassName();
    }
}
