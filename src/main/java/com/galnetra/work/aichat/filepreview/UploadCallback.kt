/*
 * Bridges one upload's callbacks into a suspended coroutine, resuming it with the URL on success
 * or null on failure.
 */
package com.galnetra.work.aichat.filepreview

import com.galnetra.work.widget.ComposeAttachmentUploader
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

/**
 * 单次回调的续体包装：成功则以 url 恢复续体，失败则以 null 恢复；续体已不活跃时不再恢复。
 */
class UploadCallback(
    private val continuation: CancellableContinuation<String?>,
) : ComposeAttachmentUploader.Callback {
    /**
     * Progress is ignored; only the final outcome resumes.
     */
    override fun onUploadProgress(itemId: String, percent: Int) {}

    override fun onUploadSuccess(itemId: String, url: String, ossPath: String, md5: String) {
        // The isActive check avoids resuming twice or after cancellation.
        if (continuation.isActive) continuation.resume(url)
    }

    override fun onUploadFail(itemId: String, error: String?) {
        if (continuation.isActive) continuation.resume(null)
    }
}
