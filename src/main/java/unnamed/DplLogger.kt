package unnamed

import com.alibaba.android.sourcingbase.SourcingBase

/**
 * DPL 模块日志工具，日志标签为 [TAG]
 */
object DplLogger {
    /**
     * Compile-time constant, so its value is inlined into callers, which must be recompiled when
     * it changes.
     */
    const val TAG = "[AccioDpl]"

    /**
     * 详细级别日志入口，仅查询 Debug 状态，不输出内容
     *
     * @param tag 组件标签
     * @param msg 日志内容
     */
    @JvmStatic
    fun logVerbose(tag: String, msg: String) {
        isDebug()
    }

    /**
     * 调试级别日志入口，仅查询 Debug 状态，不输出内容
     *
     * @param tag 组件标签
     * @param msg 日志内容
     */
    @JvmStatic
    fun logDebug(tag: String, msg: String) {
        isDebug()
    }

    /**
     * 信息级别日志入口，仅查询 Debug 状态，不输出内容
     *
     * @param tag 组件标签
     * @param msg 日志内容
     */
    @JvmStatic
    fun logInfo(tag: String, msg: String) {
        isDebug()
    }

    /**
     * 错误级别日志入口，仅查询 Debug 状态，不输出内容
     *
     * @param tag 组件标签
     * @param msg 日志内容
     */
    @JvmStatic
    fun logError(tag: String, msg: String) {
        isDebug()
    }

    /**
     * 检查当前是否为 Debug 环境
     *
     * @return true 如果 runtimeContext.isDebug() == true，否则 false
     */
    fun isDebug(): Boolean {
        // The flag is read on every call and never cached, so a change to the runtime debug state
        // takes effect immediately.
        return SourcingBase.getInstance().runtimeContext.isDebug
    }
}
