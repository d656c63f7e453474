/*
 * Holds the contact fields shown for a conversation-list item and rebuilds them from a fastjson
 * object keyed by the property names.
 */
package com.alibaba.hermes.im.conversationlist.model

import com.alibaba.fastjson.JSONObject

data class CLItemContactModel(
    var nickName: String? = "",
    var avatarUrl: String? = "",
    var companyName: String? = "",
    var contactSource: String? = ""
) {

    companion object {

        /**
         * Every field is passed explicitly, so a key absent from data gives null rather than the
         * empty-string default.
         */
        fun restoreFromJson(data: JSONObject): CLItemContactModel {
            return CLItemContactModel(
                nickName = data.getString("nickName"),
                avatarUrl = data.getString("avatarUrl"),
                companyName = data.getString("companyName"),
                contactSource = data.getString("contactSource")
            )
        }

    }

}
