/*
 * Builds pipe-separated tag strings and event parameter maps that describe a coupon redemption
 * from optional source, campaign, entry, flow and attempt values. build and buildWithAttempt both
 * go through buildFieldList. That method starts with the coupon and source fields from
 * buildBaseFields and adds a flow field only when the flow id passes FLOW_ID_PATTERN. joinFields
 * then caps the total length. Free-text values pass through sanitize, so they cannot add
 * separators or control characters of their own.
 */
package unnamed

import java.util.Locale
import kotlin.text.Regex

object CouponTagBuilder {

    private const val MAX_FIELD_LENGTH = 128
    private const val MAX_TAG_LENGTH = 512
    /**
     * Accepts one to 64 letters, digits, dots, underscores, colons or hyphens. Anything else, such
     * as a space or a pipe, drops the flow field.
     */
    private val FLOW_ID_PATTERN = Regex("^[A-Za-z0-9._:-]{1,64}$")

    const val REDEEM_SUCCESS_TAG = ":::accio_coupon.redeem_success"
    const val REDEEM_FAIL_TAG = ":::accio_coupon.redeem_fail"
    const val REDEEM_CANCEL_TAG = ":::accio_coupon.redeem_cancel"

    fun build(
        couponCode: String?,
        sourceSrc: String?,
        canonicalSrc: String?,
        entryType: String?,
        flowId: String?
    ): String {
        return joinFields(
            buildFieldList(
                couponCode = couponCode,
                sourceSrc = sourceSrc,
                canonicalSrc = canonicalSrc,
                entryType = entryType,
                flowId = flowId,
            )
        )
    }

    fun buildWithAttempt(
        couponCode: String?,
        sourceSrc: String?,
        canonicalSrc: String?,
        entryType: String?,
        flowId: String?,
        attemptId: String?,
    ): String {
        if (attemptId.isNullOrBlank()) {
            return build(couponCode, sourceSrc, canonicalSrc, entryType, flowId)
        }
        val fields = buildFieldList(
            couponCode = couponCode,
            sourceSrc = sourceSrc,
            canonicalSrc = canonicalSrc,
            entryType = entryType,
            flowId = flowId,
        ).toMutableList()
        // Unlike the other fields, the attempt id is not passed through sanitize; only the total
        // cap in joinFields applies to it.
        fields += "attempt:$attemptId"
        return joinFields(fields)
    }

    fun toEventParams(
        flowId: String?,
        attemptId: String?,
        sourceSrc: String?,
        canonicalSrc: String?,
        entryType: String?,
        couponCode: String?,
        productId: String?,
        result: String,
        reason: String?,
    ): Map<String, String?> {
        // An invalid flow id becomes a null value, so the flowId key is always present. attemptId,
        // productId, result and reason are passed through unsanitized.
        val flowIdValue = flowId?.takeIf { it.matchesFlowId() }
        return mapOf(
            "flowId" to flowIdValue,
            "attemptId" to attemptId,
            "sourceSrc" to sanitize(sourceSrc),
            "canonicalSrc" to sanitize(canonicalSrc),
            "entryType" to sanitize(entryType),
            "couponCode" to sanitize(couponCode),
            "productId" to productId,
            "result" to result,
            "reason" to reason
        )
    }

    private fun buildFieldList(
        couponCode: String?,
        sourceSrc: String?,
        canonicalSrc: String?,
        entryType: String?,
        flowId: String?,
    ): List<String> {
        val fields = buildBaseFields(
            couponCode = couponCode,
            sourceSrc = sourceSrc,
            canonicalSrc = canonicalSrc,
            entryType = entryType,
        ).toMutableList()
        if (flowId.matchesFlowId()) {
            fields += "flow:$flowId"
        }
        return fields
    }

    private fun buildBaseFields(
        couponCode: String?,
        sourceSrc: String?,
        canonicalSrc: String?,
        entryType: String?,
    ): List<String> {
        val fields = mutableListOf<String>()
        fields += "coupon:${sanitize(couponCode)}"
        // The src, campaign and entry fields are added together when any one of them is non-empty,
        // with empty text for the others. For example, only entryType "push" gives
        // coupon:X|src:|campaign:|entry:push.
        if (!sourceSrc.isNullOrEmpty() || !canonicalSrc.isNullOrEmpty() || !entryType.isNullOrEmpty()) {
            fields += "src:${sanitize(sourceSrc)}"
            fields += "campaign:${sanitize(canonicalSrc)}"
            fields += "entry:${sanitize(entryType)}"
        }
        return fields
    }

    private fun joinFields(fields: List<String>): String {
        val tag = StringBuilder()
        for (field in fields) {
            val separator = if (tag.isEmpty()) "" else "|"
            // Fields are added in order until one would push the tag past 512 characters. That
            // field and every field after it are dropped, even if a later field is shorter.
            if (tag.length + separator.length + field.length > MAX_TAG_LENGTH) {
                break
            }
            if (tag.isNotEmpty()) {
                tag.append("|")
            }
            tag.append(field)
        }
        // If no field fit, the fallback keeps the first 512 characters of all fields joined,
        // cutting inside a field rather than returning nothing.
        return if (tag.isNotEmpty()) {
            tag.toString()
        } else {
            val fallback = if (fields.isNotEmpty()) fields.joinToString("|") else ""
            return fallback.take(MAX_TAG_LENGTH)
        }
    }

    private fun sanitize(value: String?): String {
        if (value.isNullOrEmpty()) return ""
        // Pipes become spaces before the 128-character cut, so "a|b" yields "a b" and cannot split
        // the tag.
        val sanitized = value.replace('|', ' ').filter { !it.isISOControl() }
        return sanitized.take(MAX_FIELD_LENGTH)
    }

    fun String?.matchesFlowId(): Boolean {
        return !this.isNullOrEmpty() && FLOW_ID_PATTERN.matches(this)
    }

    fun hasValue(productId: String?): Boolean {
        return !productId.isNullOrBlank()
    }

    fun normalizeCode(code: String?): String? {
        // Trimming happens before the empty check, so "  " yields null and " ab1 " yields "AB1".
        val normalized = code?.trim()?.uppercase(Locale.ROOT)
        return if (normalized.isNullOrEmpty()) null else normalized
    }
}
