package android.alibaba.support.util.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.nirvana.core.bus.route.RouteConfig;

import com.alibaba.intl.android.routes.AliSourcingSupportRouteProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * J010: "enalibaba://shareMore" opens ShareActivity, which hands the text to the share sheet and
 * closes.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {

    @Test
    public void shareMoreRouteSharesTitleAloneAsText() {
        // the device's share sheet
        ResolveInfo chooser = new ResolveInfo();
        // A package of "android" and the name ChooserActivity stand for the system share sheet in
        // the fake package manager.
        chooser.activityInfo = new ActivityInfo();
        chooser.activityInfo.packageName = "android";
        chooser.activityInfo.name = "ChooserActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooser);
        AliSourcingSupportRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        // "%20" is decoded to spaces, and the text extra is expected to be the decoded title with
        // nothing added.
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://shareMore?title=My%20sourcing%20list");
        Intent routed = shadowOf(from).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), routed.getComponent().getClassName());

        // setup runs creation through resume, which is when the chooser is started and finish is
        // called.
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, routed).setup().get();

        Intent sheet = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, sheet.getAction());
        // createChooser-style intents carry the real send intent under EXTRA_INTENT.
        Intent sent = sheet.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("My sourcing list", sent.getStringExtra(Intent.EXTRA_TEXT));
        assertTrue(share.isFinishing());
    }
}
