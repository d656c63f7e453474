package com.galnetra.speechrecognizer.model

import com.alibaba.fastjson.JSON

/**
 * The answer of the NLS (flash recognition) token request: the NLS token answer as JSON text
 * ({"Token":{"Id":...,"ExpireTime":...}}) with the app key and region it is valid for.
 */
class NLSAccessTokenResponseWrapper {
    var accessToken: String? = null
    var appKey: String? = null
    var region: String? = null

    /** The token id with its app key and region; null when the answer holds no token id. */
    fun parseAccessToken(): NlsAccessToken? {
        val text = accessToken
        if (text.isNullOrEmpty()) return null
        val id = runCatching { JSON.parseObject(text)?.getJSONObject("Token")?.getString("Id") }.getOrNull()
        if (id.isNullOrEmpty()) return null
        return NlsAccessToken(id, appKey, region)
    }

    data class NlsAccessToken(val token: String, val appKey: String?, val region: String?)
}
