/*
 * Works out the usage multiplier for a model and formats it for display. An active discount's
 * multiplier is used first. Otherwise effectiveMultiplier is used, then usageMultiplier, then a
 * fixed table keyed by usageLevel. findNextExpiry reports the next discount boundary so callers
 * know when that choice may change.
 */
package unnamed

import java.math.BigDecimal

object ModelMultiplierCalculator {

    fun getFallbackMultiplier(model: ModelVO): Double? {
        model.usageMultiplier?.let { return it }

        // Only levels 0 to 3 map to a value; any other level, or a null one, yields null.
        return when (model.usageLevel) {
            0 -> 0.5
            1 -> 1.0
            2 -> 2.5
            3 -> 5.0
            else -> null
        }
    }

    fun resolveMultiplier(model: ModelVO, now: Long = System.currentTimeMillis()): Double? {
        // The discount window is checked on the shifted clock now + clockOffsetMs; findNextExpiry
        // subtracts the same offset to bring boundaries back to local time.
        return if (model.discount?.isActiveAt(now + model.clockOffsetMs) == true) {
            model.discount?.readMultiplier()
        } else {
            model.effectiveMultiplier ?: getFallbackMultiplier(model)
        }
    }

    fun formatMultiplier(value: Double): String {
        // Example: 2.50 gives "2.5x" and 10.0 gives "10x", because toPlainString keeps the
        // stripped 1E+1 out of scientific notation.
        return BigDecimal.valueOf(value).stripTrailingZeros().toPlainString() + "x"
    }

    /** 返回晚于 [now] 的最近一个优惠边界时间点。 */
    fun findNextExpiry(models: List<ModelVO>, now: Long = System.currentTimeMillis()): Long? =
        models.flatMap { model ->
            listOfNotNull(model.discount?.readStartTime(), model.discount?.readEndTime())
                .map { boundary -> boundary - model.clockOffsetMs }
        }.filter { it > now }.minOrNull()
}
