/*
 * Wraps the pairing endpoints (connection token, PC device list, trust pairs, authorization
 * request and trust revocation) as suspend calls that run on the IO dispatcher and return Result
 * instead of throwing. Each method opens a telemetry span, calls pairingApi, turns a null or
 * unsuccessful response into a RemoteCommandException, parses the "data" field with fastjson, then
 * finishes the span with the Result. The token and authorization calls check for the
 * CONNECTION_REFUSED code before the general success check, so the retry delay in the body reaches
 * the caller. The device-list and authorization calls also report discovery or auth events after
 * the span closes, and linkType tags every span and event.
 */
package com.galnetra.work.sdk.aichat.remote.command

import com.galnetra.work.sdk.aichat.remote.RcDeviceDiscoveryAnalytics
import com.galnetra.work.sdk.aichat.remote.RemoteEventReporter
import com.galnetra.work.sdk.aichat.remote.model.DeviceOs
import com.galnetra.work.sdk.aichat.remote.model.RcAuthRequest
import com.galnetra.work.sdk.aichat.remote.model.RcConnectionToken
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.galnetra.work.sdk.aichat.remote.model.RcTrustPair
import com.galnetra.work.sdk.aichat.remote.model.RemoteCommandException
import com.galnetra.work.sdk.aichat.remote.model.RemoteErrorCode
import com.galnetra.work.sdk.aichat.remote.telemetry.WorkTelemetry
import com.alibaba.fastjson.JSON
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import unnamed.RcPairingWorker
import unnamed.SdkConstants
import unnamed.WsUrlBuilder

/**
 * RC 配对服务层。
 *
 * 职责：
 * - 通过 [RcPairingApi] 获取配对相关接口能力。
 * - 对外暴露 `Result` 形式用例，不抛异常。
 */
