package unnamed

import android.alibaba.member.base.MemberInterface

/** The signed-in user as the work screens key their local choices by; [userId] is read afresh. */
class SessionStore private constructor() {
    /** The signed-in account's aliId, null when nobody is signed in. */
    val userId: String?
        get() = MemberInterface.getInstance().getAliId()?.takeIf { it.isNotBlank() }

    companion object {
        private val instance = SessionStore()

        @JvmStatic
        fun getInstance(): SessionStore = instance
    }
}
