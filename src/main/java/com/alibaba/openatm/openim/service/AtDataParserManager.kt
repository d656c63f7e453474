/*
 * Turns structured message JSON, an object with a version and an elements array, into
 * MsgStructContent and renders that content as a one-line summary. getContentFromJsonStr picks a
 * parser by the version field from a registry whose only entry is DataParserV1 under "1.0.0". It
 * returns null for strings that are not objects, for parse errors and for unknown versions.
 * getSummary walks the parsed elements and maps each one to text, a bracketed placeholder or an
 * @-mention.
 */
package com.alibaba.openatm.openim.service

import com.galnetra.android.app.R
import com.alibaba.android.sourcingbase.SourcingBase
import com.alibaba.fastjson.JSON
import com.alibaba.fastjson.JSONObject
import com.alibaba.im.common.ImEngine
import com.alibaba.openatm.openim.model.MsgStructContent
import com.alibaba.openatm.openim.model.MsgStructElementAt
import com.alibaba.openatm.openim.model.MsgStructElementImage
import com.alibaba.openatm.openim.model.MsgStructElementText
import com.alibaba.openatm.openim.model.MsgStructElementType
import com.alibaba.openatm.openim.model.MsgStructElementVideo
import com.alibaba.openatm.util.ImLog
import kotlin.jvm.JvmStatic

object AtDataParserManager {
    const val VERSION = "1.0.0"
    const val KEY_ELEMENTS = "elements"
    const val KEY_VERSION = "version"
    /**
     * Registry of parsers keyed by version string, filled once in init.
     */
    private val FACTORY_MAP: MutableMap<String, IDataParser?> =
        HashMap<String, IDataParser?>(1)
    private val TAG = AtDataParserManager::class.java.simpleName

    init {
        FACTORY_MAP[VERSION] = DataParserV1()
    }

    @JvmStatic
     fun getContentFromJsonStr(jsonStr: String?): MsgStructContent? {
         // Cheap pre-check before parsing. A JSON array, or a string with leading whitespace
         // before "{", returns null without being parsed.
         if (jsonStr.isNullOrEmpty() || !jsonStr.startsWith("{")) {
            return null
        }
        // Parse exceptions are swallowed and become null, so callers only have to handle a null
        // result.
        val jo = try {
            JSON.parseObject(jsonStr)
        } catch (e: Exception) {
            return null
        }
        val version = jo.getString(KEY_VERSION)
        // A missing version key ends up on the same null-parser path as an unregistered version
        // such as "2.0.0".
        val parser = version?.let { getParserByVersion(it) }
        if (parser == null) {
             // Logs the whole raw string, but only when ImLog.debug() is true.
             if (ImLog.debug()) {
                 ImLog.eMsg(TAG, "version = $version 不支持,jsonStr=$jsonStr")
            }
            return null
        }
        return parser.getContentFromJsonStr(jo)
    }

    fun getParserByVersion(version: String): IDataParser? {
        return FACTORY_MAP.get(version)
    }

    @JvmStatic
     fun getSummary(msgStructContent: MsgStructContent?, selfAliId: String? = ""): String {
         // Null content and an empty elements list both give the localized "unsupported" text
         // instead of an empty summary.
         if (msgStructContent?.elements.isNullOrEmpty())
            return SourcingBase.getInstance().applicationContext.getString(R.string.im_chat_refer_message_unsupported_compat)
        val sb = StringBuilder()
        msgStructContent?.elements?.forEach {
            // An element type with no branch here adds nothing. For example, a text "hi" followed
            // by an image gives "hi[" + picture label + "]".
            when (MsgStructElementType.forValue(it.elementType)) {
                // The cast relies on the parser having built an object of the class that matches
                // elementType.
                MsgStructElementType.ELEMENT_TYPE_TEXT -> sb.append((it as MsgStructElementText).text)
                MsgStructElementType.ELEMENT_TYPE_IMAGE -> {
                    sb.append("[")
                    sb.append(SourcingBase.getInstance().applicationContext.getString(R.string.messenger_chatlist_lastwordpic))
                    sb.append("]")
                }
                MsgStructElementType.ELEMENT_TYPE_VIDEO -> {
                    sb.append("[")
                    sb.append(SourcingBase.getInstance().applicationContext.getString(R.string.messenger_chatlist_lastwordvideo))
                    sb.append("]")
                }
                MsgStructElementType.ELEMENT_TYPE_AT -> {
                    val at = it as MsgStructElementAt
                    sb.append("@");
                    // Uses the "all users" string for atAll. Otherwise it uses the contact's
                    // display name, or nothing if the user is unknown, which gives "@ ". Every
                    // mention ends with a space.
                    sb.append(if (at.atAll) SourcingBase.getInstance().applicationContext.getString(R.string.im_tribe_at_all_users) else ImEngine.withAliId(selfAliId).imContactService.getUser(at.atAliId)?.displayName ?: "");
                    sb.append(" ")
                }
            }
        }
        return sb.toString()
    }

    interface IDataParser {
        fun getContentFromJsonStr(atJo: JSONObject?): MsgStructContent?
    }

    /**
     * Maps each JSONObject in the elements array to a concrete element class by its integer
     * elementType. Entries that are not objects, and unknown types, are skipped, and a missing
     * array gives an empty list rather than null.
     */
    class DataParserV1 : IDataParser {
        override fun getContentFromJsonStr(jo: JSONObject?): MsgStructContent? {
            if (jo == null) {
                return null
            }
            val version = jo.getString(KEY_VERSION)
            val content = MsgStructContent()
            content.version = version

            content.elements = ArrayList()
            val jsonArray = jo.getJSONArray(KEY_ELEMENTS)
            if (jsonArray != null) {
                for (o in jsonArray) {
                    if (o is JSONObject) {
                        // fastjson's getIntValue reads a missing elementType as 0, and the entry
                        // is kept only if 0 equals one of the four type values.
                        val elementType = o.getIntValue("elementType")
                        if (elementType == MsgStructElementType.ELEMENT_TYPE_TEXT.value) {
                            content.elements
                                .add(o.toJavaObject(MsgStructElementText::class.java))
                        } else if (elementType == MsgStructElementType.ELEMENT_TYPE_IMAGE.value) {
                            content.elements
                                .add(o.toJavaObject(MsgStructElementImage::class.java))
                        } else if (elementType == MsgStructElementType.ELEMENT_TYPE_VIDEO.value) {
                            content.elements
                                .add(o.toJavaObject(MsgStructElementVideo::class.java))
                        } else if (elementType == MsgStructElementType.ELEMENT_TYPE_AT.value) {
                            content.elements
                                .add(o.toJavaObject(MsgStructElementAt::class.java))
                        }
                    }
                }
            }
            return content
        }
    }
}
