/*
 * Groups the basic and contact sub-models with an optional product picture URL, restoring each
 * nested JSON object through its own model's restoreFromJson.
 */
package com.alibaba.hermes.im.conversationlist.model

import com.alibaba.fastjson.JSONObject

data class CLItemDisplayModel(
    val basicModel: CLItemBasicModel,
    val contactModel: CLItemContactModel,
    val productPicUrl:String?
) {

    companion object {

        /**
         * A missing basicModel or contactModel key makes getJSONObject return null, which the
         * non-null parameter rejects.
         */
        fun restoreFromJson(data: JSONObject):CLItemDisplayModel{
            return CLItemDisplayModel(
                basicModel = CLItemBasicModel.restoreFromJson(data.getJSONObject("basicModel")),
                contactModel = CLItemContactModel.restoreFromJson(data.getJSONObject("contactModel")),
                productPicUrl = data.getString("productPicUrl")
            )
        }

    }

}
