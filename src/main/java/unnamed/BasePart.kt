/*
 * A base UI part that leaves every lifecycle callback empty for subclasses and reaches its host
 * only through the IPartHost set by attach. Until attach runs, host is null, so hostArguments and
 * getViewModel return null and sendToHost does nothing.
 */
package unnamed

import android.alibaba.support.base.activity.ParentBaseActivity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.lifecycle.ViewModel
import com.galnetra.android.part.IPartHost
import com.galnetra.android.part.IPartLifecycle

open class BasePart : IPartLifecycle {
    private var host: IPartHost? = null
    var hostActivity: ParentBaseActivity? = null
    var rootView: ViewGroup? = null

    val hostArguments: Bundle?
        get() = host?.hostArguments

    open fun sendToHost(action: String, data: Any?) {
        host?.broadcast(action, data)
    }

    open fun onAction(action: String, data: Any?) {}

    /**
     * Defaults to true, so a subclass that does not override it reports that it handles back
     * presses.
     */
    open fun consumesBack(): Boolean = true

    fun <T : ViewModel> getViewModel(modelClass: Class<T>): T? {
        return host?.getViewModel(modelClass)
    }

    override fun onPartCreate(savedInstanceState: Bundle?) {}

    override fun onPartResume() {}

    override fun onPartPause() {}

    override fun onPartDestroy() {}

    override fun onBackPress() {}

    open fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
    }

    override fun onNewIntent(intent: Intent?) {}

    /**
     * Must run before any host-dependent call; it also copies the host's activity reference into
     * hostActivity.
     */
    fun attach(partHost: IPartHost, root: ViewGroup?) {
        this.rootView = root
        this.host = partHost
        this.hostActivity = partHost.hostActivity
    }
}
