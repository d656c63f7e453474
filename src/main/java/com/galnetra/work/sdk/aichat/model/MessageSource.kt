/*
 * Normalizes a raw message source into a fastjson JSONObject, or returns null.
 */
package com.galnetra.work.sdk.aichat.model

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject

/**
 * A String is parsed only when its trimmed form starts with "{". So "  {}" gives an empty object,
 * while "[1]" gives null. A Map is wrapped, and any other type gives null.
 */
fun parseMessageSource(raw: Any?): JSONObject? = when (raw) {
    is JSONObject -> raw
    is Map<*, *> -> JSONObject(raw as Map<String, Any?>)
    is String -> raw.trim().takeIf { it.startsWith("{") }?.let { JSON.parseObject(it) }
    else -> null
}
