package unnamed

import android.alibaba.member.subscription.facade.SourceGate
import android.nirvana.core.bus.route.Before
import android.nirvana.core.bus.route.InvokeHandler

/**
 * Runs before the paywall routes (iapPay, iapPayCN), so a paywall link opened from anywhere passes
 * the same gate as the app's subscription entry: in a team space the space's guidance opens, a
 * subscription bought on another channel gets its guidance (App Store, PC); otherwise the paywall
 * opens.
 */
class PaywallRouteInterceptor : Before {
    override fun before(h: InvokeHandler, target: RouteRequest) {
        val context = target.context
        val source = target.uri?.getQueryParameter("src")
        val traceId = target.uri?.getQueryParameter("traceId")
        if (SourceGate.handleEnterpriseSpace(context, source, traceId)) return
        val info = SourceGate.loadStatus(context)
        SourceGate.handleRoute(context, SourceGate.resolveRoute(info, SourceGate.isAccioCn()),
                SourceGate.getPaymentChannel(info), source, traceId) { h.invokeNext(target) }
    }
}
