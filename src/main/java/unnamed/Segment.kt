package unnamed

import java.util.concurrent.atomic.AtomicIntegerFieldUpdater
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.JvmField
import kotlin.jvm.Volatile
import kotlinx.coroutines.NotCompleted

@Suppress("NOTHING_TO_INLINE", "LeakingThis")
internal abstract class Segment<S : Segment<S>>(
    @JvmField val id: Long,
    prev: S?,
    pointers: Int, // 初始引用数
) : ListNode<S>(prev), NotCompleted {
    /**
     * 同时存储两个属性: 高16位存储 pointers, 低16位存储 cleanedCount
     */
    @Volatile
    private var cleanedAndPointers: Int = pointers shl POINTERS_SHIFT

    /**
     * 槽的总数: 所有槽都已清理且没有 pointers 时, segment 视为已删除.
     */
    abstract val slotsCount: Int

    /**
     * 所有槽都已清理、没有 pointers 且不是 tail 时为 true.
     */
    override val isRemoved: Boolean
        get() = (cleanedAndPointersUpdater.get(this) == slotsCount && !isTail)

    /**
     * 槽被取消时的回调.
     *
     * index: Int -- 槽的 index.
     * cause: Throwable? -- 取消原因.
     * context: CoroutineContext
     */
    abstract fun onCancellation(index: Int, cause: Throwable?, context: CoroutineContext)

    /**
     * 清理计数加一; 所有槽都已清理且没有 pointers 时删除该 segment.
     */
    fun onSlotCleaned() {
        // The cleaned count lives in the low bits, so this equals slotsCount only when every slot
        // is cleaned and no pointers remain.
        val cleaned = cleanedAndPointersUpdater.incrementAndGet(this)
        if (cleaned == slotsCount) remove()
    }

    /**
     * 减少一个 pointer; 返回 true 表示此后该 segment 已删除.
     */
    fun tryDecPointers(): Boolean =
        cleanedAndPointersUpdater.addAndGet(this, -(1 shl POINTERS_SHIFT)) == slotsCount && !isTail

    /**
     * 增加一个 pointer; segment 已删除时返回 false.
     */
    fun tryIncPointers(): Boolean {
        var current = cleanedAndPointersUpdater.get(this)
        while(true) {
            // A removed segment is never given a pointer again.
            if (current == slotsCount && !isTail) return false
            if (cleanedAndPointersUpdater.compareAndSet(this, current, current + (1 shl POINTERS_SHIFT)))
                return true
            // The CAS failed because another thread changed the value, so re-read it and retry.
            current = cleanedAndPointersUpdater.get(this)
        }
    }

    companion object {
        private const val POINTERS_SHIFT = 16

        private val cleanedAndPointersUpdater =
            AtomicIntegerFieldUpdater.newUpdater(Segment::class.java, "cleanedAndPointers")
    }
}
