/*
 * Request lifecycle states, each carrying a fixed integer value.
 */
package com.galnetra.speechrecognizer

/**
 * HTTP 请求状态。
 */
enum class HttpRequestStatus(val value: Int) {
    NONE(0),
    START_REQUEST(1),
    ERROR(2),
    SUCCESS(3),
}
