/*
 * Runs the agent-install onboarding flow against the SandboxChat gateway and agent gateway. setUp
 * points the network client at the gateway and stores one campaign under three src values. It
 * re-registers the onboarding query, feedback and rc command APIs with wrappers that record each
 * call before handing it to the gateway's own handler; the query wrapper can also fail on demand.
 * Each test hands a scanned value to AccioWorkAgentInstallEntry.handleDeepLinkValue, then idles
 * the main looper until the offer sheet, banner popups or recorded calls appear. tearDown calls
 * invokeResetAllState, closes the sandbox session if the runtime started, stops both gateways and
 * signs out.
 */
package com.galnetra.work.agentinstall

import com.galnetra.work.signIn
import com.galnetra.work.signOut
import android.alibaba.member.base.MemberInterface
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.PopupWindow
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.intl.android.mtop.MtopClient
import com.alibaba.intl.android.mtop.MtopRuntime
import com.galnetra.android.app.R
import com.galnetra.work.aichat.AIChatActivity
import com.galnetra.work.aichat.SandboxChat
import com.galnetra.work.home.WorkHomeStart
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import mtopsdk.mtop.intf.MtopSetting
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.gateway.GatewayApi
import stubs.gateway.OnboardingApis
import stubs.gateway.GatewayServer
import stubs.gateway.WsGateway

/**
 * J076: a scanned agent-install link (a URL with an attribution src) asks the onboarding API for
 * the user's offer, shows it in the offer sheet, and installing it sends the install command to the
 * cloud sandbox and follows the job in the status banner, whose "Try now" opens the chat with the new agent.
 *
 * The gateway's onboarding store holds the campaign and the agent gateway's install jobs install
 * its package; the test records the calls the app makes on their way to them.
 */
@RunWith(RobolectricTestRunner::class)
// the install test's start from the launcher leaves its boot's statics: the tests that sign in without it run first
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
class AgentInstallOnboardingTest {
    private lateinit var gateway: GatewayServer
    private lateinit var agents: WsGateway
    /**
     * Holds each onboarding query's src in call order, failed attempts included. These lists are
     * CopyOnWriteArrayList so the gateway's handlers can add to them while the test thread reads.
     */
    private val activeCalls = CopyOnWriteArrayList<String>()
    /**
     * One map per feedback call, holding the four params the test compares.
     */
    private val feedbacks = CopyOnWriteArrayList<Map<String, String?>>()
    /**
     * Each agent.install.* command: its event and its parsed params with targetDeviceId added.
     */
    private val installs = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    /**
     * The jobId of each agent.install.start answer.
     */
    private val startedJobs = CopyOnWriteArrayList<String>()
    /**
     * Set by the retry test to make every onboarding query fail.
     */
    private var campaignServiceDown = false

    /**
     * One content entry whose only CTA, a primary agent install, carries package pk-trip and an
     * openAgent step.
     */
    private fun campaign(): JSONObject = JSON.parseObject(
        """{"id":"c-trip","name":"Trips","content":[{"title":"Trip planner",
           "content":"Plans your trips","image":"","ctaList":[{"btnType":"primary","sort":1,"btnText":"Install",
           "bizType":"agent","bizValue":"trip-agent",
           "bizParams":"{\"packageCode\":\"pk-trip\",\"afterInstall\":[{\"type\":\"openAgent\"}]}"}]}]}""",
    )

