package unnamed

import kotlin.coroutines.Continuation

/**
 * 执行流程处理类
 */
abstract class FlowHandler<F> {
    /**
     * 是否接受处理的流程
     */
    abstract fun accept(flow: F): Boolean

    /**
     * 获取该流程的所有协程处理函数
     * @return 所有的流程节点协程的继续函数
     */
    abstract fun continuations(flow: F): Array<Continuation<Unit>?>
}
