/*
 * Four footer values: hidden, loading, failed, and no more items.
 */
package android.alibaba.member.subscription.ui.usage

/**
 * 用量列表底部组件状态。
 */
enum class UsageFooterState {
    HIDDEN,
    LOADING,
    FAILED,
    NO_MORE,
}