internal class RcPairingService(
    private val linkType: RcLinkType,
) {
    /**
     * A single RcPairingWorker is created per service instance and shared by every method; it is
     * not injected, so each RcPairingService owns its own worker.
     */
    private val pairingApi: RcPairingApi = RcPairingWorker()

    /** 获取连接凭证 */
    suspend fun getConnectionToken(
        targetDeviceId: Long,
    ): Result<RcConnectionToken> = withContext(Dispatchers.IO) {
        // The span starts before the request, so its duration covers the network call and the
        // parsing inside runCatching.
        val span = WorkTelemetry.beginRequest(
            apiName = "pairing.get_connection_token",
            linkType = linkType,
            transport = "mtop",
            method = "POST",
            deviceId = targetDeviceId.toString(),
        )
        // runCatching turns every throwable from the block into Result.failure, so the explicit
        // throws below become failed Results rather than escaping to the caller.
        return@withContext runCatching {
            val response = pairingApi.getConnectionToken(
                targetDeviceId.toString(),
                WsUrlBuilder.getDeviceModel(),
                DeviceOs.ANDROID.os,
                "ACCIO_MOBILE",
                SdkConstants.getRegionName(),
            )
            // If extracting the body throws, fullJson becomes null, which skips the refusal branch
            // and leaves the decision to the isApiSuccess check.
            val fullJson = try {
                response?.getDataJsonObject()
            } catch (e: Exception) {
                null
            }
            // This check runs before the success check so that a body carrying the refused code is
            // reported as CONNECTION_REFUSED with its retry delay, rather than as a generic
            // failure with the response's retCode.
            if (fullJson?.optString("code") == RemoteErrorCode.CONNECTION_REFUSED.code) {
                // The delay falls back to 0 when the data object or the field is missing; for
                // example, data {"retryAfterSeconds":30} gives 30.
                val retryAfterSeconds = (
                    fullJson?.getJSONObject("data")
                        ?.getLong("retryAfterSeconds")
                        ?: 0L
                    )
                throw RemoteCommandException(
                    code = RemoteErrorCode.CONNECTION_REFUSED.code,
                    message = fullJson?.getString("message") ?: "PC refused connection",
                    retryAfterSeconds = retryAfterSeconds,
                )
            }
            // Comparing with true treats a null response like an unsuccessful one; in that case
            // the code falls back to NETWORK_ERROR and the default message is used.
            if (response?.isApiSuccess() != true) {
                throw RemoteCommandException(
                    code = response?.retCode ?: RemoteErrorCode.NETWORK_ERROR.code,
                    message = response?.retMsg ?: "Get connection token failed",
                )
            }
            // After the success check, response is smart-cast to non-null. A missing data object
            // becomes "{}", which fastjson parses to a token with default fields, so the throw
            // below fires only when parseObject itself returns null.
            val json = response.dataJsonObject.getJSONObject("data")?.toString() ?: "{}"
            JSON.parseObject(json, RcConnectionToken::class.java)
                ?: throw RemoteCommandException(
                    code = RemoteErrorCode.EXECUTION_ERROR.code,
                    message = "Parse connection token failed",
                )
        }.also { result ->
            span.finish(
                result = result,
            )
        }
    }

    /** 查询 PC 设备列表 */
    suspend fun queryPcDeviceList(
        trigger: String? = null,
    ): Result<List<RcPcDevice>> = withContext(Dispatchers.IO) {
        // trigger only labels the span and may be null; it is not sent to the API.
        val span = WorkTelemetry.beginRequest(
            apiName = "pairing.query_pc_devices",
            linkType = linkType,
            transport = "mtop",
            method = "GET",
            extra = mapOf("trigger" to trigger),
        )
        // The Result is kept in a local rather than returned directly, because the span extras and
        // the discovery events are derived from it afterwards.
        val result = runCatching {
            val response = pairingApi.queryPcDeviceList(
                "ACCIO_MOBILE",
                SdkConstants.getRegionName(),
            )
            if (response?.isApiSuccess() != true) {
                throw RemoteCommandException(
                    code = response?.retCode ?: RemoteErrorCode.NETWORK_ERROR.code,
                    message = response?.retMsg ?: "Query PC device list failed",
                )
            }
            // A missing array is parsed as "[]", and a null parse result also becomes an empty
            // list, so success always carries a non-null list.
            val json = response.dataJsonObject.getJSONArray("data")
            val list = json?.toString() ?: "[]"
            JSON.parseArray(list, RcPcDevice::class.java) ?: emptyList()
        }
        // A summary exists only on success; on failure discovery stays null, so the span gets an
        // empty extra map and no discovery event is sent.
        val discovery = result.getOrNull()?.let { RcDeviceDiscoveryAnalytics.summarizeDevices(it) }
        span.finish(
            result = result,
            extra = buildMap<String, Any?> {
                discovery?.let {
                    put("deviceCount", it.deviceCount)
                    put("onlineCount", it.onlineCount)
                }
            },
        )
        // A FOUND result reports onlineCount, not deviceCount, as the event's device count. Every
        // other discovery result is reported as empty.
        discovery?.let {
            if (it.discoveryResult == RcDeviceDiscoveryAnalytics.DiscoveryResult.FOUND) {
                RemoteEventReporter.reportDeviceFound(
                    linkType = linkType,
                    deviceCount = it.onlineCount,
                )
            } else {
                RemoteEventReporter.reportDeviceFoundEmpty(linkType = linkType)
            }
        }
        result
    }

    /** 查询信任 Pair 列表 */
    suspend fun queryTrustPairList(): Result<List<RcTrustPair>> = withContext(Dispatchers.IO) {
        // Unlike the device-targeted calls, this span carries no deviceId or extra fields at
        // start.
        val span = WorkTelemetry.beginRequest(
            apiName = "pairing.query_trust_pairs",
            linkType = linkType,
            transport = "mtop",
            method = "GET",
        )
        return@withContext runCatching {
            val response = pairingApi.queryTrustPairList(
                "ACCIO_MOBILE",
                SdkConstants.getRegionName(),
            )
            if (response?.isApiSuccess() != true) {
                throw RemoteCommandException(
                    code = response?.retCode ?: RemoteErrorCode.NETWORK_ERROR.code,
                    message = response?.retMsg ?: "Query trust pair list failed",
                )
            }
            // This follows the same empty-list fallback as the device list. The span's pairCount
            // is the list size on success and null on failure.
            val json = response.dataJsonObject.getJSONArray("data")
            val list = json?.toString() ?: "[]"
            JSON.parseArray(list, RcTrustPair::class.java) ?: emptyList()
        }.also { result ->
            span.finish(
                result = result,
                extra = mapOf("pairCount" to result.getOrNull()?.size),
            )
        }
    }

    /** 请求授权 */
    suspend fun requestAuthorization(
        targetDeviceId: Long,
    ): Result<RcAuthRequest> = withContext(Dispatchers.IO) {
        val span = WorkTelemetry.beginRequest(
            apiName = "pairing.request_authorization",
            linkType = linkType,
            transport = "mtop",
            method = "POST",
            deviceId = targetDeviceId.toString(),
        )
        val result = runCatching {
            val response = pairingApi.requestAuthorization(
                targetDeviceId.toString(),
                WsUrlBuilder.getDeviceModel(),
                DeviceOs.ANDROID.os,
                "ACCIO_MOBILE",
                SdkConstants.getRegionName(),
            )
            // As with the token call, a failure while reading the body yields null and bypasses
            // the refusal branch.
            val fullJson = try {
                response?.dataJsonObject
            } catch (e: Exception) {
                null
            }
            // This refusal handling mirrors getConnectionToken: the code and the retry delay come
            // from the body, and a missing data object gives 0.
            if (fullJson?.optString("code") == RemoteErrorCode.CONNECTION_REFUSED.code) {
                val retryAfterSeconds = (
                    fullJson?.getJSONObject("data")
                        ?.getLong("retryAfterSeconds")
                        ?: 0L
                    )
                throw RemoteCommandException(
                    code = RemoteErrorCode.CONNECTION_REFUSED.code,
                    message = fullJson?.getString("message") ?: "PC refused connection",
                    retryAfterSeconds = retryAfterSeconds,
                )
            }
            if (response?.isApiSuccess() != true) {
                throw RemoteCommandException(
                    code = response?.retCode ?: RemoteErrorCode.NETWORK_ERROR.code,
                    message = response?.retMsg ?: "Request authorization failed",
                )
            }
            val json = response.dataJsonObject.getJSONObject("data")?.toString() ?: "{}"
            JSON.parseObject(json, RcAuthRequest::class.java)
                ?: throw RemoteCommandException(
                    code = RemoteErrorCode.EXECUTION_ERROR.code,
                    message = "Parse auth request failed",
                )
        }
        // The span is finished before the auth event is reported, so the event timing does not
        // count toward the request span.
        span.finish(
            result = result,
        )
        if (result.isSuccess) {
            RemoteEventReporter.reportAuthRequestSuccess(
                linkType = linkType,
                deviceId = targetDeviceId.toString(),
            )
        } else {
            // A failure that is not a RemoteCommandException, such as a parsing exception, is
            // still reported, but with a null errorCode and a null errorMsg.
            val e = result.exceptionOrNull() as? RemoteCommandException
            RemoteEventReporter.reportAuthRequestFail(
                linkType = linkType,
                deviceId = targetDeviceId.toString(),
                errorCode = e?.errorCode,
                errorMsg = e?.message,
            )
        }
        result
    }

    /** 撤销信任 Pair */
    suspend fun revokeTrustPair(pairId: Long): Result<Unit> = withContext(Dispatchers.IO) {
        // pairId is recorded as a span extra because this call has no deviceId to tag.
        val span = WorkTelemetry.beginRequest(
            apiName = "pairing.revoke_trust_pair",
            linkType = linkType,
            transport = "mtop",
            method = "POST",
            extra = mapOf("pairId" to pairId),
        )
        // The block's last expression is the if statement, so success yields Unit and any data in
        // the response body is ignored.
        return@withContext runCatching {
            val response = pairingApi.revokeTrustPair(
                pairId.toString(),
                "ACCIO_MOBILE",
                SdkConstants.getRegionName(),
            )
            if (response?.isApiSuccess() != true) {
                throw RemoteCommandException(
                    code = response?.retCode ?: RemoteErrorCode.NETWORK_ERROR.code,
                    message = response?.retMsg ?: "Revoke trust pair failed",
                )
            }
        }.also { result ->
            span.finish(
                result = result,
            )
        }
    }
}
