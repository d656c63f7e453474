/*
 * Bit mask constants for task stealing, plus a property that picks a task's mask from its
 * taskMode.
 */
package unnamed

/*
 * 任务抢占模式位掩码
 */
const val BYTE_HIGH_BIT = 0b10000000.toInt()
const val MASK_LOW_THREE_BITS = 0b111.toInt()
const val MAX_SIGNED_BYTE = 0x7F
/**
 * ALL_BITS_LONG has all 64 bits set, and CLEAR_LOWEST_BIT_LONG differs from it only in bit 0.
 */
const val ALL_BITS_LONG = -1L.toLong()
const val CLEAR_LOWEST_BIT_LONG = -2L.toLong()
const val MODE_MASK_THREE = 0b11

const val MODE_MASK_TWO = 2

const val MODE_MASK_ONE = 1

/**
 * 根据任务的 taskMode 计算抢占模式位掩码
 *
 * @return taskMode 为 1 时返回 1（MODE_MASK_ONE），否则返回 2（MODE_MASK_TWO）
 */
val ScheduledTask.maskForStealingMode: Int
    get() {
        return if (taskContext.taskMode == 1) {
            MODE_MASK_ONE
        } else {
            MODE_MASK_TWO
        }
    }
