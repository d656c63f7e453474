/*
 * Serializes an object to JSON, gzips it and Base64-encodes it, then splits the result into pages
 * of at most 3500 characters, each wrapped in a map with name and tag. Nothing runs until
 * setDebug(true) has been called.
 */
package com.alibaba.unittest

import android.util.Base64
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.serializer.SerializeConfig
import com.alibaba.fastjson.serializer.SerializerFeature
import com.alibaba.im.common.model.im.IcbuMessageExtraInfo
import com.alibaba.im.common.model.im.IcbuMessageExtraInfoWrapper
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import kotlin.math.ceil
import kotlin.math.min

private const val TAG = "UnitTestMockUtil"
private var debug = false
private const val pageSize = 3500
fun compressStrByGZip(str: String): String {
    val byteArr = ByteArrayOutputStream()
    // use closes the GZIP stream before toByteArray, which writes the gzip trailer; reading the
    // bytes any earlier would give truncated data.
    GZIPOutputStream(byteArr).use {
        it.write(str.toByteArray())
    }
    val data = byteArr.toByteArray()
    return Base64.encodeToString(data, Base64.NO_WRAP)
}

fun isDebug(): Boolean {
    return debug
}

fun recordMockData(tag: String, name: String, data: Any, vararg features: SerializerFeature) {
    if (isDebug()) {
        // These serializers are registered on the global config, so they stay in effect for every
        // later fastjson call in the process.
        SerializeConfig.getGlobalInstance().put(IcbuMessageExtraInfo::class.java, IcbuMessageExtraInfo.ExtraInfoSerializer())
        SerializeConfig.getGlobalInstance().put(IcbuMessageExtraInfoWrapper::class.java, IcbuMessageExtraInfo.ExtraInfoSerializer())
        val defaultFeatures = listOf(
            SerializerFeature.DisableCircularReferenceDetect,
            SerializerFeature.WriteClassName
        )
        // Features passed by the caller replace the defaults entirely; they are not added to them.
        val featureList = (if (features.isNotEmpty()) features.toList() else defaultFeatures).toTypedArray()

        val originalData = JSON.toJSONString(data, *featureList)
        //1. gzip 压缩 base64
        val compressedErrorData = compressStrByGZip(originalData)
        val body = mutableMapOf<String, Any?>()
        body["name"] = name
        body["tag"] = tag

        if (compressedErrorData.length < pageSize) {
            body["data"] = compressedErrorData
            JSON.toJSONString(body)
            return
        }
        // For example, 8000 characters gives ceil(2.29) = 3 pages, covering 0–3500, 3500–7000 and
        // 7000–8000, and every page carries the same hash.
        val totalPage = ceil(compressedErrorData.length * 1.0 / pageSize).toInt()
        body["totalPage"] = totalPage
        for (i in 0 until totalPage) {
            body["hash"] = compressedErrorData.hashCode()
            body["pageIndex"] = i
            body["data"] = compressedErrorData.substring(i * pageSize, min(i * pageSize + pageSize, compressedErrorData.length))
            JSON.toJSONString(body)
        }
    }
}

fun setDebug(debug: Boolean) {
    // The qualified name is needed because the parameter shadows the top-level property.
    com.alibaba.unittest.debug = debug
}
