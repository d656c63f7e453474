/*
 * Declares the gap recovery and MTOP fallback switches. The default object returns true for both
 * and is also the fallback used for remote reads.
 */
package com.galnetra.work.sdk.aichat.ws.seq

/**
 * 消息保序 feature flag 接口。
 */
interface SeqFeatureFlags {
    /** 缺口恢复开关。 */
    val msgSeqGapRecovery: Boolean

    /** MTOP 兜底开关。 */
    val msgSeqMtopFallback: Boolean

    /** 默认全开。 */
    object DefaultSeqFeatureFlags : SeqFeatureFlags {
        private val gapRecoveryEnabled = true
        private val mtopFallbackEnabled = true

        override val msgSeqGapRecovery: Boolean
            get() = gapRecoveryEnabled

        override val msgSeqMtopFallback: Boolean
            get() = mtopFallbackEnabled
    }
}
