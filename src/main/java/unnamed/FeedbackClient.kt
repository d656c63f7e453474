package unnamed

import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONArray

/** The request fields of an answer's feedback and the id the gateway gives the stored feedback. */
object FeedbackClient {
    fun buildFeedbackParams(
        offendingMessage: Map<String, String>,
        labels: List<String>,
        feedbackContent: String,
        appVersionName: String,
    ): Map<String, String> = linkedMapOf(
        "offendingMessage" to JSON.toJSONString(offendingMessage),
        "labels" to JSONArray(labels).toJSONString(),
        "feedbackContent" to feedbackContent,
        "appVersion" to appVersionName,
    )

    /** Null when the answer names no id or is not JSON. */
    fun parseFeedbackId(json: String): Long? =
        runCatching { JSON.parseObject(json)?.getLong("feedbackId") }.getOrNull()
}
