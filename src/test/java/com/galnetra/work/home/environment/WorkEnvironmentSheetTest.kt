package com.galnetra.work.home.environment

import android.content.Intent
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import com.alibaba.intl.android.i18n.language.LanguageEnum
import com.galnetra.android.app.R
import com.galnetra.work.aichat.SandboxChat
import com.galnetra.work.home.AccioWorkFragment
import com.galnetra.work.home.WorkHomeStart
import com.galnetra.work.home.dialog.WorkConnectionGuideBottomSheet
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.websocket.WsConnectionState
import com.galnetra.work.session.AccioWorkServices
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.After
import org.junit.Before
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * J072: the Work home's header opens the environment sheet (WorkEnvironmentController), which lists the
 * account's PCs from the gateway beside the cloud sandbox. A paired PC takes the agent's link at once, the
 * cloud row takes it back, an offline PC is refused, and a PC signed in with the account but not paired
 * yet pairs by the code the picker (PcConnectionDialog) shows once it is entered on the PC.
 */
@RunWith(RobolectricTestRunner::class)
class WorkEnvironmentSheetTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startGateway() {
            // The PC's link is wss:// on the loopback gateway (PcLink): SandboxChat.start has the JVM trust it.
            WorkHomeStart.freshProcess()
            SandboxChat.start()
        }

        @AfterClass @JvmStatic
        fun stopGateway() {
            SandboxChat.stop()
            LanguageEnum.getInstance().setFilter(null)
        }
    }

    @Before
    fun trackToasts() = SandboxChat.trackToasts()

    @After
    fun signOut() {
        SandboxChat.signOut()
        WorkConnectionGuideBottomSheet.clearCache()
    }

    private fun openHome(aliId: String): AccioWorkFragment {
        val controller = WorkHomeStart.launchOnSandbox(aliId)
        WorkHomeStart.restartLinkWatch()
        return WorkHomeStart.home(controller)
    }

    /** Taps the header's environment entry and returns the sheet it shows. */
    private fun openSheet(home: AccioWorkFragment): BottomSheetDialog {
        home.requireView().findViewById<View>(R.id.accio_work_top_environment).performClick()
        var sheet: BottomSheetDialog? = null
        SandboxChat.waitFor("environment sheet") {
            sheet = ShadowDialog.getLatestDialog() as? BottomSheetDialog
            sheet?.isShowing == true && sheet?.findViewById<View>(R.id.work_environment_cloud_row) != null
        }
        return sheet!!
    }

    private fun deviceRow(sheet: BottomSheetDialog, name: String): View? {
        val section = sheet.findViewById<ViewGroup>(R.id.work_environment_device_section) ?: return null
        return (0 until section.childCount).map { section.getChildAt(it) }.firstOrNull {
            it.findViewById<TextView>(R.id.work_environment_device_name)?.text?.toString() == name
        }
    }

    private fun status(sheet: BottomSheetDialog, name: String): String? =
        deviceRow(sheet, name)?.findViewById<TextView>(R.id.work_environment_device_status)?.text?.toString()

    private fun checked(radio: ImageView?): Boolean =
        radio != null && shadowOf(radio.drawable).createdFromResId == R.drawable.accio_ic_radio_checked

    /** The text of the app's toast (AccioDPLToast draws it in the activity's window) while it shows. */
    private fun toastShown(activity: android.app.Activity, text: String): Boolean =
        Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager)
            .views.any { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == text }

    private val linkType get() = AccioWorkServices.sessionGateway.selectedLinkTypeState.value

    @Test
    fun pickedPcTakesTheLinkThenTheCloudAgain() {
        val pc = SandboxChat.agents.pairPc("7411", "general")
        val home = openHome("7411")

        val sheet = openSheet(home)
        SandboxChat.waitFor("the PC listed in the sheet") { deviceRow(sheet, "PC-$pc") != null }
        val shown = status(sheet, "PC-$pc")!!
        assertTrue(shown, shown.contains(home.getString(R.string.work_device_online)) &&
            shown.contains(home.getString(R.string.work_device_paired_status)))
        assertTrue(checked(sheet.findViewById(R.id.work_environment_cloud_radio)))
        deviceRow(sheet, "PC-$pc")!!.performClick()

        // A paired PC is picked at once: the sheet closes and the home's link and the runtime's device
        // (online and paired) move to it.
        SandboxChat.waitFor("PC picked") {
            linkType == RcLinkType.PC && AccioWorkRuntime.deviceState.value?.deviceId == pc &&
                AccioWorkRuntime.deviceState.value?.paired == true &&
                AccioWorkRuntime.pairingState.value == AccioWorkRuntime.PairingState.Paired
        }
        assertFalse(sheet.isShowing)
        // Its wss:// link (PcLink's TLS side) connects and the header shows the PC ready: its name and the online dot.
        val header = home.requireView()
        SandboxChat.waitFor("PC ready in the header") {
            header.findViewById<View>(R.id.accio_work_top_environment_online_dot).isShown &&
                header.findViewById<TextView>(R.id.accio_work_top_environment_text).text.toString() == "PC-$pc"
        }

        // The sheet opened again shows the PC chosen; its cloud row takes the link back.
        val again = openSheet(home)
        SandboxChat.waitFor("the PC listed again") { deviceRow(again, "PC-$pc") != null }
        assertTrue(checked(deviceRow(again, "PC-$pc")!!.findViewById(R.id.work_environment_device_radio)))
        assertFalse(checked(again.findViewById(R.id.work_environment_cloud_radio)))
        again.findViewById<View>(R.id.work_environment_cloud_row)!!.performClick()
        SandboxChat.waitFor("cloud sandbox picked") { linkType == RcLinkType.VPS }
        assertFalse(again.isShowing)

        // Once the PC goes offline its row only says so: a tap is refused and the sheet stays open.
        SandboxChat.agents.setOnline(pc, false)
        val third = openSheet(home)
        val offline = home.getString(R.string.work_device_offline)
        SandboxChat.waitFor("the PC shown offline") { status(third, "PC-$pc")?.contains(offline) == true }
        deviceRow(third, "PC-$pc")!!.performClick()
        SandboxChat.waitFor("offline toast") { toastShown(home.requireActivity(), home.getString(R.string.work_env_device_offline_toast)) }
        assertTrue(third.isShowing)
        assertEquals(RcLinkType.VPS, linkType)

        // The sheet's connection guide tells which account to sign in with on the PC and where to get the desktop app.
        val desc = third.findViewById<TextView>(R.id.work_environment_local_desc)!!
        val text = desc.text as Spanned
        text.getSpans(0, text.length, ClickableSpan::class.java).single().onClick(desc)
        var guide: BottomSheetDialog? = null
        SandboxChat.waitFor("connection guide") {
            guide = ShadowDialog.getLatestDialog() as? BottomSheetDialog
            guide?.findViewById<View>(R.id.work_connection_guide_done_btn) != null && guide!!.isShowing
        }
        val step = guide!!.findViewById<TextView>(R.id.work_connection_guide_step_account)!!.text.toString()
        assertTrue(step, step.contains("7411@example.invalid"))
        val link = guide!!.findViewById<TextView>(R.id.work_connection_guide_download_link)!!
        link.performClick()
        val opened = shadowOf(home.requireActivity()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened?.action)
        assertEquals(link.text.toString(), opened?.dataString)
        guide!!.findViewById<View>(R.id.work_connection_guide_done_btn)!!.performClick()
        assertFalse(guide!!.isShowing)
    }

    @Test
    fun closedPcLinkStaysClosed() {
        val pc = SandboxChat.agents.pairPc("7413", "general")
        val home = openHome("7413")
        val sheet = openSheet(home)
        SandboxChat.waitFor("the PC listed in the sheet") { deviceRow(sheet, "PC-$pc") != null }
        deviceRow(sheet, "PC-$pc")!!.performClick()
        val pcLink = AccioWorkRuntime.instance.getManagerForLink(RcLinkType.PC).getConnectionState()
        SandboxChat.waitFor("PC link connected") { pcLink.value is WsConnectionState.Connected }

        // Closing the PC link drops its socket; it is not dialled again.
        AccioWorkServices.sessionGateway.closeLink(RcLinkType.PC)
        SandboxChat.waitFor("PC link closed") { pcLink.value is WsConnectionState.Disconnected }
    }

    @Test
    fun unpairedPcPairsByTheCodeShownInThePicker() {
        // The desktop client runs signed in with the account, not paired with this app yet.
        val pc = SandboxChat.agents.pcPairing.installPc("7412", "general")
        val home = openHome("7412")

        val sheet = openSheet(home)
        SandboxChat.waitFor("the unpaired PC listed") { deviceRow(sheet, "PC-$pc") != null }
        val shown = status(sheet, "PC-$pc")!!
        assertFalse(shown, shown.contains(home.getString(R.string.work_device_paired_status)))
        val connect = deviceRow(sheet, "PC-$pc")!!.findViewById<TextView>(R.id.work_environment_device_connect)
        assertTrue(connect.isShown)
        connect.performClick()

        // The picker (PcConnectionDialog) shows the code the PC asks its user to enter.
        var picker: BottomSheetDialog? = null
        var code = ""
        SandboxChat.waitFor("the verification code in the picker") {
            picker = ShadowDialog.getLatestDialog() as? BottomSheetDialog
            code = picker?.findViewById<TextView>(R.id.work_pc_connection_verify_code)?.takeIf { it.isShown }?.text?.toString().orEmpty()
            picker?.isShowing == true && code.isNotBlank()
        }
        // A wrong code on the PC pairs nothing; the right one pairs it, and the app takes the PC.
        assertFalse(SandboxChat.agents.pcPairing.confirmOnPc(pc, "000000".takeIf { it != code } ?: "999999"))
        assertTrue(SandboxChat.agents.pcPairing.confirmOnPc(pc, code))
        SandboxChat.waitFor("PC paired and picked") {
            AccioWorkRuntime.pairingState.value == AccioWorkRuntime.PairingState.Paired &&
                linkType == RcLinkType.PC && AccioWorkRuntime.deviceState.value?.deviceId == pc
        }
        SandboxChat.waitFor("picker and sheet closed") { picker?.isShowing == false && !sheet.isShowing }

        // The sheet now lists the PC as paired.
        val again = openSheet(home)
        SandboxChat.waitFor("the PC listed paired") {
            status(again, "PC-$pc")?.contains(home.getString(R.string.work_device_paired_status)) == true
        }
    }
}
