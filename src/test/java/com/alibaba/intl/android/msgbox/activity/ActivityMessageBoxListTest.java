/*
 * Runs the message box list through its route, using a test member session that has a signed-in
 * account and message box APIs on its gateway. Each test seeds notifications for the session's
 * user, jumps to msgBoxList from a plain activity and starts ActivityMessageBoxList from the
 * recorded intent. It then polls with waitFor while idling the main looper. One test confirms
 * mark-all-read in its dialog and waits for the server-side status to change. The other pages
 * through 45 notices, makes a refresh fail, and then expects the next load-more to bring the last
 * 5.
 */
package com.alibaba.intl.android.msgbox.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.alibaba.intl.android.material.dialog.DialogAction;
import com.alibaba.intl.android.material.dialog.MaterialDialog;
import com.alibaba.intl.android.routes.AliSourcingMsgBoxRouteProvider;
import com.galnetra.android.app.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.function.BooleanSupplier;

import stubs.gateway.GatewayError;
import stubs.gateway.MsgBoxApis;

/**
 * J052: the msgBoxList route (the sidebar bell) opens the message box with the signed-in user's
 * notifications; "mark all as read", confirmed, marks them read on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityMessageBoxListTest {
    private MemberTestSession session;
    private MsgBoxApis box;

    @Before
    public void setUp() throws Exception {
        // The message box APIs are registered on the session's gateway, and the user is signed in,
        // before any test opens the page.
        session = new MemberTestSession();
        box = MsgBoxApis.registerAll(session.gateway);
        session.signIn();
    }

    @After
    public void tearDown() {
        // The session is closed after each test so the next test starts with a fresh one.
        session.close();
    }

    @Test
    public void bellRouteListsNotificationsAndMarksAllRead() throws Exception {
        // Both notifications use the "notice_card" template added first. The older one's id is
        // kept so its status can be checked later.
        box.addTemplate("notice_card", "{\"type\":\"card\"}");
        String older = box.addNotification(session.aliId, "accio_notification", "notice_card", "Order shipped");
        box.addNotification(session.aliId, "accio_notification", "notice_card", "New quotation");

        AliSourcingMsgBoxRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://msgBoxList?");
        Intent started = shadowOf(from).getNextStartedActivity();
        assertEquals(ActivityMessageBoxList.class.getName(), started.getComponent().getClassName());
        ActivityMessageBoxList page = Robolectric.buildActivity(ActivityMessageBoxList.class, started).setup().get();

        RecyclerView list = page.findViewById(R.id.rv_msg_box);
        // The list counts as loaded once it holds both notifications. With rows present, the
        // mark-all button is shown and the empty state is hidden.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        assertEquals(View.VISIBLE, page.findViewById(R.id.iv_mark_all_read).getVisibility());
        assertEquals(View.GONE, page.findViewById(R.id.ll_msg_box_empty).getVisibility());

        page.findViewById(R.id.iv_mark_all_read).performClick();
        // The button opens a confirmation dialog, and the request is sent only through its
        // positive button. The test then waits on the server's status for the older notification.
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> "READ".equals(box.statusOf(session.aliId, older)));
    }

    @Test
    public void loadMoreAfterAFailedRefreshFetchesTheNextUnseenPage() throws Exception {
        box.addTemplate("notice_card", "{\"type\":\"card\"}");
        // 45 notices make pages of 20, 20 and 5. The first load shows 20, and one load-more brings
        // the total to 40.
        for (int i = 0; i < 45; i++) {
            box.addNotification(session.aliId, "accio_notification", "notice_card", "Notice " + i);
        }
        AliSourcingMsgBoxRouteProvider.registerRouteProvider(RouteConfig.getInstance());
        Activity from = Robolectric.buildActivity(Activity.class).setup().get();
        RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://msgBoxList?");
        ActivityMessageBoxList page = Robolectric.buildActivity(ActivityMessageBoxList.class,
                shadowOf(from).getNextStartedActivity()).setup().get();
        RecyclerView list = page.findViewById(R.id.rv_msg_box);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 20);
        page.onLoadMore();
        waitFor(() -> list.getAdapter().getItemCount() == 40);

        // the pull to refresh fails; the 40 rows stay
        session.gateway.register(MsgBoxApis.LIST, call -> {
            throw new GatewayError("FAIL_SYS_SERVICE_UNAVAILABLE", "service unavailable");
        });
        SwipeRefreshLayout refresh = page.findViewById(R.id.srl_msg_box);
        refresh.setRefreshing(true);
        page.onRefresh();
        waitFor(() -> !refresh.isRefreshing());
        // The real list API is put back before the next load-more.
        session.gateway.register(MsgBoxApis.LIST, box);

        page.onLoadMore();
        // Waiting for any change from 40 and then asserting 45 requires that the load-more fetched
        // the third page of 5 rows, giving 40 + 5.
        waitFor(() -> list.getAdapter().getItemCount() != 40);
        assertEquals(45, list.getAdapter().getItemCount());
    }

    /**
     * Checks up to 250 times, 20 ms apart (about 5 s), idling the main looper after each sleep so
     * posted results run. A final check throws if the condition still does not hold.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not reached");
        }
    }
}
