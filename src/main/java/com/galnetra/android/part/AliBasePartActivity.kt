package com.galnetra.android.part

import android.alibaba.support.base.activity.ParentBaseActivity
import android.content.Intent
import android.os.Bundle
import android.view.ViewGroup
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import unnamed.BasePart
import unnamed.PartManager

/**
 * An activity made of parts: [onCreateView] sets up the page, then the parts from [assembleParts]
 * are attached to its content view and follow its lifecycle.
 */
abstract class AliBasePartActivity : ParentBaseActivity(), IPartHost {

    protected val partManager = PartManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // ParentBaseActivity finishes a page it cannot start; such a page builds nothing.
        if (isFinishing) return
        onCreateView(savedInstanceState)
        assembleParts()?.let { partManager.attach(it, this, findViewById<ViewGroup>(android.R.id.content)) }
        partManager.dispatchCreate(savedInstanceState)
    }

    /** Sets the page's content; runs before the parts are attached. */
    open fun onCreateView(savedInstanceState: Bundle?) {}

    /** The parts of the page, in the order they hear events. */
    open fun assembleParts(): MutableList<BasePart>? = null

    override fun onResume() {
        super.onResume()
        partManager.dispatchResume()
    }

    override fun onPause() {
        partManager.dispatchPause()
        super.onPause()
    }

    override fun onDestroy() {
        partManager.dispatchDestroy()
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        partManager.dispatchNewIntent(intent)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        partManager.dispatchActivityResult(requestCode, resultCode, data)
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        partManager.dispatchBackPress()
        super.onBackPressed()
    }

    override val hostArguments: Bundle?
        get() = intent?.extras

    override val hostActivity: ParentBaseActivity?
        get() = this

    override fun broadcast(action: String, data: Any?) = partManager.dispatchAction(action, data)

    override fun <T : ViewModel> getViewModel(modelClass: Class<T>): T? = ViewModelProvider(this).get(modelClass)
}
