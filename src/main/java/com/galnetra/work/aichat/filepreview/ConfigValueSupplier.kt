/*
 * Supplies the access token on each invocation, read fresh each time rather than cached.
 */
package com.galnetra.work.aichat.filepreview

import unnamed.AccountSession

/** 静态闭包：每次取值都读当前的 token。 */
object ConfigValueSupplier : () -> String {
    override fun invoke(): String = android.alibaba.member.base.MemberInterface.getInstance().accessToken.orEmpty()
}