    @Before
    fun setUp() {
        SandboxChat.start()
        gateway = SandboxChat.gateway
        MtopSetting.setMtopDomain(null, gateway.host, gateway.host, gateway.host)
        val runtime = MtopRuntime()
        // The work APIs name their own online hosts; the pre environment falls back to the host setting.
        runtime.envMode = MtopRuntime.ENV_PRE
        runtime.preDomain = gateway.host
        runtime.onlineDomain = gateway.host
        MtopClient.init(RuntimeEnvironment.getApplication(), runtime)
        agents = SandboxChat.agents
        // Taken before the query is re-registered below, so the wrapper can still hand calls to
        // it.
        val onboarding = gateway.api<OnboardingApis>(OnboardingApis.QUERY)
        // The same campaign under each src the tests scan.
        for (src in listOf("trip_qr", "close_qr", "retry_qr")) onboarding.addCampaign(src, campaign())
        gateway.register(OnboardingApis.QUERY, GatewayApi { call ->
            activeCalls += call.param("src")
            // The call is recorded before failing, so activeCalls counts failed attempts too.
            if (campaignServiceDown) throw stubs.gateway.GatewayError("SYSTEM_ERROR", "campaign service down")
            onboarding.call(call)
        })
        gateway.register(OnboardingApis.FEEDBACK, GatewayApi { call ->
            feedbacks += listOf("campaignId", "action", "src", "terminalType").associateWith { call.param(it) }
            onboarding.call(call)
        })
        // The sandbox's agent hub can install the campaign's package; its install jobs run in the agent gateway.
        agents.installJobs().addPackage("pk-trip", "agent-9")
        val rcCommand = "mtop.alibaba.phoenix.gateway.rc.command"
        // Captured before the re-register below, as with the onboarding API.
        val commands = gateway.api<GatewayApi>(rcCommand)
        gateway.register(rcCommand, GatewayApi { call ->
            val event = call.param("event")
            if (event.startsWith("agent.install.")) {
                // fluentPut returns the parsed object itself, so the stored params carry
                // targetDeviceId beside the command's own fields.
                installs += event to JSON.parseObject(call.param("params")).fluentPut("targetDeviceId", call.param("targetDeviceId"))
            }
            commands.call(call).also { answer ->
                if (event == "agent.install.start") {
                    // The started job's id sits at data.data.result.jobId in the answer.
                    startedJobs += answer.getJSONObject("data").getJSONObject("data").getJSONObject("result").getString("jobId")
                }
            }
        })
    }

    @After
    fun tearDown() {
        invokeResetAllState()
        if (AccioWorkRuntime.initialized) AccioWorkRuntime.vpsManager.closeSession()
        MtopSetting.setGatewayHost(null)
        agents.stop()
        gateway.stop()
        signOut()
    }

    /**
     * Fails naming what after 20 s. Each round advances the main looper's clock 50 ms and sleeps
     * 20 ms so work on other threads can post back.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 20_000
        while (!condition()) {
            assertTrue("timed out: $what", System.currentTimeMillis() < deadline)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(20)
        }
    }

    /**
     * Collects, depth first, the texts of visible TextViews; only each TextView's own visibility
     * counts, not its parents'.
     */
    private fun texts(view: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (view is TextView && view.visibility == View.VISIBLE) out += view.text.toString()
        if (view is ViewGroup) for (i in 0 until view.childCount) texts(view.getChildAt(i), out)
        return out
    }

    /**
     * The latest popup, or null once it is dismissed; the status banner is read through this.
     */
    private fun banner(): PopupWindow? =
        shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow?.takeIf { it.isShowing }

    private fun hostActivity(): FragmentActivity =
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get().apply {
            setTheme(R.style.Theme_MaterialComponents_Light)
        }

    /**
     * Returns null when the latest dialog is another type or is no longer showing.
     */
    private fun offerSheet(): AgentInstallOfferDialog? =
        (ShadowDialog.getLatestDialog() as? AgentInstallOfferDialog)?.takeIf { it.isShowing }

