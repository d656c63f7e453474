/*
 * Turns mobile-binding gateway JSON envelopes into result objects. Each public parser first calls
 * unwrapData. It judges success by a boolean "success" field when that key exists, else by a
 * trimmed responseCode of "200". On failure it throws MobileBindException built from the first
 * non-blank code and message fields, and on success it returns the "data" object. Parsers then
 * demand their fields with exact types and throw an "invalid_response" exception otherwise.
 */
package unnamed

import com.galnetra.work.mobilebind.MobileBindException
import com.alibaba.fastjson.JSONObject

internal object MobileBindParser {
    private const val successCode = "200"

    fun parseVerifyToken(envelope: JSONObject): MobileBindSendCodeResult {
        val data = unwrapData(envelope)
        // A non-String or blank token is rejected; the kept token is trimmed.
        val verifyToken = (data["verifyToken"] as? String)?.trim().orEmpty()
        if (verifyToken.isBlank()) {
            throw invalidResponse("Missing verification token")
        }
        return MobileBindSendCodeResult(
            verifyToken = verifyToken,
            expireSeconds = data.getInteger("expireSeconds"),
            resendAfterSeconds = data.getInteger("resendAfterSeconds")
        )
    }

    fun parseBindResult(envelope: JSONObject): MobileBindResult {
        val data = unwrapData(envelope)
        // Requires a real JSON boolean; the string "true" fails the cast and throws.
        val mobileBound = data["mobileBound"] as? Boolean
            ?: throw invalidResponse("Invalid mobile binding result")
        return MobileBindResult(mobileBound = mobileBound)
    }

    fun parseBindStatus(envelope: JSONObject): MobileBindStatus {
        val data = unwrapData(envelope)
        val mobileBound = data["mobileBound"] as? Boolean
            ?: throw invalidResponse("Invalid mobile binding status response")
        val needBindMobile = data["needBindMobile"] as? Boolean
            ?: throw invalidResponse("Invalid mobile binding status response")
        return MobileBindStatus(
            mobileBound = mobileBound,
            needBindMobile = needBindMobile
        )
    }

    private fun unwrapData(envelope: JSONObject): JSONObject {
        val success = if (envelope.containsKey("success")) {
            // If "success" is present but null or not a boolean, the envelope counts as failed
            // even with responseCode "200".
            envelope["success"] as? Boolean == true
        } else {
            envelope.getString("responseCode")?.trim() == successCode
        }
        if (!success) {
            val responseCode = firstNonBlank(envelope.getString("responseCode"))
            val responseMessage = firstNonBlank(envelope.getString("responseMsg"))
            // Code falls back through code, errorCode, msgCode, then responseCode; message through
            // message, error, responseMsg, msgInfo, defaulting to "Gateway request failed".
            throw MobileBindException(
                code = firstNonBlank(
                    envelope.getString("code"),
                    envelope.getString("errorCode"),
                    envelope.getString("msgCode"),
                    responseCode
                ),
                message = firstNonBlank(
                    envelope.getString("message"),
                    envelope.getString("error"),
                    responseMessage,
                    envelope.getString("msgInfo")
                ) ?: "Gateway request failed",
                responseCode = responseCode,
                responseMessage = responseMessage
            )
        }
        return envelope.getJSONObject("data")
            ?: throw invalidResponse("Missing response data")
    }

    private fun invalidResponse(message: String): MobileBindException {
        return MobileBindException(
            code = "invalid_response",
            message = message
        )
    }

    private fun firstNonBlank(vararg values: String?): String? {
        // Whitespace-only values are skipped; if every value is null or blank the result is null.
        return values.firstOrNull { !it.isNullOrBlank() }?.trim()
    }
}
