package android.alibaba.member.subscription.ui;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.os.Looper;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galnetra.android.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.gateway.UsageBillApis;

/**
 * J038: the usage plan sheet (as MemberInterface.showUsagePlan opens it) lists the member's credit
 * bills from the gateway, each with its scene and the credits it used.
 */
@RunWith(RobolectricTestRunner.class)
public class UsagePlanDialogFragmentTest {
    private MemberTestSession session;

    @Before
    public void setUp() throws Exception {
        session = new MemberTestSession();
        session.signIn();
        UsageBillApis bills = UsageBillApis.registerAll(session.gateway);
        bills.addBill(session.aliId, "INQUIRY", "msg-1", "5", "0", 1700000000000L, "standard");
    }

    @After
    public void tearDown() {
        session.close();
    }

    @Test
    public void sheetListsTheMembersCreditBills() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        UsagePlanDialogFragment.newInstance().showOnce(activity.getSupportFragmentManager());
        shadowOf(Looper.getMainLooper()).idle();
        UsagePlanDialogFragment sheet = null;
        for (androidx.fragment.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof UsagePlanDialogFragment) sheet = (UsagePlanDialogFragment) f;
        }
        RecyclerView list = sheet.requireView().findViewById(R.id.usage_details_recycler);
        for (int i = 0; i < 200 && (list.getAdapter() == null || list.getAdapter().getItemCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One bill row and the footer.
        assertEquals(2, list.getAdapter().getItemCount());
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder row = adapter.createViewHolder(list, adapter.getItemViewType(0));
        adapter.bindViewHolder(row, 0);
        assertEquals("Inquiry", ((TextView) row.itemView.findViewById(R.id.tv_scene)).getText().toString());
        assertEquals("-5", ((TextView) row.itemView.findViewById(R.id.tv_consumed_credit)).getText().toString());
    }
}
