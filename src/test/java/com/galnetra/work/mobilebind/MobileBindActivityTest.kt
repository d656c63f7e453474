/*
 * Drives the mobile-bind activity under Robolectric's paused looper against the gateway stub that
 * MemberTestSession provides. setUp signs a member in, and the MobileBindApi stub records which
 * code it sent to which number and which number each account is bound to. openAndSendCode opens
 * the page, types a number into the bind dialog, taps send and waits for the code row. Each test
 * then enters a code and checks the stub's binding and whether the page finishes.
 */
package com.galnetra.work.mobilebind

import android.alibaba.member.MemberTestSession
import android.alibaba.member.base.MemberInterface
import android.app.Dialog
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.galnetra.android.app.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowDialog
import stubs.gateway.MobileBindApi
import java.time.Duration

/** J075: the mobile-bind page sends an SMS code to the number typed in and binds it with that code. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class MobileBindActivityTest {
    private lateinit var session: MemberTestSession
    private lateinit var binds: MobileBindApi

    @Before
    fun setUp() {
        session = MemberTestSession()
        MemberInterface.getInstance().init(RuntimeEnvironment.getApplication())
        session.signIn()
        // Tests read codeSentTo and mobileOf from this stub instead of from the screen, so they
        // check what actually reached the gateway.
        binds = session.gateway.api(MobileBindApi.BIND)
    }

    @After
    fun tearDown() = session.close()

    /**
     * Returns the dialog together with the page because the inputs belong to the dialog's views,
     * not the activity's. It returns only when the stub holds a code for this number and the code
     * row is shown, so callers can enter a code at once.
     */
    private fun openAndSendCode(mobile: String): Pair<AccioWorkMobileBindActivity, Dialog> {
        val page = Robolectric.buildActivity(AccioWorkMobileBindActivity::class.java).setup().get()
        // the privacy gate's dialog may show beside it: the bind dialog is the one with the phone input
        val dialog = ShadowDialog.getShownDialogs().last { it.findViewById<EditText>(R.id.work_mobile_bind_phone_input) != null }
        dialog.findViewById<EditText>(R.id.work_mobile_bind_phone_input).setText(mobile)
        dialog.findViewById<TextView>(R.id.work_mobile_bind_send_code).performClick()
        waitFor { binds.codeSentTo(mobile) != null && dialog.findViewById<android.view.View>(R.id.work_mobile_bind_code_row).isShown }
        return page to dialog
    }

    @Test
    fun codeFromTheSmsBindsTheNumberAndClosesThePage() {
        val (page, dialog) = openAndSendCode("13800138000")
        // Enters exactly the code the stub sent, so the bind goes through, and waits for the page
        // to finish as the sign that the round trip ended.
        dialog.findViewById<WorkMobileBindCodeInputView>(R.id.work_mobile_bind_code_input).setCode(binds.codeSentTo("13800138000")!!)
        waitFor { page.isFinishing }

        assertEquals("13800138000", binds.mobileOf(session.aliId))
        assertTrue(page.isFinishing)
    }

    @Test
    fun wrongCodeShowsTheErrorAndBindsNothing() {
        val (page, dialog) = openAndSendCode("13900139000")
        // The test relies on "000000" differing from the code the stub sent, so the bind is
        // refused.
        dialog.findViewById<WorkMobileBindCodeInputView>(R.id.work_mobile_bind_code_input).setCode("000000")
        val error = dialog.findViewById<TextView>(R.id.work_mobile_bind_error)
        // Waits for any error text and then compares it with the wrong-code string, so an
        // unexpected error fails the test with its own text instead of a timeout.
        waitFor { error.text.isNotEmpty() }

        assertEquals(page.getString(R.string.work_mobile_bind_error_code_error), error.text.toString())
        assertNull(binds.mobileOf(session.aliId))
        assertFalse(page.isFinishing)
    }

    /**
     * Polls for up to 15 s. In PAUSED mode main-thread work runs only when idleFor moves the
     * clock, which it does by 20 ms each pass. On timeout it just returns and leaves the failure
     * to the test's assertions.
     */
    private fun waitFor(done: () -> Boolean) {
        val until = System.currentTimeMillis() + 15000
        while (!done() && System.currentTimeMillis() < until) {
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        }
    }
}
