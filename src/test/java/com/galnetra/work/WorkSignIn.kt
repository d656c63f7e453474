package com.galnetra.work

import android.alibaba.member.base.MemberInterface
import android.alibaba.member.sdk.biz.BizMember
import android.os.Looper
import com.ali.user.mobile.icbu.login.ui.BaseGuideFragment
import com.ali.user.mobile.rpc.RpcResponse
import com.ali.user.mobile.rpc.login.model.LoginReturnData
import com.alibaba.intl.android.mtop.MtopClient
import com.alibaba.intl.android.mtop.MtopRuntime
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.gateway.GatewayServer
import stubs.gateway.MemberApis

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

/** The password of the gateway accounts the work tests sign in with. */
private const val PASSWORD = "Secret123"

/**
 * Signs [aliId] in through the app's member path: the gateway holds its account ("[aliId]@example.invalid", added
 * anew), the member module's password login call answers the session, and the login guide hands it on as
 * after any sign-in (BizMember.loginAsync: the mtop client's session, the account info, the login listeners; the
 * login SDK keeps the session). The member facade is then the app's MemberInterfaceImpl over BizMember.
 */
fun signIn(gateway: GatewayServer, aliId: String) {
    val members = gateway.api<MemberApis>(MemberApis.PASSWORD_LOGIN)
    val email = "$aliId@example.invalid"
    members.addAccount(aliId, email, PASSWORD, "Ann", "Buyer")
    val biz = BizMember.getInstance()
    val answer = RpcResponse<LoginReturnData>()
    answer.returnValue = biz.parseLoginResponse(biz.apiMember.emailLogin("App", email, PASSWORD, ""))
    answer.actionType = "SUCCESS"
    BaseGuideFragment().onSuccess(null, answer)
    val member = MemberInterface.getInstance()
    val deadline = System.currentTimeMillis() + 20_000
    while (!member.isLoggedIn || member.aliId != aliId) {
        assertTrue("sign-in of $aliId", System.currentTimeMillis() < deadline)
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
}

/** Signs the member out as the app does (MemberInterface.logout: BizMember's logout; its listeners are posted). */
fun signOut() {
    val member = MemberInterface.getInstance()
    if (member.isLoggedIn) member.logout(RuntimeEnvironment.getApplication())
}
