/*
 * Checks that the account-history adapter, when the spinner hands back a drop-down row it already
 * bound, rebinds it to the new position. The row's name text must show that account's masked name,
 * and its tap and long-press listeners must report the new position rather than the first one.
 */
package com.ali.user.mobile.icbu.login.ui.adapter;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ali.user.mobile.rpc.HistoryAccount;
import com.galnetra.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The history accounts' drop-down: a row the spinner hands back for another account reports that account. */
@RunWith(RobolectricTestRunner.class)
public class AccountHistoryAdapterTest {

    @Test
    public void recycledRowReportsTheAccountItNowShows() {
        Context context = RuntimeEnvironment.getApplication();
        HistoryAccount first = new HistoryAccount();
        first.userInputName = "ann@example.com";
        HistoryAccount second = new HistoryAccount();
        second.userInputName = "bob@example.com";
        // Built with zero for both int arguments; the test supplies its own row, so no layout is
        // inflated from these.
        AccountHistoryAdapter adapter = new AccountHistoryAdapter(context, 0, 0);
        adapter.setArrayList(Arrays.asList(first, second));
        List<String> picked = new ArrayList<>();
        // Both listeners log the position they receive, so a stale binding would show up as "tap
        // 0" or "hold 0".
        adapter.setOnAccountClickListener((v, position) -> picked.add("tap " + position));
        adapter.setAccountOnLongClickListener((v, position) -> picked.add("hold " + position));

        FrameLayout row = new FrameLayout(context);
        TextView name = new TextView(context);
        name.setId(R.id.aliuser_id_item_account_name_auto_tv);
        row.addView(name);
        // The row carries the drop-down tag and a TextView with the account-name id, so
        // getDropDownView is handed a reusable row rather than an empty one.
        row.setTag("DROPDOWN");
        FrameLayout list = new FrameLayout(context);
        list.addView(row);
        // The row is bound to position 0 first, then the same view is rebound to position 1 before
        // anything is clicked.
        adapter.getDropDownView(0, row, list);
        adapter.getDropDownView(1, row, list).performClick();
        row.performLongClick();

        assertEquals("bo***@example.com", name.getText().toString());
        assertEquals(Arrays.asList("tap 1", "hold 1"), picked);
    }
}
