package com.galnetra.work

import android.alibaba.member.base.MemberInterface
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.alibaba.intl.android.mtop.MtopClient
import com.alibaba.intl.android.mtop.MtopRuntime
import org.robolectric.RuntimeEnvironment
import stubs.gateway.GatewayServer

/**
 * The loopback gateway with every API as the mtop client's pre environment: the work APIs name their
 * own online hosts; the pre environment falls back to the host setting.
 */
fun startGateway(): GatewayServer {
    val gateway = GatewayServer.withAllApis().start(0)
    val runtime = MtopRuntime()
    runtime.envMode = MtopRuntime.ENV_PRE
    runtime.preDomain = gateway.host
    MtopClient.init(RuntimeEnvironment.getApplication(), runtime)
    return gateway
}

/** Opens the account's session on the gateway and hands it to the mtop client; returns its sid. */
fun openSession(gateway: GatewayServer, aliId: String): String {
    val sid = gateway.sessions().open(aliId)
    MtopClient.registerMultiAccountSession(sid, aliId)
    return sid
}

/** Makes the member the one the member facade answers with (null: nobody is signed in). */
fun signIn(member: MemberInterface?) {
    MemberInterface::class.java.getDeclaredField("sInstance").apply { isAccessible = true }.set(null, member)
}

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
