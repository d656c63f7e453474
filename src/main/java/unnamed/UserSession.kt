package unnamed

import android.alibaba.member.base.MemberInterface

/** The signed-in user as the work home reads it; the user id is the member's aliId, read afresh. */
object UserSession {
    @JvmStatic
    fun getInstance(): UserSession = this

    val userId: String?
        get() = MemberInterface.getInstance().aliId
}
