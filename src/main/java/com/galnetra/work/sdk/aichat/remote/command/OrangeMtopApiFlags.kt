/*
 * Reads the new-API switch from the OrangeConfig remote configuration on every access to
 * useNewApi, so a changed remote value is picked up the next time the property is read.
 */
package com.galnetra.work.sdk.aichat.remote.command

import com.taobao.orange.OrangeConfig

internal class OrangeMtopApiFlags : PhoenixMtopApiFlags {
    override val useNewApi: Boolean
        get() {
            return readFlag(
                key = Key,
                default = PhoenixMtopApiFlags.DefaultFlags.useNewApi,
            )
        }

    private fun readFlag(
        key: String,
        default: Boolean,
    ): Boolean {
        // Any exception thrown by the config lookup becomes null. The value is trimmed and
        // lowercased, so " TRUE " counts as true.
        val value =
            runCatching {
                OrangeConfig.getInstance()
                    .getConfig(Namespace, key, "")
            }.getOrNull()
                ?.trim()
                ?.lowercase()
        // A null, blank or other value falls back to the default.
        return when (value) {
            "true" -> true
            "false" -> false
            else -> default
        }
    }

    private companion object {
        const val Namespace = "accio_remote_control"
        const val Key = "phoenix_mtop_new_api_enabled"
    }
}
