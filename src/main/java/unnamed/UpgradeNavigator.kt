package unnamed

import android.alibaba.member.base.MemberInterface
import android.app.Activity

/** The home's upgrade entry without a promotion: the subscription page, with the home as its source. */
object UpgradeNavigator {
    private const val SOURCE_HOME = "accio_work_home"

    fun open(activity: Activity?) {
        activity ?: return
        MemberInterface.getInstance().openSubscriptionPage(activity, SOURCE_HOME)
    }
}