    @Test
    fun scannedOfferInstallsTheAgentOnTheSandboxWithAStatusBanner() {
        // From the launcher, signed in: the Work home, whose cloud sandbox link comes up by itself.
        val activity = WorkHomeStart.launchOnSandbox("7601").get()
        // Waits for the sandbox's agent list to load before the link is handled.
        waitFor("sandbox catalog") { AccioWorkRuntime.getAgentsFlowFor(RcLinkType.VPS).value.isNotEmpty() }
        assertTrue(AccioWorkAgentInstallEntry.handleDeepLinkValue(activity, "https://www.accio.com/app?src=trip_qr"))
        waitFor("offer sheet") { offerSheet() != null }
        // One query, for the scanned src.
        assertEquals(listOf("trip_qr"), activeCalls)
        val sheet = offerSheet()!!
        // The title comes from the content entry, not from the campaign name Trips.
        assertEquals("Trip planner", sheet.findViewById<TextView>(R.id.title)!!.text.toString())
        assertEquals("Install", sheet.findViewById<TextView>(R.id.action_button)!!.text.toString())

        sheet.findViewById<TextView>(R.id.action_button)!!.performClick()
        waitFor("install request") { installs.isNotEmpty() }
        val (event, params) = installs.first()
        assertEquals("agent.install.start", event)
        assertEquals("pk-trip", params.getString("packageCode"))
        assertEquals("c-trip", params.getString("campaignId"))
        // The install targets the device id of the VPS link's manager.
        assertEquals(AccioWorkRuntime.getManagerForLink(RcLinkType.VPS).getTargetDeviceId(), params.getString("targetDeviceId"))
        // An exact list: while installing, the banner shows this line alone, with no Try now.
        waitFor("installing banner") { banner()?.let { texts(it.contentView) } == listOf("Installing Trip planner…") }

        // The job ends: the banner says so and offers to open the agent.
        waitFor("installed banner") { banner()?.let { texts(it.contentView) }?.firstOrNull() == "Trip planner is installed" }
        assertEquals(listOf("Trip planner is installed", "Try now"), texts(banner()!!.contentView))
        // After the start, the last recorded command is the status call for the job that start
        // returned.
        assertEquals("agent.install.status", installs.last().first)
        assertEquals(startedJobs.single(), installs.last().second.getString("jobId"))

        // The sandbox's catalog lists the new agent, and "Try now" opens the chat with it.
        waitFor("agent in the sandbox's catalog") { AccioWorkRuntime.getAgentsFlowFor(RcLinkType.VPS).value.any { it.id == "agent-9" } }
        (banner()!!.contentView as ViewGroup).touchables.first { (it as? TextView)?.text == "Try now" }.performClick()
        waitFor("agent opened") { retryJobRef == null }
        // Drains started intents until the first AIChatActivity one; generateSequence ends at the
        // first null.
        val chat = generateSequence { shadowOf(activity).nextStartedActivity }
            .firstOrNull { it.component?.className == AIChatActivity::class.java.name }
        // agent-9 is what the install jobs map pk-trip to.
        assertEquals("agent-9", chat?.data?.getQueryParameter("agentId"))
    }

    @Test
    fun closingTheOfferTellsTheCampaignServerAndInstallsNothing() {
        // Each sign-in test uses its own id, since signIn adds the account anew.
        signIn(gateway, "7602")
        val activity = hostActivity()
        // A custom-scheme value with src is handled as well.
        assertTrue(AccioWorkAgentInstallEntry.handleDeepLinkValue(activity, "enalibaba://accio?src=close_qr"))
        waitFor("offer sheet") { offerSheet() != null }

        offerSheet()!!.findViewById<View>(R.id.close_button)!!.performClick()
        waitFor("cancel feedback") { feedbacks.isNotEmpty() }
        // The cancel feedback names the campaign, the scanned src and the vps terminal.
        assertEquals(mapOf("campaignId" to "c-trip", "action" to "cancel", "src" to "close_qr", "terminalType" to "vps"), feedbacks.single())
        assertNull(offerSheet())
        // Closing sends no install command and shows no banner.
        assertTrue(installs.isEmpty())
        assertNull(banner())
    }

    @Test
    fun failedOfferQueriesAreRetriedThreeTimesThenDropped() {
        signIn(gateway, "7603")
        // From here on, the query wrapper throws SYSTEM_ERROR on each call.
        campaignServiceDown = true
        val activity = hostActivity()
        assertTrue(AccioWorkAgentInstallEntry.handleDeepLinkValue(activity, "https://www.accio.com/app?src=retry_qr"))

        // Backoff 500 ms, then 1 s; the third failure ends the flow without an offer.
        waitFor("three attempts") { activeCalls.size == 3 }
        // Three more seconds is well past the 1.5 s of backoff so far, so a fourth attempt would
        // have shown up here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        assertEquals(3, activeCalls.size)
        assertNull(offerSheet())
        assertNull(pendingAttribution)
    }

    @Test
    fun valuesWithoutAnAttributionSourceAreLeftToTheOtherScanHandlers() {
        val activity = hostActivity()
        // No src parameter, so the value is not handled.
        assertFalse(AccioWorkAgentInstallEntry.handleDeepLinkValue(activity, "https://www.accio.com/app?from=poster"))
        // This src decodes to two words with a space and is refused too; neither value reaches the
        // onboarding API.
        assertFalse(AccioWorkAgentInstallEntry.handleDeepLinkValue(activity, "https://www.accio.com/app?src=two%20words"))
        assertTrue(activeCalls.isEmpty())
    }
}
