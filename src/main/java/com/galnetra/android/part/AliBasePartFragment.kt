package com.galnetra.android.part

import android.alibaba.support.base.activity.ParentBaseActivity
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import unnamed.BasePart
import unnamed.PartManager

/**
 * A fragment made of parts: the parts from [assembleParts] are attached to its view once it is
 * created and follow its lifecycle. Its arguments are the parts' host arguments.
 */
abstract class AliBasePartFragment : Fragment(), IPartHost {

    protected val partManager = PartManager()

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        assembleParts()?.let { partManager.attach(it, this, view as? ViewGroup) }
        partManager.dispatchCreate(savedInstanceState)
    }

    /** The parts of the fragment, in the order they hear events. */
    open fun assembleParts(): MutableList<BasePart>? = null

    override fun onResume() {
        super.onResume()
        partManager.dispatchResume()
    }

    override fun onPause() {
        partManager.dispatchPause()
        super.onPause()
    }

    override fun onDestroyView() {
        partManager.dispatchDestroy()
        partManager.parts.clear()
        super.onDestroyView()
    }

    override val hostArguments: Bundle?
        get() = arguments

    override val hostActivity: ParentBaseActivity?
        get() = activity as? ParentBaseActivity

    override fun broadcast(action: String, data: Any?) = partManager.dispatchAction(action, data)

    override fun <T : ViewModel> getViewModel(modelClass: Class<T>): T? = ViewModelProvider(this).get(modelClass)
}
