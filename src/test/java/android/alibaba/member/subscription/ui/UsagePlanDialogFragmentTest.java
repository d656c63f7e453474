/*
 * Drives the usage plan sheet end to end under Robolectric. setUp signs a test session in, seeds
 * the gateway with one membership and one credit bill, and clears the facade's singleton so the
 * member module's implementation is built. The test opens the sheet through the facade and polls
 * the main looper until the gateway data reaches the views. It then checks the plan label, the
 * credits, the first bill row, and the credit rules sheet that a click opens. tearDown clears the
 * singleton again and closes the session, so no instance carries over to the next test.
 */
package android.alibaba.member.subscription.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.interfaceimpl.MemberInterfaceImpl;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galnetra.android.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import stubs.gateway.SubscriptionApis;
import stubs.gateway.UsageBillApis;

/**
 * J038 (and J034's showUsagePlan): the member module's facade opens the usage plan sheet, which
 * shows the member's plan and remaining credits from the gateway and lists the credit bills, each
 * with its scene and the credits it used; its credit rules link opens the credits info sheet.
 */
@RunWith(RobolectricTestRunner.class)
public class UsagePlanDialogFragmentTest {
    private MemberTestSession session;

    @Before
    public void setUp() throws Exception {
        session = new MemberTestSession();
        session.signIn();
        setMember(null); // the next MemberInterface.getInstance() loads the member module's own
        SubscriptionApis subscriptions = session.gateway.api(SubscriptionApis.PLANS);
        // The name "Pro" later shows as the label "Pro plan", and the last argument, 120, is the
        // figure the credits view must show.
        subscriptions.setMembership(session.aliId, "Pro", "PRO", 500, 120);
        UsageBillApis bills = UsageBillApis.registerAll(session.gateway);
        // This one bill, scene "INQUIRY" with "5" credits, is what the first row must show as
        // "Inquiry" and "-5".
        bills.addBill(session.aliId, "INQUIRY", "msg-1", "5", "0", 1700000000000L, "standard");
    }

    @After
    public void tearDown() throws Exception {
        // Clearing the singleton after the test means a later test's getInstance() cannot reuse
        // the facade built here.
        setMember(null);
        session.close();
    }

    /**
     * sInstance is a private static field, so it is written by reflection with a null target
     * object.
     */
    private static void setMember(MemberInterface member) throws Exception {
        Field field = MemberInterface.class.getDeclaredField("sInstance");
        field.setAccessible(true);
        field.set(null, member);
    }

    @Test
    public void usagePlanShowsPlanCreditsAndBillsAndOpensTheCreditRules() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        assertTrue(MemberInterface.getInstance() instanceof MemberInterfaceImpl);
        MemberInterface.getInstance().showUsagePlan(activity, "settings");
        // Idling the main looper runs pending main-thread work, such as the fragment transaction,
        // before the fragment manager is searched.
        shadowOf(Looper.getMainLooper()).idle();
        UsagePlanDialogFragment sheet = find(activity, UsagePlanDialogFragment.class);
        assertNotNull(sheet);
        View root = sheet.requireView();
        RecyclerView list = root.findViewById(R.id.usage_details_recycler);
        TextView plan = root.findViewById(R.id.tv_plan_name);
        TextView credits = root.findViewById(R.id.tvTotalCredits);
        // The gateway data can take several looper turns to arrive, so this waits until the list
        // has rows and the plan name holds "Pro".
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 0
                && plan.getText().toString().contains("Pro"));

        assertEquals("Pro plan", plan.getText().toString());
        assertEquals("120", credits.getText().toString());
        // One bill row and the footer.
        assertEquals(2, list.getAdapter().getItemCount());
        // The unchecked cast lets the test create and bind a holder by hand at position 0, the
        // bill row, without laying the list out; the footer is at position 1.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        assertEquals("Inquiry", ((TextView) row.itemView.findViewById(R.id.tv_scene)).getText().toString());
        assertEquals("-5", ((TextView) row.itemView.findViewById(R.id.tv_consumed_credit)).getText().toString());

        // The click opens a second sheet, which only joins the fragment manager once the looper is
        // idled again.
        root.findViewById(R.id.tvCreditsRules).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        CreditsInfoDialogFragment rules = find(activity, CreditsInfoDialogFragment.class);
        assertNotNull(rules);
        assertEquals(activity.getString(R.string.credits_info_title),
                ((TextView) rules.requireView().findViewById(R.id.credits_info_title)).getText().toString());
        // The total section of the credits info sheet must be visible when it is opened from here.
        assertEquals(View.VISIBLE, rules.requireView().findViewById(R.id.credits_info_total_section).getVisibility());
    }

    /**
     * Returns the first fragment of the given type, or null, which the caller's assertNotNull
     * turns into a failure.
     */
    private static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /**
     * Checks up to 250 times, idling the looper and sleeping 20 ms each time (about 5 s). On
     * timeout it returns quietly, so the assertions after it report the failure. The last idle
     * flushes work posted by the final change.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
