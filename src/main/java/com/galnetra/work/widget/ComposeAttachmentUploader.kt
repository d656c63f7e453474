/*
 * Uploads compose attachments and relays progress, success and failure to a Callback, each report
 * tagged with the item id. uploadItem first checks the local file and the account id, and fails
 * fast with a code string if either is missing. Otherwise it registers a per-item listener in the
 * uploads map and starts the upload. Every listener checks its cancelled flag first. So
 * cancelItem, removeItem and clearAll silence later reports by only setting that flag.
 */
package com.galnetra.work.widget

import android.app.Activity
import com.galnetra.android.common.fileupload.upload.FileUploadListener
import java.io.File
import java.util.Locale
import unnamed.FileUrlResult
import unnamed.OssImageUploader
import unnamed.WorkStringUtils

class ComposeAttachmentUploader(
    private val activity: Activity,
    private val callback: Callback,
    private val accountIdProvider: () -> String?
) {
    interface Callback {
        fun onUploadProgress(itemId: String, percent: Int)
        fun onUploadSuccess(itemId: String, url: String, ossPath: String, md5: String)
        fun onUploadFail(itemId: String, error: String?)
    }

    /** Uploads started and not yet dropped, by item id. */
    private val uploads = mutableMapOf<String, UploadItemListener>()

    /** Stops reporting the item's upload: its later progress, success or failure is ignored. */
    fun cancelItem(item: ComposeAttachmentItem) {
        // Does nothing when there is no entry; unlike removeItem, the entry stays in the map.
        uploads[item.id]?.cancelled = true
    }

    /** Forgets the item's upload; a running one is cancelled first. */
    fun removeItem(itemId: String) {
        uploads.remove(itemId)?.cancelled = true
    }

    /** Cancels and forgets every upload. */
    fun clearAll() {
        uploads.values.forEach { it.cancelled = true }
        // Flags are set before clearing, so listeners still held by running uploaders stay silent.
        uploads.clear()
    }

    /**
     * Fails with "invalid_file" when the path is blank, the file is missing or it has zero length.
     * Fails with "missing_account" when the provider returns null or blank. Neither failure puts
     * an entry in the map.
     */
    fun uploadItem(item: ComposeAttachmentItem) {
        val filePath = item.localPath
        val file = File(filePath)
        if (WorkStringUtils.isBlank(filePath) || !file.exists() || file.length() <= 0L) {
            callback.onUploadFail(item.id, "invalid_file")
            return
        }
        // A blank account id is treated the same as a missing one
        val accountId = accountIdProvider()
            ?.takeUnless { WorkStringUtils.isBlank(it) }
        if (accountId == null || WorkStringUtils.isBlank(accountId)) {
            callback.onUploadFail(item.id, "missing_account")
            return
        }
        // The listener is stored under the item id before startUploadFlow runs. The boolean
        // argument is true only for IMAGE items.
        OssImageUploader(
            accountId,
            item.localPath,
            resolveFileExtension(item),
            activity,
            item.type == ComposeAttachmentItem.Type.IMAGE,
            UploadItemListener(item, this).also { uploads[item.id] = it }
        ).startUploadFlow()
    }

    /**
     * Turns one item's FileUploadListener events into calls on the shared Callback.
     */
    class UploadItemListener(
        private val item: ComposeAttachmentItem,
        private val uploader: ComposeAttachmentUploader
    ) : FileUploadListener {
        /** Set when the item was removed; its callbacks are then dropped. */
        var cancelled = false

        override fun onUploadProgress(percent: Int) {
            if (cancelled) return
            uploader.callback.onUploadProgress(item.id, percent)
        }

        override fun onUploadSuccess(result: FileUrlResult, ossFilePath: String, md5: String) {
            if (cancelled) return
            // A null url becomes empty, so both null and blank urls are reported as
            // "empty_file_url" instead of success.
            val url = result.url ?: ""
            if (!WorkStringUtils.isBlank(url)) {
                uploader.callback.onUploadSuccess(item.id, url, ossFilePath, md5)
            } else {
                uploader.callback.onUploadFail(item.id, "empty_file_url")
            }
        }

        override fun onUploadFail(error: String?) {
            if (cancelled) return
            uploader.callback.onUploadFail(item.id, error)
        }
    }

    // Prefers the file name's extension, falls back to the MIME type
    fun resolveFileExtension(item: ComposeAttachmentItem): String {
        // The extension is the text after the last dot, or empty when there is none. For example,
        // "Scan.JPEG" gives "jpg", while "notes" falls through to the MIME type.
        val ext = File(item.name).extension
        if (ext.isNotEmpty()) {
            return ext.lowercase(Locale.getDefault()).let {
                if (it == "jpeg") "jpg" else it
            }
        }
        val mimeType = item.mimeType?.lowercase(Locale.getDefault())
        // A null or unknown MIME type yields "file"; for example, "IMAGE/PNG" lowercases and maps
        // to "png".
        return when (mimeType) {
            "image/jpeg", "image/jpg" -> "jpg"
            "image/png" -> "png"
            "image/webp" -> "webp"
            "application/pdf" -> "pdf"
            "application/msword" -> "doc"
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> "docx"
            "application/vnd.ms-excel" -> "xls"
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> "xlsx"
            "text/csv" -> "csv"
            else -> "file"
        }
    }

    companion object {
        const val TAG = "AccioWork-ComposeAttachUploader"
    }

}
