/*
 * Seeds a SubscriptionCache with an active PRO plan whose payment channel is APPLE_PAY. It first
 * checks SourceGate's route decision on that cached status, then opens the subscription entry from
 * a real activity. It expects a showing dialog with the app-store guidance string and no started
 * activity. tearDown calls clear2 on a new SubscriptionCache over the same application so the
 * seeded status is not left for later tests.
 */
package android.alibaba.member.subscription.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.galnetra.android.app.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import unnamed.MembershipInfo;
import unnamed.Subscription;
import unnamed.SubscriptionCache;

/**
 * A member whose active plan was bought through the App Store is not sent to this app's paywall:
 * the subscription entry shows where to manage the plan instead.
 */
@RunWith(RobolectricTestRunner.class)
public class SourceGateTest {

    @After
    public void tearDown() {
        new SubscriptionCache(RuntimeEnvironment.getApplication()).clear2();
    }

    /**
     * Depth-first search of the view tree. contentEquals compares the CharSequence itself, so
     * styled text matches on its characters alone.
     */
    private static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (showsText(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }

    @Test
    public void appStorePlanGetsManagementGuidanceInsteadOfPaywall() {
        // SourcingBase is handed the Robolectric application before any SourceGate call runs.
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        Subscription subscription = new Subscription();
        subscription.planType = "PRO";
        subscription.status = "active";
        subscription.paymentChannel = "APPLE_PAY";
        MembershipInfo info = new MembershipInfo();
        info.subscription = subscription;
        // The status is stored with the current time as its timestamp.
        new SubscriptionCache(RuntimeEnvironment.getApplication()).saveStatus(info, System.currentTimeMillis());
        // The route is checked on its own first, so a failure here points at the decision rather
        // than at the dialog.
        assertEquals(SourceGate.RouteResult.MANAGE_VIA_APP_STORE,
                SourceGate.resolveRoute(SourceGate.loadStatus(RuntimeEnvironment.getApplication()), SourceGate.isAccioCn()));

        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        SourceGate.openSubscriptionEntry(activity, "settings", "trace-1");
        // Idling lets anything the entry posted to the main looper run, so the dialog is shown
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        assertTrue(dialog.isShowing());
        assertTrue(showsText(dialog.getWindow().getDecorView(),
                activity.getString(R.string.subscription_guide_app_store_content)));
        // A null from getNextStartedActivity means the activity started nothing, so no paywall was
        // opened.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
