package unnamed

import android.alibaba.member.base.MemberInterface
import android.nirvana.core.bus.route.Before
import android.nirvana.core.bus.route.InvokeHandler

/**
 * Runs before the paywall routes (iapPay, iapPayCN): the paywall's plans, orders and purchases
 * belong to a signed-in member, so a signed-out user is sent to sign in and the paywall does not
 * open.
 */
class PaywallRouteInterceptor : Before {
    override fun before(h: InvokeHandler, target: RouteRequest) {
        val member = MemberInterface.getInstance()
        if (member.isLoggedIn()) {
            h.invokeNext(target)
            return
        }
        DplLogger.logVerbose("PaywallRouteInterceptor", "not signed in, paywall not opened: " + target.schema)
        target.context?.let { member.startLogin(it) }
    }
}
