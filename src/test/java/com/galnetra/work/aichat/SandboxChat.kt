package com.galnetra.work.aichat

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.work.impl.WorkManagerImpl
import com.alibaba.intl.android.mtop.MtopClient
import com.alibaba.intl.android.mtop.MtopRuntime
import com.galnetra.android.app.R
import com.galnetra.work.signIn
import com.galnetra.work.home.WorkHomeStart
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.store.ConversationRepository
import com.galnetra.work.sdk.aichat.store.PermissionRequestStore
import com.galnetra.work.sdk.aichat.store.RequestStore
import com.galnetra.work.sdk.aichat.store.SessionStatusStore
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.session.AccioWorkServices
import com.galnetra.work.session.AccioWorkSessionGateway
import mtopsdk.mtop.intf.MtopSetting
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities
import stubs.gateway.FlashRecognizerServer
import stubs.gateway.GatewayServer
import stubs.gateway.PcLink
import stubs.gateway.SpeechTokenApis
import stubs.gateway.WorkApis
import stubs.gateway.WsGateway
import unnamed.AppSpaceManager
import unnamed.MainProcessInitializer
import unnamed.PreferenceHelper
import unnamed.SpeechGatewayConfig
import unnamed.WsUrlBuilder

/** The work tests' loopback gateway with its agent websockets, the sign-in the app's start sees, and view waits. */
object SandboxChat {
    /**
     * The toast library tracks the foreground activity on the first application it was set up with; each test
     * has its own application, so a test that reads a toast tracks its own (as the one application of a process).
     * An earlier class's boot left the process-wide lifecycle delegate attached to its own application, where the
     * app would hand the tracker (and it would never see this application's activities): detached first.
     */
    fun trackToasts() {
        WorkHomeStart.freshProcess()
        com.galnetra.android.toast.lifecycle.ForegroundActivityManager.getInstance().register(RuntimeEnvironment.getApplication())
    }

    lateinit var gateway: GatewayServer
    lateinit var agents: WsGateway
    lateinit var work: WorkApis
    lateinit var recognizer: FlashRecognizerServer

