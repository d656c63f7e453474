/*
 * Robolectric tests for EventpackTicketsBottomSheet against a local stub gateway. setUp starts
 * GatewayServer on a free port and points MtopClient's online domain at it, so the sheet's
 * requests reach the stub. tearDown resets the u1 multi-account session and stops the server.
 * open() shows the sheet over a MainActivity and polls until its loading view is gone, and then
 * each test checks which views the loaded sheet shows.
 */
package com.galnetra.android.home.eventpack;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRuntime;
import com.galnetra.android.app.R;
import com.galnetra.android.app.activity.MainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.gateway.EventpackApi;
import stubs.gateway.GatewayServer;

/**
 * J021: the event-pack sheet, opened on the main page the way the Work home opens it, loads the
 * signed-in user's tickets from the gateway and pages through their QR codes; signed out, it
 * offers a retry.
 */
@RunWith(RobolectricTestRunner.class)
public class EventpackTicketsTest {
    private GatewayServer gateway;

    @Before
    public void setUp() throws Exception {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        // Port 0 lets the system choose a free port; getHost() then gives the address the client
        // must use.
        gateway = GatewayServer.withAllApis().start(0);
        MtopRuntime runtime = new MtopRuntime();
        runtime.onlineDomain = gateway.getHost();
        MtopClient.init(RuntimeEnvironment.getApplication(), runtime);
    }

    @After
    public void tearDown() {
        // Clears the u1 session so that a signed-in state from one test does not carry into the
        // next.
        MtopClient.registerMultiAccountSession(null, "u1");
        gateway.stop();
    }

    private static View open() throws InterruptedException {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EventpackTicketsBottomSheet sheet = EventpackTicketsBottomSheet.Companion.newInstance();
        sheet.show(activity.getSupportFragmentManager(), "eventpack_tickets");
        // Allows up to 100 rounds of about 20 ms. Each round drains the main looper so the gateway
        // answer can be applied, and the sheet counts as loaded once eventpack_loading is GONE.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            View view = sheet.getView();
            if (view != null && view.findViewById(R.id.eventpack_loading).getVisibility() == View.GONE) {
                return view;
            }
            Thread.sleep(20);
        }
        // On timeout the view is returned anyway so the assertions report the stuck state;
        // requireView() throws if no view was ever created.
        return sheet.requireView();
    }

    @Test
    public void signedInUserSeesOnePagePerTicket() throws Exception {
        EventpackApi tickets = gateway.api(EventpackApi.NAME);
        // Two tickets are issued for u1, so the pager is expected to hold two pages.
        tickets.issue("u1", "t1", "Day 1", "EP-TICKET-0001");
        tickets.issue("u1", "t2", "Day 2", "EP-TICKET-0002");
        // Opening a gateway session for u1 and registering it with MtopClient is what makes the
        // ticket request signed in.
        MtopClient.registerMultiAccountSession(gateway.sessions().open("u1"), "u1");

        View sheet = open();

        assertEquals(View.VISIBLE, sheet.findViewById(R.id.eventpack_ticket_content).getVisibility());
        assertEquals(2, ((ViewGroup) sheet.findViewById(R.id.eventpack_ticket_pages)).getChildCount());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.eventpack_page_indicator).getVisibility());
    }

    @Test
    public void signedOutTheSheetOffersARetry() throws Exception {
        // No session is registered, so the request goes out signed out and the sheet is expected
        // to end on its error view.
        View sheet = open();

        assertEquals(View.VISIBLE, sheet.findViewById(R.id.eventpack_error).getVisibility());
        assertEquals(View.GONE, sheet.findViewById(R.id.eventpack_ticket_content).getVisibility());
    }
}
