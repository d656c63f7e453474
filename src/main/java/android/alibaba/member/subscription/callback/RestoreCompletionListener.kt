package android.alibaba.member.subscription.callback

/**
 * Callback for restore purchases completion
 *
 * 恢复购买完成回调
 */
interface RestoreCompletionListener {
    /**
     * Called when restore purchases completed
     * 恢复购买完成后回调
     */
    fun onRestoreComplete()

    /**
     * Called when restore purchases failed
     * 恢复购买失败回调
     */
    fun onRestoreError(message: String?)
}
