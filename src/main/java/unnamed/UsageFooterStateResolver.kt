package unnamed

import android.alibaba.member.subscription.ui.usage.UsageFooterState

/** The usage list's footer: none without items; else loading, failed, or "no more" once the last page is in. */
object UsageFooterStateResolver {
    @JvmStatic
    fun resolve(hasItems: Boolean, isLoadingMore: Boolean, loadMoreFailed: Boolean, hasMorePages: Boolean): UsageFooterState =
        when {
            !hasItems -> UsageFooterState.HIDDEN
            isLoadingMore -> UsageFooterState.LOADING
            loadMoreFailed -> UsageFooterState.FAILED
            !hasMorePages -> UsageFooterState.NO_MORE
            else -> UsageFooterState.HIDDEN
        }
}
