/*
 * Converts a connector choice to and from fastjson objects, leaving out null fields when writing.
 */
package com.galnetra.work.sdk.auth

import androidx.annotation.Keep
import com.alibaba.fastjson.JSONObject

@Keep
data class ConnectorSelection(
    val connectId: String? = null,
    val ali1688ConnectIds: List<String>? = null
) {
    fun toJson(): JSONObject = JSONObject().apply {
        connectId?.let { put("connectId", it) }
        ali1688ConnectIds?.let { put("ali1688ConnectIds", it) }
    }

    companion object {
        fun fromJson(json: JSONObject?): ConnectorSelection {
            // Both prefixes are eight characters long, so the length check drops a bare "alibaba:"
            // but keeps "alibaba:7". List entries that are not strings or lack the ali1688 prefix
            // are skipped.
            return ConnectorSelection(
                connectId = json?.getString("connectId")?.takeIf { it.startsWith("alibaba:") && it.length > 8 },
                ali1688ConnectIds = json?.getJSONArray("ali1688ConnectIds")
                    ?.mapNotNull { (it as? String)?.takeIf { s -> s.startsWith("ali1688:") && s.length > 8 } }
                    ?.toList()
            )
        }
    }
}
