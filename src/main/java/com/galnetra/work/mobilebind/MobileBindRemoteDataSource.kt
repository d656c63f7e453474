/*
 * Server calls behind mobile binding, each taking a language tag and returning the raw JSON reply;
 * purpose is optional only when sending a code.
 */
package com.galnetra.work.mobilebind

import com.alibaba.fastjson.JSONObject

internal interface MobileBindRemoteDataSource {
    fun getStatus(language: String): JSONObject

    fun sendCode(
        countryCode: String,
        mobile: String,
        language: String,
        purpose: String?,
    ): JSONObject

    fun bind(
        countryCode: String,
        mobile: String,
        verifyToken: String,
        code: String,
        language: String,
        purpose: String,
    ): JSONObject
}
