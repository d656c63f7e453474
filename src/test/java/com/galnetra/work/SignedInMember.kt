package com.galnetra.work

import android.alibaba.member.base.MemberInterface
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle

/** The member the work tests sign in: the account and token their gateway session was opened with. */
class SignedInMember(private val aliId: String, private val token: String) : MemberInterface() {
    override fun init(application: Application) {}
    override fun isLoggedIn() = true
    override fun isLoggedInForAccount(accId: String?) = accId == aliId
    override fun getAliId() = aliId
    override fun getLoginId() = "buyer-$aliId"
    override fun getMemberId() = aliId
    override fun getSid() = token
    override fun getAccessToken() = token
    override fun getEmail() = "$aliId@example.invalid"
    override fun getLoginIdByAliId(aliId: String?) = null
    override fun getAliIdByLoginId(loginId: String?) = null
    override fun startMemberSignInPage(context: Context?) {}
    override fun startMemberSignInPageWithBundle(options: Bundle?) {}
    override fun invokeMemberSignIn(intent: Intent?) {}
    override fun logout(context: Context?) {}
}
