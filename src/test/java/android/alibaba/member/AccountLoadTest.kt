package android.alibaba.member

import android.alibaba.member.base.MemberInterface
import android.alibaba.member.sdk.biz.BizMember
import com.alibaba.intl.android.apps.poseidon.app.modules.ModulesConfig
import com.galnetra.work.session.AccioWorkServices
import com.galnetra.work.signIn
import com.galnetra.work.signOut
import com.galnetra.work.startGateway
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import unnamed.AccountListener
import unnamed.MainProcessInitializer

/**
 * J034: the application's start restores the signed-in account from the member cache and tells the auth
 * listeners the load has finished (ModulesConfig, MainProcessInitializer).
 */
@RunWith(RobolectricTestRunner::class)
class AccountLoadTest {
    private val app = RuntimeEnvironment.getApplication()
    private val heard = mutableListOf<Boolean>()
    private val listener = object : AccountListener() {
        override fun onPostAccountLoadFinished(isSuccess: Boolean) {
            heard.add(isSuccess)
        }
    }

    @Before
    fun setUp() {
        MemberInterface.getInstance().addAuthLifecycleListener(listener)
    }

    @After
    fun tearDown() {
        MemberInterface.getInstance().removeAuthLifecycleListener(listener)
    }

    /**
     * The application's main-process start in a new process (the member module's memory empty; the login SDK keeps
     * its session), the part of AccioApplication.onCreate this is about: the main-process bundles, then the Work start.
     */
    private fun startProcess() {
        BizMember.getInstance().accountInfo = null
        BizMember.getInstance().accountCache = null
        heard.clear()
        ModulesConfig.getInstance().registerApplicationBundles(app, true)
        MainProcessInitializer.init(app)
    }

    @Test
    fun restartKeepsTheSignedInAccount() {
        startProcess()
        val gateway = startGateway()
        try {
            signIn(gateway, "7401")
            startProcess()
            assertTrue(MemberInterface.getInstance().hasAccountLogin())
            assertEquals("7401", MemberInterface.getInstance().aliId)
            assertEquals(listOf(true), heard)
        } finally {
            signOut()
            gateway.stop()
        }
    }

    @Test
    fun startWithNoStoredAccountTellsTheWorkModuleAtOnce() {
        signOut()
        startProcess()
        assertFalse(MemberInterface.getInstance().hasAccountLogin())
        assertEquals(listOf(false), heard)
        // the work account wait ends at once instead of waiting out the restore timeout
        val account = runBlocking { AccioWorkServices.accountSession.awaitCurrentAccount() }
        assertEquals("Login session is not valid", account.exceptionOrNull()?.message)
    }
}
