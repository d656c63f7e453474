package com.galnetra.work.home

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import com.alibaba.intl.android.apps.poseidon.lifecycle.ThirdDelegateActivityLifecycle
import com.galnetra.android.app.activity.MainActivity
import com.galnetra.work.aichat.SandboxChat
import com.galnetra.work.link.AccioWorkLinkCoordinator
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.session.AccioWorkServices
import com.galnetra.work.space.AccioWorkSpaceActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancelChildren
import kotlinx.coroutines.sync.Mutex
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import stubs.gateway.MobileBindApi

/** The Work home's start as the user meets it: the launcher opens the main page and the user agrees to the privacy terms. */
object WorkHomeStart {
    /**
     * As in a fresh process (for a class's @BeforeClass): an earlier test's boot attached the process-wide
     * lifecycle delegate to its own application, where this application's privacy gate would wait.
     */
    fun freshProcess() {
        ThirdDelegateActivityLifecycle::class.java.getDeclaredField("attached").apply { isAccessible = true }
            .set(ThirdDelegateActivityLifecycle.getInstance(), false)
        (ThirdDelegateActivityLifecycle::class.java.getDeclaredField("callbacks").apply { isAccessible = true }
            .get(ThirdDelegateActivityLifecycle.getInstance()) as MutableList<*>).clear()
        releaseDroppedFeatureLocks()
    }

    /**
     * As in a fresh process: Robolectric drops the main looper's queued messages when a test ends, so a feature
     * refresh that an earlier test left waiting to resume on the main thread (after its cache read on the IO
     * dispatcher) never runs again and keeps the feature coordinator's locks (the agent catalog's among them);
     * the next account's `agent.list` would wait on them for good. A real process runs every queued message,
     * which releases them; here a lock still held is replaced by a free one.
     */
    fun releaseDroppedFeatureLocks() {
        val coordinator = runCatching { AccioWorkServices.featureCoordinator }.getOrNull() ?: return
        for (field in coordinator.javaClass.declaredFields) {
            if (!Mutex::class.java.isAssignableFrom(field.type)) continue
            field.isAccessible = true
            if ((field.get(coordinator) as Mutex).isLocked) field.set(coordinator, Mutex())
        }
    }

    /**
     * As in a fresh process: the link coordinator (one per JVM) watches the links from its start on the main looper,
     * whose queue Robolectric drops at every test's teardown, so an earlier test can leave its readiness watch
     * waiting for good on a dropped resume; it is started again.
     */
    fun restartLinkWatch() {
        val coordinator = AccioWorkServices.linkCoordinator
        val type = AccioWorkLinkCoordinator::class.java
        (type.getDeclaredField("uiScope").apply { isAccessible = true }.get(coordinator) as CoroutineScope)
            .coroutineContext.cancelChildren()
        type.getDeclaredMethod("observePcReadinessInputs").apply { isAccessible = true }.invoke(coordinator)
        val refresh = type.getDeclaredMethod("observeAuthorizationRefresh", RcLinkType::class.java).apply { isAccessible = true }
        RcLinkType.values().forEach { refresh.invoke(coordinator, it) }
    }

    /** From the launcher; the user agrees to the privacy terms, which runs the boot and recreates the main page started. */
    fun launch(): ActivityController<MainActivity> {
        val app = RuntimeEnvironment.getApplication()
        // as a phone names the main process: after the package (WorkManager schedules only there)
        app.applicationInfo.processName = app.packageName
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java)
        val controller = Robolectric.buildActivity(MainActivity::class.java, launch).setup()
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as? AlertDialog)?.takeIf { it.isShowing }
            ?.getButton(AlertDialog.BUTTON_POSITIVE)?.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        return controller
    }

    /** The main page's Home tab: the Work home. */
    fun home(controller: ActivityController<MainActivity>): AccioWorkFragment =
        controller.get().supportFragmentManager.findFragmentByTag(MainActivity.TAB_HOME) as AccioWorkFragment

    /**
     * On SandboxChat's gateway: [aliId] signed in with its mobile bound (the CN app's home waits for that), the
     * launch, the sign-in's notice to the work account session, the user back on the home, and the work account ready.
     */
    fun launchOnSandbox(aliId: String): ActivityController<MainActivity> {
        SandboxChat.gateway.api<MobileBindApi>(MobileBindApi.STATUS).bindDirectly(aliId, "13800000000")
        SandboxChat.signIn(aliId)
        val controller = launch()
        SandboxChat.onlineNetwork()
        SandboxChat.useSandbox()
        controller.pause().resume()
        shadowOf(Looper.getMainLooper()).idle()
        SandboxChat.waitFor("account ready") {
            AccioWorkRuntime.sessionStateFlow.value.let { it.accountId == aliId && it.isReady }
        }
        runSpaceLoginGate(controller)
        return controller
    }

    /**
     * The space page the home opens as the sign-in's gate when the mobile-bind check passes while the account's
     * space catalog still loads (the catalog's and the check's answers race), run as on the device: with no team to
     * choose it closes itself once the catalog is in, and the home has its result (until then the home's login flow
     * is not complete).
     */
    fun runSpaceLoginGate(controller: ActivityController<MainActivity>) {
        val main = shadowOf(controller.get())
        val gate = main.peekNextStartedActivityForResult()
            ?.takeIf { it.intent.component?.className == AccioWorkSpaceActivity::class.java.name } ?: return
        main.nextStartedActivityForResult
        val page = shadowOf(Robolectric.buildActivity(AccioWorkSpaceActivity::class.java, gate.intent).setup().get())
        main.receiveResult(gate.intent, page.resultCode, page.resultIntent)
    }
}
