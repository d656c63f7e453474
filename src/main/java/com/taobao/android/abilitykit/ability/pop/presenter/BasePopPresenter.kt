/*
 * Holds the shared lifecycle of pops: registering them, showing them through a subclass, and
 * dismissing them with or without animation. Each Activity gets its own PopManager stack, stored
 * as a tag on its decor view; any other context uses one shared default manager. show replaces any
 * pop with the same id, pushes itself and hands the created container to presentPopup. Dismissal
 * runs dismiss, then the optional container animation, then onDismissAnimationEnd, then
 * finishDismiss in the subclass. Closing the subclass's window calls onPopDismissed, which
 * unregisters the pop and passes the stored dismiss data to the listener.
 */
package com.taobao.android.abilitykit.ability.pop.presenter

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.galnetra.android.app.R
import com.alibaba.fastjson.JSONObject
import com.taobao.android.abilitykit.ability.pop.render.AKPopContainer
import com.taobao.android.abilitykit.ability.pop.render.IAKPopContainer
import com.taobao.android.abilitykit.ability.pop.render.IAKPopRender
import java.util.Stack
import kotlin.jvm.JvmStatic
import unnamed.AbilityContext
import unnamed.PageViewHolder
import unnamed.PopupConfig

abstract class BasePopPresenter<PARAMS: PopupConfig, CONTEXT: PageViewHolder> : IAKPopPresenter<PARAMS, CONTEXT>,
    IAKPopContainer.Callback {
    companion object {
        fun getDefaultManager():PopManager {
            return defaultManager
        }
        fun setDefaultManager(manager: PopManager) {
            defaultManager = manager
        }

        @JvmStatic
        fun dismissPop(akContext: AbilityContext, popId:String?, data: JSONObject?): Boolean {
            // A null popId targets the top pop. A found pop is dismissed with animation and true
            // is returned; otherwise the result is false.
            return getManager(akContext.context).findPopById(popId)?.let {
                it.dismiss(data, true)
                return true
            } ?: return false
        }
        @JvmStatic
        fun findPop(context: Context?, popId:String?): BasePopPresenter<*, *>? {
            return getManager(context).findPopById(popId)
        }
        private fun getManager(context: Context?):PopManager {
            // Uses the default manager when the context is null, is not an Activity, or has no
            // window. Otherwise it creates the manager once and caches it on the decor view.
            var activity = context as? Activity
                ?: return getDefaultManager()
            val decorView = activity.window?.decorView ?: return getDefaultManager()
            return decorView.getTag(R.id.pop_mgr) as? PopManager ?: PopManager().also {
                decorView.setTag(R.id.pop_mgr, it)
            }
        }
        private var defaultManager = PopManager()
    }
    private var context: Context?=null
    private var akContext: CONTEXT? = null
    private var container:IAKPopContainer<PARAMS, CONTEXT>? = null
    private var popId:String? = null
    private var render:IAKPopRender<PARAMS, CONTEXT>? = null
    private var dismissData:JSONObject? = null
    private var dismissListener: IAKPopPresenter.IAkPopDismissListener? = null

    class PopManager {
        private val popStack = Stack<BasePopPresenter<*, *>>()
        fun push(p:BasePopPresenter<*, *>) {
            popStack.add(p)
        }

        fun findPopById(popId:String?):BasePopPresenter<*, *>? {
            // A null id returns the top entry. On an empty stack, it returns null.
            popId ?: return if (popStack.empty()) null else popStack.peek()
            return popStack.find { it.popId == popId }
        }
        fun removePopById(popId:String?):BasePopPresenter<*, *>? {
            // A null id pops the top entry, and java.util.Stack.pop throws EmptyStackException
            // when the stack is empty.
            popId ?: return popStack.pop()
            return findPopById(popId)?.also {
                popStack.remove(it)
            }
        }
    }

    override fun show(akContext: CONTEXT, params: PARAMS, viewAttachTo: View?, bottomMargin: Int) {
        popId = params.popId
        this.akContext = akContext
        // popId and akContext are already set even when a null context makes this return early.
        context = akContext.context ?: return

        val manager = getManager(context)
        // Removal comes before the push so the new pop does not remove itself. With a null popId,
        // the current top pop is popped and closed, so showing a second pop with no id closes the
        // first.
        manager.removePopById(params.popId)?.dismiss(null, false)
        manager.push(this)

        if(container == null) {
            container = AKPopContainer(context!!)
        }

        // render must be set with setRender beforehand, and the container's view must be a
        // ViewGroup.
        val container = container?.onCreateView(akContext, params, viewAttachTo, this, render!!) as ViewGroup
        presentPopup(params, container, akContext.viewRef, viewAttachTo, object :
            IAKPopPresenter.IAkPopDismissListener {
            override fun onDismiss(data: JSONObject?) {
                onPopDismissed()
            }

        })
    }
    abstract fun presentPopup(params: PARAMS, container: View, viewRoot: View?, viewAttachTo: View?, listener: IAKPopPresenter.IAkPopDismissListener)
    fun onPopDismissed() {
        // Clearing popId makes a repeat call a no-op, so the listener hears each dismissal once.
        if(popId != null) {
            getManager(akContext?.context).removePopById(popId)
            dismissListener?.onDismiss(dismissData)
            popId = null
        }
    }

    abstract fun finishDismiss()

    fun getContext(): Context? {
        return context
    }
    fun setContainer(container: IAKPopContainer<PARAMS, CONTEXT>?) {
        this.container = container
    }
    fun setContext(context: Context?) {
        this.context = context
    }
    fun setRender(render: IAKPopRender<PARAMS, CONTEXT>) {
        this.render = render
    }
    override fun changeSize(widthRate: Float, heightRate: Float) {
        container?.changeSize(widthRate, heightRate)
    }
    override fun dismiss(data: JSONObject?, withAnimation:Boolean) {
        // Kept until onPopDismissed hands it to the dismiss listener. An animated dismissal needs
        // a container, which show creates if none was set.
        dismissData = data
        if(withAnimation) {
            container!!.doDismissAnimation()
        } else {
            finishDismiss()
        }
    }

    override fun onDismissAnimationEnd() {
        finishDismiss()
    }
    override fun setOnDismissListener(listener: IAKPopPresenter.IAkPopDismissListener?) {
        dismissListener = listener
    }
}
