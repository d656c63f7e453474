package unnamed

import com.galnetra.work.sdk.aichat.remote.model.AppSpaceId
import com.alibaba.fastjson.JSON

internal data class VpsSpaceLaunchContext(
    val accountId: String?,
    val current: AppSpaceId,
    val epoch: Long,
    val confirmed: Boolean,
    val ready: Boolean,
    val pcRestored: Boolean,
) {
    /**
     * Returns the launch payload as JSON only when this context belongs to the logged-in account,
     * is confirmed and ready, and was not restored on PC; otherwise null.
     */
    fun buildLaunchJson(loginAccountId: String?): String? {
        // A blank login id is rejected first, so a null or blank accountId can never match it.
        if (loginAccountId.isNullOrBlank() ||
            accountId != loginAccountId ||
            !confirmed ||
            !ready ||
            pcRestored
        ) {
            return null
        }
        // With no teamId this gives {"kind":"personal"}; with teamId "t1" it gives
        // {"kind":"team","teamId":"t1"}.
        val map = mutableMapOf("kind" to if (current.teamId == null) "personal" else "team")
        current.teamId?.let { map["teamId"] = it }
        return JSON.toJSONString(map)
    }
}
