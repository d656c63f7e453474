/*
 * Robolectric test, in paused looper mode, for deleting the signed-in account through the
 * accioDeactivateAccount route. It signs in with MemberTestSession, routes from a bare Activity,
 * builds DeactivateAccountActivity from the started intent, and clicks confirm and then the
 * positive button of the latest AlertDialog. It then polls until the login session id is cleared.
 * Finally it checks the gateway's member store, the stored signed flag and that the page finishes.
 */
package com.galnetra.android.home.settings.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.alibaba.member.MemberTestSession;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Looper;

import com.galnetra.android.app.R;
import com.galnetra.android.routes.AccioMainRouteProvider;
import com.taobao.login4android.Login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import unnamed.PreferenceHelper;

/** J017: the "accioDeactivateAccount" route opens the notice; confirming deletes the account at the gateway and signs out. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class DeactivateAccountRouteTest {

    @Test
    public void routeOpensNoticeAndConfirmDeletesAccountAndSignsOut() throws Exception {
        MemberTestSession session = new MemberTestSession();
        try {
            session.signIn();
            AccioMainRouteProvider.registerRouteProvider(RouteConfig.getInstance());
            Activity from = Robolectric.buildActivity(Activity.class).setup().get();
            RouteConfig.getInstance().getRouter().jumpPage(from, "enalibaba://accioDeactivateAccount");
            Intent started = shadowOf(from).getNextStartedActivity();
            assertEquals(DeactivateAccountActivity.class.getName(), started.getComponent().getClassName());

            DeactivateAccountActivity page = Robolectric.buildActivity(DeactivateAccountActivity.class, started).setup().get();
            page.findViewById(R.id.btn_confirm_deactivate).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The confirm click raises an AlertDialog, and ShadowDialog returns the dialog shown
            // most recently.
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            long until = System.currentTimeMillis() + 15000;
            // Polls for up to 15 seconds for the sid to clear after the positive click. On timeout
            // the assertions below report the failure.
            while (Login.getSid() != null && System.currentTimeMillis() < until) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            // Advances the paused clock by one second so that work posted with a delay after
            // sign-out has run before the checks.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));

            assertFalse(session.members.hasAccount(MemberTestSession.EMAIL));
            assertNull(Login.getSid());
            // The signed flag is stored as the string false, not as a boolean.
            assertEquals("false", PreferenceHelper.getString(page, "signed"));
            assertTrue(page.isFinishing());
        } finally {
            session.close();
        }
    }
}
