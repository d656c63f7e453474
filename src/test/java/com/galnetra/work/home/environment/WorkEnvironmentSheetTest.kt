package com.galnetra.work.home.environment

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.text.Spanned
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alibaba.intl.android.apps.poseidon.lifecycle.ThirdDelegateActivityLifecycle
import com.alibaba.intl.android.i18n.language.LanguageEnum
import com.galnetra.android.app.R
import com.galnetra.android.app.activity.MainActivity
import com.galnetra.work.aichat.SandboxChat
import com.galnetra.work.home.AccioWorkFragment
import com.galnetra.work.home.dialog.WorkConnectionGuideBottomSheet
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.session.AccioWorkServices
import com.google.android.material.bottomsheet.BottomSheetDialog
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.gateway.MobileBindApi

/**
 * J072: the Work home's header opens the environment sheet (WorkEnvironmentController), which lists the
 * account's PCs from the gateway beside the cloud sandbox; picking one moves the agent's link there, the
 * cloud row moves it back, an offline PC is refused, and the connection guide names the account and the
 * download link. (Pairing an unpaired PC by its code is PcPairingGatewayTest: the stand-in lists no unpaired PC.)
 */
@RunWith(RobolectricTestRunner::class)
class WorkEnvironmentSheetTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startGateway() {
            // As in a fresh process (see WorkHomeTest): the lifecycle delegate of an earlier boot.
            ThirdDelegateActivityLifecycle::class.java.getDeclaredField("attached").apply { isAccessible = true }
                .set(ThirdDelegateActivityLifecycle.getInstance(), false)
            (ThirdDelegateActivityLifecycle::class.java.getDeclaredField("callbacks").apply { isAccessible = true }
                .get(ThirdDelegateActivityLifecycle.getInstance()) as MutableList<*>).clear()
            SandboxChat.start()
        }

        @AfterClass @JvmStatic
        fun stopGateway() {
            SandboxChat.stop()
            LanguageEnum.getInstance().setFilter(null)
        }
    }

    @After
    fun signOut() {
        SandboxChat.signOut()
        WorkConnectionGuideBottomSheet.clearCache()
    }

    /** Signs [aliId] in (its mobile bound, as the CN home asks) and opens the main page's Work home from the launcher. */
    private fun openHome(aliId: String): AccioWorkFragment {
        SandboxChat.gateway.api<MobileBindApi>(MobileBindApi.STATUS).bindDirectly(aliId, "13800000000")
        SandboxChat.signIn(aliId)
        val app = RuntimeEnvironment.getApplication()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
            ?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The app's start set its own gateway domains: back to the loopback one (see HomeTaskCardsTest).
        SandboxChat.onlineNetwork()
        SandboxChat.useSandbox()
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        SandboxChat.waitFor("account ready") {
            AccioWorkRuntime.sessionStateFlow.value.let { it.accountId == aliId && it.isReady }
        }
        return controller.get().supportFragmentManager.findFragmentByTag(MainActivity.TAB_HOME) as AccioWorkFragment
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

    /** The text of the app's toast (AccioDPLToast draws it in the activity's window) while it shows. */
    private fun toastShown(activity: android.app.Activity, text: String): Boolean =
        (org.robolectric.shadow.api.Shadow.extract<org.robolectric.shadows.ShadowWindowManagerImpl>(activity.windowManager))
            .views.any { it.findViewById<TextView>(android.R.id.message)?.text?.toString() == text }

    private val linkType get() = AccioWorkServices.sessionGateway.selectedLinkTypeState.value

    @Test
    fun pickedPcTakesTheLinkThenTheCloudAgain() {
        val pc = SandboxChat.agents.pairPc("7411", "general")
        val home = openHome("7411")

        val sheet = openSheet(home)
        SandboxChat.waitFor("the PC listed in the sheet") { deviceRow(sheet, "PC-$pc") != null }
        val status = deviceRow(sheet, "PC-$pc")!!.findViewById<TextView>(R.id.work_environment_device_status).text.toString()
        assertTrue(status, status.contains(home.getString(R.string.work_device_online)) &&
            status.contains(home.getString(R.string.work_device_paired_status)))
        deviceRow(sheet, "PC-$pc")!!.performClick()

        // A paired PC is picked at once: the sheet closes and the home's link and the runtime's device
        // move to it (the stand-in has no TLS, so its wss:// PC link itself does not come up).
        SandboxChat.waitFor("PC picked") {
            linkType == RcLinkType.PC && AccioWorkRuntime.deviceState.value?.deviceId == pc &&
                AccioWorkRuntime.pairingState.value == AccioWorkRuntime.PairingState.Paired
        }
        assertTrue(!sheet.isShowing)

        val again = openSheet(home)
        again.findViewById<View>(R.id.work_environment_cloud_row)!!.performClick()
        SandboxChat.waitFor("cloud sandbox picked") { linkType == RcLinkType.VPS }
        assertTrue(!again.isShowing)

        // Once the PC goes offline its row only says so: a tap is refused and the sheet stays open.
        SandboxChat.agents.setOnline(pc, false)
        val third = openSheet(home)
        val offline = home.getString(R.string.work_device_offline)
        SandboxChat.waitFor("the PC shown offline") {
            deviceRow(third, "PC-$pc")?.findViewById<TextView>(R.id.work_environment_device_status)?.text?.contains(offline) == true
        }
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
        assertTrue(!guide!!.isShowing)
    }
}
