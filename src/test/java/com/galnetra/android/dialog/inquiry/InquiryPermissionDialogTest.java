/*
 * Robolectric tests that drive InquiryPermissionDialog through its authorize button into a failed
 * GmailAuthActivity run, and then through its cancel button. Both show the dialog over a bare host
 * Activity with both data-source flags true. Both hand the permission view that host, and both
 * catch the skip-and-send callback in a one-element array. The second test registers the callback
 * on the built dialog before show(), checking that the listener survives showing.
 */
package com.galnetra.android.dialog.inquiry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.galnetra.android.app.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * Authorize in the inquiry permission dialog: Alibaba is marked authorized, then the Gmail step
 * opens GmailAuthActivity; with nobody signed in Gmail fails, so the dialog is partially
 * authorized and its cancel button sends without authorization.
 */
@RunWith(RobolectricTestRunner.class)
public class InquiryPermissionDialogTest {

    @Test
    public void gmailFailureLeavesSkipAndSend() throws Exception {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        InquiryPermissionDialog dialog = InquiryPermissionDialog.builder(host)
                .setDataSourceState(true, true)
                .show();
        DialogInquiryPermissionView view = dialog.getPermissionView();
        // The view starts GmailAuthActivity from this host, and the test reads that start back
        // from the host's shadow.
        view.setHostActivity(host);
        // The array lets the lambda record the call, since a Java lambda may only capture
        // effectively final locals.
        boolean[] skipped = {false};
        dialog.setOnSkipAndSendClickListener(() -> {
            skipped[0] = true;
            // The listener is a Kotlin function returning Unit, so the Java lambda must return
            // Unit.INSTANCE.
            return kotlin.Unit.INSTANCE;
        });

        view.findViewById(R.id.inquiry_dialog_btn_authorize).performClick();
        // Drains posted work so that the authorized flag and the GmailAuthActivity start are
        // visible.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isAlibabaAuthorized());
        Intent started = shadowOf(host).getNextStartedActivity();
        assertEquals(GmailAuthActivity.class.getName(), started.getComponent().getClassName());

        // Runs GmailAuthActivity from the captured intent. With nobody signed in it fails, and the
        // dialog learns of this through the asynchronous status query.
        Robolectric.buildActivity(GmailAuthActivity.class, started).setup();
        // Polls until the Gmail status row becomes visible, which happens once the failure answer
        // reaches the main looper.
        waitFor(() -> view.findViewById(R.id.inquiry_dialog_gmail_status_container).getVisibility() == View.VISIBLE);
        assertFalse(dialog.isGmailAuthorized());
        assertEquals(View.VISIBLE, view.findViewById(R.id.inquiry_dialog_gmail_status_container).getVisibility());
        assertTrue(dialog.isPartiallyAuthorized());
        // Once the dialog is partially authorized, the cancel button acts as skip-and-send and
        // sets the flag.
        view.getCancelButton().performClick();
        assertTrue(skipped[0]);
    }

    @Test
    public void skipListenerSetBeforeShowIsCalled() throws Exception {
        SourcingBase.getInstance().setApplicationContext(RuntimeEnvironment.getApplication());
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        boolean[] skipped = {false};
        InquiryPermissionDialog dialog = InquiryPermissionDialog.builder(host)
                .setDataSourceState(true, true)
                .build()
                .setOnSkipAndSendClickListener(() -> {
                    skipped[0] = true;
                    return kotlin.Unit.INSTANCE;
                });
        dialog.show();
        DialogInquiryPermissionView view = dialog.getPermissionView();
        view.setHostActivity(host);

        view.findViewById(R.id.inquiry_dialog_btn_authorize).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Builds GmailAuthActivity from the host's next started intent without checking its class,
        // which the first test already checks.
        Robolectric.buildActivity(GmailAuthActivity.class, shadowOf(host).getNextStartedActivity()).setup();
        waitFor(dialog::isPartiallyAuthorized);
        assertTrue(dialog.isPartiallyAuthorized());
        view.getCancelButton().performClick();
        assertTrue(skipped[0]);
    }

    /** The Gmail status query runs off the main thread; its answer is posted back to the main looper. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Allows at most 500 rounds of about 20 ms, roughly ten seconds in all. Each round drains
        // the main looper so the posted answer can run. On timeout it returns quietly and leaves
        // the caller's assertions to fail.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // A last drain runs anything the answer itself posted after the condition became true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