    fun start() {
        // The PC's wss:// link (PcLink): trusted for the whole JVM, as a device's installed CA, before any app client.
        System.setProperty("javax.net.ssl.trustStore", PcLink.trustStore())
        System.setProperty("javax.net.ssl.trustStorePassword", PcLink.PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        gateway = GatewayServer.withAllApis().start(0)
        // every mtop call goes to it, whatever domains the app's start sets
        MtopSetting.setGatewayHost(gateway.host)
        work = WorkApis(gateway)
        agents = WsGateway(gateway).start(0)
        WsUrlBuilder.gatewayHostSetting = agents.host
        // voice input's token calls and its recognizer
        recognizer = FlashRecognizerServer(SpeechTokenApis.registerAll(gateway)).start()
        SpeechGatewayConfig.endpointSetting = recognizer.url()
    }

    fun stop() {
        MtopSetting.setGatewayHost(null)
        MtopClient.switchEnvMode(MtopRuntime.ENV_ONLINE)
        SpeechGatewayConfig.endpointSetting = null
        recognizer.stop()
        agents.stop()
        gateway.stop()
        signOut()
        // as after the start test: consent and the boot's WorkManager live in statics
        PreferenceHelper.resetCache()
        for (name in arrayOf("sDelegatedInstance", "sDefaultInstance")) {
            WorkManagerImpl::class.java.getDeclaredField(name).apply { isAccessible = true }.set(null, null)
        }
    }

    private var signedIn: String? = null

    /** Signs [aliId] in through the app's member path (on an online network) and runs the main process's start of the Work module. */
    fun signIn(aliId: String) {
        signedIn = aliId
        onlineNetwork()
        signIn(gateway, aliId)
        MainProcessInitializer.init(RuntimeEnvironment.getApplication())
    }

    /**
     * Signs the member out through the app (MemberInterface.logout), then forgets the account the way the app does
     * when an account is removed: the work runtime's logout (its links and sessions closed, features, devices and
     * the active space dropped) and the chat stores' reset.
     */
    fun signOut() {
        com.galnetra.work.signOut()
        signedIn?.let { AccioWorkRuntime.handleAccountRemoved(it) }
        signedIn = null
        // the next start builds the runtime's link managers anew; the session gateway installs its completed-field
        // listeners once per link type (no app method redoes it), so it forgets the old managers' registration
        (AccioWorkSessionGateway::class.java.getDeclaredField("supportedLinkTypes").apply { isAccessible = true }
            .get(AccioWorkServices.sessionGateway) as MutableSet<*>).clear()
        ConversationRepository.resetAllState()
        SessionStatusStore.clear()
        PermissionRequestStore.clear()
        RequestStore.clearAll()
        AppSpaceManager.clearActiveSpace()
    }

    /** Signs in on an online network with the cloud sandbox reachable, then opens the chat's route with [question]. */
    fun openChatOnSandbox(aliId: String, question: String): AIChatActivity {
        val app = RuntimeEnvironment.getApplication()
        onlineNetwork()
        signIn(aliId)
        useSandbox()
        val route = Intent(app, AIChatActivity::class.java)
            .setData(Uri.parse("enalibaba://aiChat?linkType=vps&question=" + Uri.encode(question)))
        return Robolectric.buildActivity(AIChatActivity::class.java, route).setup().get()
    }

    /**
     * Waits until the chat's list holds [prompt] twice (the user's row and the stand-in agent's answer, which echoes it)
     * and the reply no longer counts as running (the app refuses a send while it does).
     */
    fun awaitAnswer(chat: AIChatActivity, prompt: String) {
        val list = chat.findViewById<ViewGroup>(R.id.rv_messages)!!
        waitFor("answer to '$prompt' in " + texts(list)) { texts(list).count { it.contains(prompt) } >= 2 }
        waitFor("end of the reply to '$prompt'") { replyShown(chat) }
    }

    /** The reply has ended and its typewriter has caught up: the chat takes the next send (AIChatViewModel.sendMessage's check). */
    fun replyShown(chat: AIChatActivity) = chat.viewModel.run { isBusy.value != true && !isResponding() && !isPlaying() }

    /** An online, validated network (the sandbox link checks it before each connect). */
    fun onlineNetwork() {
        val network = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        val capabilities = ShadowNetworkCapabilities.newInstance()
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        shadowOf(network).setNetworkCapabilities(network.activeNetwork, capabilities)
    }

    /** After the app's start: the sign-in's notice to the work account session. */
    fun useSandbox() {
        // the work SDK's own pairing and sandbox-session hosts are online-only; pre names the gateway's
        MtopClient.switchEnvMode(MtopRuntime.ENV_PRE)
        // the sign-in's notice: the work account session resolves the new account and loads its spaces
        AccioWorkServices.accountSession.requestRefresh()
    }

    fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 30_000
        while (!condition()) {
            if (System.currentTimeMillis() >= deadline) {
                val link = AccioWorkServices.linkCoordinator.getLinkState(RcLinkType.VPS)
                assertTrue("timed out: $what (sandbox link $link)", false)
            }
            idleFor50Ms()
            Thread.sleep(20)
        }
    }

    /** The main looper's idleFor(50 ms), failing where its tasks never run dry (a relayout asked for on every frame). */
    private fun idleFor50Ms() {
        val end = SystemClock.uptimeMillis() + 50
        while (true) {
            settle()
            val next = shadowOf(Looper.getMainLooper()).nextScheduledTaskTime.toMillis()
            if (next == 0L || next > end) break
            SystemClock.setCurrentTimeMillis(next)
        }
        if (SystemClock.uptimeMillis() < end) SystemClock.setCurrentTimeMillis(end)
    }

    /** Runs the main looper until nothing is due; fails where its frames keep coming (Robolectric moves the clock to each). */
    fun settle() {
        val looper = shadowOf(Looper.getMainLooper())
        repeat(3000) { if (looper.isIdle) return else looper.runOneTask() }
        throw AssertionError("the main looper never idles")
    }

    fun texts(view: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (view is TextView && view.isShown) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }
}
