package com.galnetra.work.home.device

import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.galnetra.android.app.R
import com.galnetra.work.aichat.SandboxChat
import com.galnetra.work.home.WorkHomeStart
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.command.RcPairingService
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/**
 * J073: the paired-PC page lists the account's PCs from the gateway; unpairing one (delete, then
 * confirm) revokes its trust and it leaves the list. Nothing in the first commit starts the page (the
 * settings popup's "device management" row is hidden by its one caller), so it is opened by its class
 * as declared in the manifest.
 */
@RunWith(RobolectricTestRunner::class)
class DeviceManagerTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startGateway() {
            WorkHomeStart.freshProcess()
            SandboxChat.start()
        }

        @AfterClass @JvmStatic
        fun stopGateway() = SandboxChat.stop()
    }

    @Before
    fun trackToasts() = SandboxChat.trackToasts()

    @After
    fun signOut() = SandboxChat.signOut()

    private fun openDevicePage(aliId: String): DeviceManagerActivity {
        SandboxChat.onlineNetwork()
        SandboxChat.signIn(aliId)
        SandboxChat.useSandbox()
        SandboxChat.waitFor("account ready") {
            AccioWorkRuntime.sessionStateFlow.value.let { it.accountId == aliId && it.isReady }
        }
        val app = RuntimeEnvironment.getApplication()
        return Robolectric.buildActivity(DeviceManagerActivity::class.java, Intent(app, DeviceManagerActivity::class.java))
            .setup().get()
    }

    private fun rowOf(list: ViewGroup, name: String): View? =
        (0 until list.childCount).map { list.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.tv_device_name).text.toString() == name }

    /** The text of the app's toast (AccioDPLToast draws it in the activity's window) while it shows. */
    private fun toastShown(activity: android.app.Activity, text: String): Boolean =
        (org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(activity.windowManager))
            .views.any { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == text }

    @Test
    fun unpairedPcLeavesTheList() {
        val kept = SandboxChat.agents.pairPc("7401", "general")
        val gone = SandboxChat.agents.pairPc("7401", "general")
        val page = openDevicePage("7401")
        val list = page.findViewById<ViewGroup>(R.id.rv_pairs)
        SandboxChat.waitFor("both PCs listed in " + SandboxChat.texts(list)) {
            rowOf(list, "PC-$kept") != null && rowOf(list, "PC-$gone") != null
        }

        rowOf(list, "PC-$gone")!!.findViewById<View>(R.id.btn_delete).performClick()
        val confirm = ShadowDialog.getLatestDialog() as AlertDialog
        assertTrue(SandboxChat.texts(confirm.window!!.decorView).any { it.contains("PC-$gone") })
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        SandboxChat.waitFor("the unpaired PC gone from " + SandboxChat.texts(list)) { rowOf(list, "PC-$gone") == null }
        assertTrue(rowOf(list, "PC-$kept") != null)
        // The gateway no longer trusts the account with it.
        val trusted = runBlocking { RcPairingService(RcLinkType.PC).queryTrustPairList().getOrThrow() }
        assertEquals(listOf(kept), trusted.map { it.pcDeviceId })
    }

    @Test
    fun pcUnpairedElsewhereShowsAnErrorAndStays() {
        val pc = SandboxChat.agents.pairPc("7402", "general")
        val page = openDevicePage("7402")
        val list = page.findViewById<ViewGroup>(R.id.rv_pairs)
        SandboxChat.waitFor("PC listed") { rowOf(list, "PC-$pc") != null }
        // Meanwhile the account's other phone ends the trust.
        runBlocking {
            val pairing = RcPairingService(RcLinkType.PC)
            pairing.revokeTrustPair(pairing.queryTrustPairList().getOrThrow().single().pairId).getOrThrow()
        }

        rowOf(list, "PC-$pc")!!.findViewById<View>(R.id.btn_delete).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        SandboxChat.waitFor("error toast") { toastShown(page, page.getString(R.string.work_error_unknown)) }
        // No reload: the row stays as it was.
        assertFalse(page.isFinishing)
        assertTrue(rowOf(list, "PC-$pc") != null)
    }
}
