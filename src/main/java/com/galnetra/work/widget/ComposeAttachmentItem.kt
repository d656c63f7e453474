/*
 * Holds one compose-area attachment, which starts in the LOADING state with only local data. After
 * a successful upload it also carries url, ossPath and md5. Each instance gets a random UUID id
 * unless one is supplied. isUploaded requires both SUCCESS and a non-empty url. toAttachment maps
 * the item to an Attachment of type "image" or "file", and it may pass on a null url.
 */
package com.galnetra.work.widget

import com.galnetra.work.sdk.aichat.model.Attachment
import java.util.UUID

/**
 * 输入区附件状态对象，兼容本地预览态与上传成功态。
 */
data class ComposeAttachmentItem(
    /** 附件条目唯一标识。 */
    val id: String = UUID.randomUUID().toString(),
    /** 当前附件类型。 */
    val type: Type,
    /** 界面展示名称。 */
    val name: String,
    /** 当前附件 MIME 类型。 */
    val mimeType: String?,
    /** 当前附件的本地路径。 */
    val localPath: String,
    /** 当前附件大小，单位字节。 */
    val size: Long = 0L,
    /** 当前附件处理状态。 */
    val state: State = State.LOADING,
    /** 上传成功后返回的访问地址。 */
    val url: String? = null,
    /** 上传成功后返回的 OSS 对象路径。 */
    val ossPath: String? = null,
    /** 上传成功后返回的文件 MD5。 */
    val md5: String? = null,
    /** 失败时的错误信息。 */
    val error: String? = null
) {
    /** 附件类型枚举，区分图片与文件两类输入。 */
    enum class Type {
        IMAGE,
        FILE
    }

    /** 附件处理状态。 */
    enum class State {
        LOADING,
        SUCCESS,
        FAIL
    }

    /** 当前附件是否已完成上传且有可用地址。 */
    val isUploaded: Boolean
        get() = state == State.SUCCESS && url.isNullOrEmpty().not()

    /** 将当前附件对象转换为 Attachment 模型。 */
    fun toAttachment(): Attachment {
        // id, localPath, state, ossPath, md5 and error are not passed to the Attachment.
        return Attachment(
            if (type == Type.IMAGE) "image" else "file",
            url,
            name,
            size,
            mimeType
        )
    }
}
