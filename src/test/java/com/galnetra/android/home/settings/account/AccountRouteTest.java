/*
 * Robolectric tests, in paused looper mode, for the account screen reached through the
 * accioAccount route. Each test opens a MemberTestSession, initialises MemberInterface, signs in,
 * registers the route provider, jumps from a bare Activity and builds AccountActivity from the
 * started intent. Gateway answers arrive off the main thread, so waitFor polls while advancing the
 * paused looper. Each session is closed in finally, so a failed assertion still releases it.
 */
package com.galnetra.android.home.settings.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.alibaba.member.base.MemberInterface;
import android.app.Activity;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galnetra.android.app.R;
import com.galnetra.android.routes.AccioMainRouteProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.gateway.MobileBindApi;

/**
 * J016: the "accioAccount" route opens the account screen; a name saved in its edit sheet reaches the gateway and the sheet
 * closes; a mobile bound to the account shows, masked.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class AccountRouteTest {

    @Test
    public void routeOpensAccountAndSheetSavesNewName() throws Exception {
        MemberTestSession session = new MemberTestSession();
        try {
            MemberInterface.getInstance().init(RuntimeEnvironment.getApplication());
            session.signIn();
            AccioMainRouteProvider.registerRouteProvider(RouteConfig.getInstance());
            Activity from = Robolectric.buildActivity(Activity.class).setup().get();
            RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://accioAccount");
            Intent started = shadowOf(from).getNextStartedActivity();
            assertEquals(AccountActivity.class.getName(), started.getComponent().getClassName());

            AccountActivity page = Robolectric.buildActivity(AccountActivity.class, started).setup().get();

            page.findViewById(R.id.ll_account_name).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            EditNameBottomSheetDialog sheet =
                    (EditNameBottomSheetDialog) page.getSupportFragmentManager().findFragmentByTag("EditNameDialog");
            EditText input = sheet.requireView().findViewById(R.id.et_display_name);
            input.setText("Nina Buyer");
            sheet.requireView().findViewById(R.id.btn_save).performClick();
            // Saving calls the gateway, and the sheet is expected to dismiss itself once the
            // answer arrives.
            waitFor(() -> !sheet.isAdded());

            // Reading the nickname from the session's member store shows that the value reached
            // the gateway, not just the text field.
            assertEquals("Nina Buyer", session.members.account(session.aliId).getString("nickName"));
            assertFalse(sheet.isAdded());
        } finally {
            session.close();
        }
    }

    @Test
    public void boundMobileIsShownMasked() throws Exception {
        MemberTestSession session = new MemberTestSession();
        try {
            MemberInterface.getInstance().init(RuntimeEnvironment.getApplication());
            session.signIn();
            MobileBindApi binds = session.gateway.api(MobileBindApi.BIND);
            // The mobile is bound on the gateway before the screen opens, so the page reads an
            // existing binding.
            binds.bindDirectly(session.aliId, "13800138000");
            AccioMainRouteProvider.registerRouteProvider(RouteConfig.getInstance());
            Activity from = Robolectric.buildActivity(Activity.class).setup().get();
            RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://accioAccount");
            AccountActivity page = Robolectric.buildActivity(AccountActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();

            TextView mobile = page.findViewById(R.id.tv_account_mobile);
            // The 11-digit number keeps its first three and last four digits with four stars
            // between, so 13800138000 becomes 138****8000.
            waitFor(() -> "138****8000".contentEquals(mobile.getText()));
            assertEquals("138****8000", mobile.getText().toString());
            assertEquals(View.VISIBLE, page.findViewById(R.id.ll_account_mobile).getVisibility());
        } finally {
            session.close();
        }
    }

    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Uses a fifteen-second wall-clock deadline. On timeout it returns without failing, and
        // the following assertions report the state.
        long until = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < until) {
            Thread.sleep(20);
            // idleFor advances the paused looper's clock by 20 ms, so work posted with a short
            // delay also runs.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
