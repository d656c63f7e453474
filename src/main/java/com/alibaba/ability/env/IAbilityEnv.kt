/*
 * Environment contract of business ID, namespace and a weakly referenced Context, so holding an
 * env does not keep the Context alive.
 */
package com.alibaba.ability.env

import android.content.Context
import java.lang.ref.WeakReference

/**
 * 运行需要的环境信息，主要是Context，名字空间，业务ID
 */
interface IAbilityEnv {
    //当前business 的ID
    var businessID: String

    //名字空间
    var namespace: String

    //此Ability执行时候依赖的Context
    var contextRef: WeakReference<Context>?
    val context: Context?
        get() = contextRef?.get()
    fun withContext(context: Context?): IAbilityEnv {
        // A null context keeps the previous reference.
        context?.let {
            contextRef = WeakReference(it)
        }
        return this
    }
}
