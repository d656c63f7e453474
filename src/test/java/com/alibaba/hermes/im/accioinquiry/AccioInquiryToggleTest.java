/*
 * Checks the inquiry auto-follow manager against a loopback gateway. A query for a conversation
 * the stub offers reports a switch that is shown but off and leaves a task in the manager;
 * toggling it on then succeeds, is written to the stub and is kept by the manager. A toggle for a
 * conversation the stub never offered fails and keeps nothing. The file also checks the info
 * dialog's title, rows, text colour and close button, and that a remote config value turns inquiry
 * off both for a live switch and for one built after the config is cleared. Results come back
 * through the main looper, so each wait sleeps and then idles it.
 */
package com.alibaba.hermes.im.accioinquiry;

import static com.alibaba.hermes.im.ImTestAccounts.startGateway;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.galnetra.android.app.R;
import com.galnetra.android.input.config.AccioInquirySwitch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import stubs.gateway.AccioInquiryApi;
import stubs.gateway.GatewayServer;

import com.taobao.orange.OrangeConfig;

/**
 * J043: the chat's inquiry auto-follow switch is read from the server for the conversation, turned
 * on through the manager and then remembered; where the server does not offer the switch, turning
 * it on fails and nothing is remembered.
 */
@RunWith(RobolectricTestRunner.class)
public class AccioInquiryToggleTest {
    /**
     * Started afresh in each test, so no offer made to the stub carries over from one test to the
     * next.
     */
    private GatewayServer gateway;
    private AccioInquiryApi server;

    @Before
    public void setUp() throws Exception {
        gateway = startGateway();
        // Seeded with offers before a query, and read back after a toggle to see what reached the
        // server.
        server = gateway.api(AccioInquiryApi.QUERY);
        // The manager is a shared singleton; it is initialised only after startGateway has pointed
        // the request client at this test's gateway.
        AccioInquiryManager.getInstance().init(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        gateway.stop();
    }

    @Test
    public void switchIsQueriedThenTurnedOnAndRemembered() throws Exception {
        server.offer("c-offered", true);
        AccioInquiryManager manager = AccioInquiryManager.getInstance();
        AtomicReference<AccioInquiryStatus> status = new AtomicReference<>();
        // Failures are ignored, so a failed query leaves status null: await then runs all 200
        // rounds, and the status.get() calls below throw NullPointerException.
        manager.queryStatus("c-offered", new AccioInquiryManager.OnQueryListener() {
            @Override
            public void onSuccess(AccioInquiryStatus s) {
                status.set(s);
            }

            @Override
            public void onFailed(String errorMsg) {
            }
        });
        await(() -> status.get() != null);
        // The offered switch comes back shown but not yet on, and the query leaves a task for the
        // conversation in the manager.
        assertTrue(status.get().isShow());
        assertFalse(status.get().isAutoFollow());
        assertTrue(manager.hasTask("c-offered"));

        AtomicReference<Boolean> turnedOn = new AtomicReference<>();
        manager.toggleStatus("c-offered", true, listener(turnedOn));
        await(() -> turnedOn.get() != null);

        assertEquals(Boolean.TRUE, turnedOn.get());
        // The change is checked on both sides: the stub recorded it, and the manager remembers it
        // locally.
        assertTrue(server.isAutoFollow("c-offered"));
        assertTrue(manager.isEnabled("c-offered"));
    }

    @Test
    public void switchNotOfferedCannotBeTurnedOn() throws Exception {
        AtomicReference<Boolean> result = new AtomicReference<>();
        // c-plain is never offered to the stub, so the toggle is expected to fail; listener stores
        // false, so the wait ends either way.
        AccioInquiryManager.getInstance().toggleStatus("c-plain", true, listener(result));
        await(() -> result.get() != null);

        assertEquals(Boolean.FALSE, result.get());
        assertFalse(AccioInquiryManager.getInstance().isEnabled("c-plain"));
    }

    @Test
    public void infoDialogListsThreePointsAndCloses() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The latest shadow dialog is the one just shown on this bare activity.
        AccioInquiryDialog.show(activity);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.accio_auto_follow_alert_agree_title),
                ((TextView) dialog.findViewById(R.id.tv_dialog_title)).getText().toString());
        // One child per point in the info list.
        assertEquals(3, ((ViewGroup) dialog.findViewById(R.id.ll_dialog_items)).getChildCount());
        // its texts are drawn dark on the dialog's white card, not in the dark dialog theme's light text
        assertTrue(Color.luminance(((TextView) dialog.findViewById(R.id.tv_item_title)).getCurrentTextColor()) < 0.5f);
        dialog.findViewById(R.id.iv_dialog_close).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void remoteSwitchTurnsInquiryOffAndIsRemembered() {
        // Built before any remote config is set, so it reports the default, which allows inquiry.
        AccioInquirySwitch live = new AccioInquirySwitch();
        assertTrue(live.canInquire());
        Map<String, String> remote = new HashMap<>();
        remote.put("allowImInquiry", "0");
        remote.put("showFreeLimit", "yes");
        // The test expects the switch that already exists to follow the pushed values at once.
        OrangeConfig.getInstance().setConfigs(AccioInquirySwitch.CONFIG_NAME, remote);
        assertFalse(live.canInquire());
        assertFalse(live.isShowFreeLimitEnabled());

        // Clearing the config and building a new switch stands for a later launch: the inquiry
        // switch stays off, while auto reply keeps its default of on.
        OrangeConfig.getInstance().setConfigs(AccioInquirySwitch.CONFIG_NAME, Collections.<String, String>emptyMap());
        AccioInquirySwitch nextLaunch = new AccioInquirySwitch();
        assertFalse(nextLaunch.isImInquiryEnabled());
        assertTrue(nextLaunch.isAutoReplyEnabled());
    }

    /**
     * Both callbacks set the result, so a wait for non-null always ends; a failure reads the same
     * as onSuccess(false).
     */
    private static AccioInquiryManager.OnToggleListener listener(AtomicReference<Boolean> result) {
        return new AccioInquiryManager.OnToggleListener() {
            @Override
            public void onSuccess(boolean enabled) {
                result.set(enabled);
            }

            @Override
            public void onFailed(String errorMsg) {
                result.set(false);
            }
        };
    }

    /**
     * Waits at most 200 rounds of 20 ms, about 4 s. Each round sleeps first, so work on other
     * threads can post to the main looper before it is idled. It returns without failing, so the
     * assertions that follow report a timeout.
     */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
