package unnamed

import android.alibaba.member.base.MemberInterface

/**
 * The signed-in member as the work runtime reads it, afresh from MemberInterface on every call;
 * the account id is the member's aliId.
 */
object AccountSession {
    val instance: AccountSession
        @JvmName("instance") get() = this

    @JvmStatic
    fun getInstance(): AccountSession = this

    fun current(): AccountSession = this

    val accountId: String?
        get() = MemberInterface.getInstance().aliId

    fun currentAccountId(): String? = accountId

    fun isLoggedIn(): Boolean = MemberInterface.getInstance().isLoggedIn

    /** A session counts as valid while the member is logged in with an access token. */
    fun isSessionValid(): Boolean = isLoggedIn() && !MemberInterface.getInstance().accessToken.isNullOrBlank()
}
