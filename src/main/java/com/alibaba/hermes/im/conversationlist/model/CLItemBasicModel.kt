/*
 * Holds one conversation row's state: ids, sync tag, modify time, pin and mute flags, unread
 * count, draft and last message. It can be rebuilt from a fastjson JSONObject, and latestTimeStamp
 * derives its most recent activity time.
 */
package com.alibaba.hermes.im.conversationlist.model

import com.alibaba.fastjson.JSONObject
import kotlin.math.max

data class CLItemBasicModel(
    var id: String,
    var selfAliId: String,
    var targetAliId: String,
    var accioSyncTag: String?,
    var modifyTimeStamp: Long,
    var isTop: Boolean,
    var isMute: Boolean,
    var unreadNumber: Int,
    var draftContent: String,
    var lastMsg: CLMessageModel?,
) {

    companion object {
        /**
         * Missing numeric or boolean keys become 0 or false through the *Value getters, and a
         * missing lastMsg object leaves lastMsg null.
         */
        fun restoreFromJson(data: JSONObject): CLItemBasicModel {
            return CLItemBasicModel(
                id = data.getString("id"),
                selfAliId = data.getString("selfAliId"),
                targetAliId = data.getString("targetAliId"),
                accioSyncTag = data.getString("accioSyncTag"),
                modifyTimeStamp = data.getLongValue("modifyTimeStamp"),
                isTop = data.getBooleanValue("isTop"),
                isMute = data.getBooleanValue("isMute"),
                unreadNumber = data.getIntValue("unreadNumber"),
                draftContent = data.getString("draftContent"),
                lastMsg = data.getJSONObject("lastMsg")?.let {
                    CLMessageModel.restoreFromJson(it)
                }
            )
        }
    }

    val latestTimeStamp: Long
        get() {
            // Modify time 100 and a last message at 250 give 250; with no last message, the result
            // is 100.
            return max(modifyTimeStamp, lastMsg?.timeStamp ?: 0L)
        }
}
