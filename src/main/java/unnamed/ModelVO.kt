/*
 * Describes a selectable model and decides how it shows to a user: locked models are hidden,
 * models that are not free ask free users to upgrade, and the rest are available. The companion
 * holds one built-in model, returned by several accessors, plus a blank placeholder.
 */
package unnamed

import com.galnetra.work.runtime.vo.ModelAvailability

data class ModelVO(
    val id: String,
    val name: String,
    val provider: String? = null,
    val providerName: String? = null,
    val modelDesc: String? = null,
    val usageDesc: String? = null,
    val usageLevel: Int? = null,
    val freeUse: Boolean = true,
    val locked: Boolean = false,
    val multimodal: Boolean = false,
    val isDefault: Boolean = false,
    val nameKey: String? = null,
    val usageMultiplier: Double? = null,
    val effectiveMultiplier: Double? = null,
    val discount: RateLimitWindow? = null,
    val clockOffsetMs: Long = 0,
) {
    /**
     * The lock is checked before the plan, so a locked model is hidden even from a paid user; for
     * example, freeUse=false with isFreeUser=true gives REQUIRES_UPGRADE.
     */
    fun getAvailability(isFreeUser: Boolean): ModelAvailability {
        if (locked) return ModelAvailability.HIDDEN
        if (isFreeUser && !freeUse) return ModelAvailability.REQUIRES_UPGRADE
        return ModelAvailability.AVAILABLE
    }

    /** The names catalog callers read: the id, the lock and the default flag. */
    fun readId(): String = id
    fun isLocked(): Boolean = locked
    fun getIsDefault(): Boolean = isDefault

    companion object {
        val DEFAULT = ModelVO(
            id = "auto",
            name = "Auto",
            usageDesc = "Low cost",
            usageLevel = 0,
            freeUse = true,
            locked = false,
            multimodal = false,
            isDefault = true,
        )

        /**
         * Lists only the built-in model, the same instance DEFAULT refers to.
         */
        val ALL: List<ModelVO> = listOf(DEFAULT)

        /** The built-in model, under the names catalog callers read. */
        val default: ModelVO get() = DEFAULT
        fun defaultItem(): ModelVO = DEFAULT
        fun fallbackItem(): ModelVO = DEFAULT

        /** No model chosen: blank id and name. */
        fun empty(): ModelVO = ModelVO(id = "", name = "")
    }
}
