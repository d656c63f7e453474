package com.galnetra.work.home

import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.intl.android.i18n.language.LanguageEnum
import com.galnetra.work.aichat.AIChatActivity
import com.galnetra.work.aichat.SandboxChat
import com.galnetra.work.home.promotions.HomeTaskCardsSheet
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.gateway.HomePageConfigApi
import unnamed.SceneResult
import com.alibaba.android.sourcingbase.SourcingBase

/** J078: the home shows the configured task cards in a sheet; a tapped card opens the chat with its task. */
@RunWith(RobolectricTestRunner::class)
class HomeTaskCardsTest {
    companion object {
        @BeforeClass @JvmStatic
        fun startGateway() {
            WorkHomeStart.freshProcess()
            SandboxChat.start()
        }

        @AfterClass @JvmStatic
        fun stopGateway() {
            AccioWorkRuntime.updateAgents(RcLinkType.VPS, emptyList(), "test", null, false)
            SandboxChat.stop()
            LanguageEnum.getInstance().setFilter(null)
        }
    }

    /** The page config with the home's task component (fatigue, panel, cards) beside an agent's onboarding. */
    private fun serveTaskCards(cards: JSONObject) {
        val store = SandboxChat.gateway.api<HomePageConfigApi>(HomePageConfigApi.NAME)
        store.putAgent("en", "workOnboardingCNV3", "sourcing", JSON.parseObject(
            """{"queryData":[{"categoryName":"Sourcing","sampleList":[{"queryText":"find suppliers"}]}]}"""))
        store.putComponent("en", SceneResult.configComponentName(SourcingBase.getInstance().runtimeContext.isAccioCnApp()), cards)
    }

    @Test
    fun seededCardOpensTheChatWithItsTask() {
        serveTaskCards(JSON.parseObject("""{
            "fatigue": {"mode": "memory_once"},
            "panel": {"title": "Start with a task"},
            "cards": [{"cardId": "c1", "queryDisplay": "Ten ceramic mugs", "query": "find me ten ceramic mugs",
                       "agentKey": "sourcing", "agentName": "Sourcing", "isFree": true}]}"""))
        // The card's agent is installed on the account's sandbox.
        SandboxChat.agents.installOnSandbox("7301", JSONObject().fluentPut("id", "sourcing").fluentPut("name", "Sourcing"))
        // An account with its mobile bound, from the launcher to the home, on the sandbox.
        val controller = WorkHomeStart.launchOnSandbox("7301")
        val main = controller.get()
        val home = WorkHomeStart.home(controller)
        // The home presents the cards once it is shown with the config and the sandbox's agent list
        // (with the card's agent) loaded.
        // The home's first page config request leaves during the launch, on the app's own domains, and
        // fails; when it is still in flight as the home's visit starts, the visit's reload is dropped as a
        // repeat of it, and the failure stands. Until a config from the sandbox has arrived, the home reloads
        // it as a new visit does (a reload while one is in flight is dropped the same way).
        var sheet: HomeTaskCardsSheet? = null
        // On a timeout the message also tells what the home held (the render loop's inputs).
        fun homeState(): String = home.viewModel.let { vm ->
            val snapshot = vm.promotionSnapshot.value
            "fresh=${snapshot?.isFresh} context=${snapshot?.context} key=${vm.promotionContextKey()} " +
                "scene=${snapshot?.config?.scene != null} blocked=${home.homeTaskBlockedReason} " +
                "login=${home.isHomeTaskLoginFlowComplete()} visit=${home.homePromotionVisitActive} " +
                "shownThisVisit=${home.homePromotionShownThisVisit} session=${vm.agentSession != null} " +
                "sheet=${home.homeTaskSheet?.isShowing} agents=${vm.agents.value.map { it.agentType }} " +
                "resumed=${home.isResumed} focus=${home.activity?.hasWindowFocus()} " +
                // the parts of isHomeTaskLoginFlowComplete()
                "pendingLogin=${com.galnetra.work.session.AccioWorkServices.accountSession.hasPendingLogin("7301")} " +
                listOf("homeSpaceSelectionPending", "homeSpacePresentationAccountId", "mobileBindGateState",
                    "pendingMobileBindAccountId").joinToString(" ") { name ->
                    "$name=" + runCatching { AccioWorkFragment::class.java.getDeclaredField(name).apply { isAccessible = true }.get(home) }.getOrNull()
                } + " bindSheet=${home.mobileBindSheet?.isShowing()} session=${AccioWorkRuntime.sessionStateFlow.value} " +
                "dialogs=${ShadowDialog.getShownDialogs().map { it.javaClass.simpleName + ":" + it.isShowing }}"
        }
        try {
            SandboxChat.waitFor("task cards sheet") {
                if (home.viewModel.promotionSnapshot.value?.isFresh != true) home.viewModel.reloadOnboarding()
                sheet = ShadowDialog.getLatestDialog() as? HomeTaskCardsSheet
                sheet?.isShowing == true
            }
        } catch (e: AssertionError) {
            throw AssertionError("${e.message}; home: ${homeState()}", e)
        }
        val card = findText(sheet!!.window!!.decorView, "Ten ceramic mugs")!!
        // the panel's title shows once, in the sheet's header
        assertEquals(1, SandboxChat.texts(sheet!!.window!!.decorView).count { it == "Start with a task" })
        // The card is the clickable row holding its texts.
        generateSequence(card as View) { it.parent as? View }.first { it.hasOnClickListeners() }.performClick()

        var chat: Intent? = null
        SandboxChat.waitFor("chat opened") {
            chat = generateSequence { shadowOf(main).nextStartedActivity }
                .firstOrNull { it.component?.className == AIChatActivity::class.java.name }
            chat != null
        }
        assertEquals("find me ten ceramic mugs", chat?.data?.getQueryParameter("question"))
        // The chat opens on that route; once it shows, the home's task is done and its sheet closes.
        Robolectric.buildActivity(AIChatActivity::class.java, chat).setup()
        SandboxChat.waitFor("sheet closed after the chat opened") { sheet?.isShowing == false }
    }

    private fun findText(view: View, text: String): TextView? {
        if (view is TextView && view.text.toString() == text) return view
        if (view is ViewGroup) for (i in 0 until view.childCount) findText(view.getChildAt(i), text)?.let { return it }
        return null
    }
}
