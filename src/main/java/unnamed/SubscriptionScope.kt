package unnamed

import android.alibaba.member.base.MemberInterface

/** The subscription scope the usage sheet reads: the team space the member works in, or null in the personal space. */
object SubscriptionScope {
    @JvmStatic
    fun currentScopeId(): String? = MemberInterface.getActiveSpaceId()
}
