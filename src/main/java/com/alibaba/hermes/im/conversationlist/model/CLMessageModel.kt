/*
 * Holds one message summary for the conversation list, with enum-typed statuses and kind, rebuilt
 * from a fastjson object whose keys match the property names.
 */
package com.alibaba.hermes.im.conversationlist.model

import com.alibaba.fastjson.JSONObject
import com.alibaba.openatm.model.ImMessage

data class CLMessageModel(
    var id: String,
    var isSendByMySelf: Boolean,
    var timeStamp: Long,
    var sendStatus: ImMessage.SendStatus,
    var readStatus: ImMessage.ReadStatus,
    var type: CLMessageType,
    var content: String
) {

    companion object {

        /**
         * An absent flag or timestamp becomes false or 0. Each enum is looked up by its exact
         * constant name, so a missing or unknown sendStatus, readStatus or type throws instead of
         * defaulting.
         */
        fun restoreFromJson(data: JSONObject): CLMessageModel {
            return CLMessageModel(
                id = data.getString("id"),
                isSendByMySelf = data.getBooleanValue("isSendByMySelf"),
                timeStamp = data.getLongValue("timeStamp"),
                sendStatus = ImMessage.SendStatus.valueOf(data.getString("sendStatus")),
                readStatus = ImMessage.ReadStatus.valueOf(data.getString("readStatus")),
                type = CLMessageType.valueOf(data.getString("type")),
                content = data.getString("content")
            )
        }

    }

}
