/*
 * Per-call ability state: required environment, weakly held invoking View, untyped user context
 * and a lazily created insertion-ordered data map; with* methods return this for chaining.
 */
package com.alibaba.ability.env

import android.view.View
import java.lang.ref.WeakReference

interface IAbilityContext {
    //Ability运行需要依赖的环境信息
    var env: IAbilityEnv?
    val abilityEnv: IAbilityEnv
        get() = env!!

    var invokeViewRef: WeakReference<View>?
    val invokeView: View?
        get() = invokeViewRef?.get()
    fun withInvokeView(view: View?): IAbilityContext {
        // A null view leaves any earlier reference in place.
        view?.let {
            invokeViewRef = WeakReference(view)
        }
        return this
    }

    var userContext: Any?

    //用户需要存放的数据
    var userDataMap: MutableMap<String, Any>?
    fun <T> getUserData(key: String): T? {
        userDataMap?.get(key)?.apply {
            return this as T
        }
        return null
    }
    fun withUserData(key: String, data: Any): IAbilityContext {
        if (userDataMap == null) {
            userDataMap = LinkedHashMap()
        }
        // The same key overwrites earlier data.
        userDataMap!!.put(key, data)
        return this
    }
}
