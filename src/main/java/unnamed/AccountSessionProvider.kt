package unnamed

import android.alibaba.member.base.MemberInterface

/** The signed-in account as the work SDK reads it: its identities and access token, read afresh each call. */
object AccountSessionProvider {
    fun getCurrentAccountInfo(): AccioWorkSdkAccountSnapshot {
        val member = MemberInterface.getInstance()
        return AccioWorkSdkAccountSnapshot(member.aliId, member.loginId, member.email, member.accessToken)
    }
}
