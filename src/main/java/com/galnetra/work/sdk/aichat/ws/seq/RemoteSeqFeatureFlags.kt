/*
 * Reads the sequencing switches from Orange remote configuration. Each property read calls
 * readRemoteFlag again, and nothing is cached here. Values are trimmed and lowercased before
 * matching, so " TRUE " counts as true.
 */
package com.galnetra.work.sdk.aichat.ws.seq

import com.taobao.orange.OrangeConfig

/**
 * 从 Orange `accio_remote_control` 命名空间读取开关的 [SeqFeatureFlags] 实现；
 * 取值不是 `true` / `false` 时回落到 `SeqFeatureFlags.DefaultSeqFeatureFlags`。
 */
class RemoteSeqFeatureFlags : SeqFeatureFlags {

    private fun readRemoteFlag(key: String, default: Boolean): Boolean {
        // An exception from the Orange call, or a null result, falls back to the default rather
        // than propagating.
        val raw = runCatching {
            OrangeConfig.getInstance().getConfig(ORANGE_NAMESPACE, key, "")
        }.getOrNull()?.trim()?.lowercase() ?: return default
        return when (raw) {
            "true" -> true
            "false" -> false
            else -> default
        }
    }

    override val msgSeqGapRecovery: Boolean
        get() = readRemoteFlag(
            key = KEY_GAP_RECOVERY,
            default = SeqFeatureFlags.DefaultSeqFeatureFlags.msgSeqGapRecovery,
        )

    override val msgSeqMtopFallback: Boolean
        get() = readRemoteFlag(
            key = KEY_MTOP_FALLBACK,
            default = SeqFeatureFlags.DefaultSeqFeatureFlags.msgSeqMtopFallback,
        )

    companion object {
        private const val ORANGE_NAMESPACE = "accio_remote_control"

        private const val KEY_GAP_RECOVERY = "msg_seq_gap_recovery"

        private const val KEY_MTOP_FALLBACK = "msg_seq_mtop_fallback"
    }
}
