package com.galnetra.work.space

import android.alibaba.member.MemberTestSession
import android.alibaba.member.base.MemberInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.galnetra.android.app.R
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.gateway.TeamsApi
import unnamed.AppSpaceManager
import unnamed.MainProcessInitializer

/**
 * J074: the account-space sheet, opened by class name as the settings sheet does, lists the personal
 * space and the member's teams. It shows the space state the work runtime bootstrapped for the signed-in
 * account (the work session does so once connected), so the test bootstraps it first.
 */
@RunWith(RobolectricTestRunner::class)
class AccioWorkSpaceActivityTest {
    private lateinit var session: MemberTestSession

    @Before
    fun setUp() {
        session = MemberTestSession()
        val teams = session.gateway.api<TeamsApi>(TeamsApi.NAME)
        teams.createTeam("t1", "T-001", "Buying team", "BT")
        teams.join(session.aliId, "t1", "OWNER")
        session.signIn()
        AccioWorkRuntime.instance.initialize(RuntimeEnvironment.getApplication()) // the app's main-process start runs it
        runBlocking { AccioWorkRuntime.instance.bootstrapAppSpace(MemberInterface.getInstance().currentAccountId, true, null) }
    }

    @After
    fun tearDown() {
        AppSpaceManager.clearActiveSpace()
        session.close()
    }

    @Test
    fun sheetListsPersonalSpaceThenTeams() {
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent().setClassName(app, "com.galnetra.work.space.AccioWorkSpaceActivity")
        val activity = Robolectric.buildActivity(AccioWorkSpaceActivity::class.java, intent).setup().get()
        val options = activity.findViewById<LinearLayout>(R.id.space_options)
        fun titles() = (0 until options.childCount).mapNotNull { options.getChildAt(it).findViewById<TextView>(R.id.space_option_title)?.text?.toString() }
        for (i in 0 until 250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (titles().size >= 2) break
            Thread.sleep(20)
        }
        assertEquals(listOf(activity.getString(R.string.work_space_personal_label), "Buying team"), titles())
    }

    /** The sign-in gate of a session restored at start (the bootstrap above may adopt a remote space) takes the team confirmed. */
    @Test
    fun loginGateConfirmSelectsTheTeam() {
        MainProcessInitializer.init(RuntimeEnvironment.getApplication()) // the app's main-process start: the work services
        val gate = AccioWorkSpaceActivity.createLoginIntent(RuntimeEnvironment.getApplication())
        val root = Robolectric.buildActivity(AccioWorkSpaceActivity::class.java, gate).setup().get().window.decorView
        val team = AppSpaceId.team("t1")
        for (i in 0 until 250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (root.findViewWithTag<View>("accio_work_space_option_${team.stableKey}") != null) break
            Thread.sleep(20)
        }
        root.findViewWithTag<View>("accio_work_space_option_${team.stableKey}").performClick()
        root.findViewWithTag<View>("accio_work_space_confirm").performClick()
        for (i in 0 until 250) {
            shadowOf(Looper.getMainLooper()).idle()
            if (AppSpaceManager.state.value.let { it.isSelected && it.space == team }) break
            Thread.sleep(20)
        }
        assertEquals(root.findViewById<TextView>(R.id.space_error).text.toString(), team, AppSpaceManager.state.value.takeIf { it.isSelected }?.space)
    }
}
