package unnamed

import android.alibaba.member.base.MemberInterface

/** The account signed in at the moment [current] is called. */
class AccountHolder private constructor(val userId: String?) {
    companion object {
        @JvmStatic
        fun current(): AccountHolder =
            AccountHolder(MemberInterface.getInstance().getAliId()?.takeIf { it.isNotBlank() })
    }
}
