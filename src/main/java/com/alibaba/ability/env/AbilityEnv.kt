/*
 * Concrete environment that adds one untyped user object, set fluently and read back cast to the
 * caller's type.
 */
package com.alibaba.ability.env

import android.content.Context
import java.lang.ref.WeakReference

open class AbilityEnv @JvmOverloads constructor(
    override var businessID: String,
    override var namespace: String = ""
) : IAbilityEnv {
    override var contextRef: WeakReference<Context>? = null

    private var userEnv: Any? = null
    fun <T> getUserEnv() : T? {
        // T is erased, so a mismatched type passes here and fails only at the caller's use.
        return userEnv as? T
    }
    fun withUserEnv(env: Any?): AbilityEnv {
        userEnv = env
        return this
    }
}
