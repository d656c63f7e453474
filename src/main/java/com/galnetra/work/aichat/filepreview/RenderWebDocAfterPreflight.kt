/*
 * Runs the package guard check on the IO dispatcher, then renders the web document or reports a
 * failure, but only if no newer render request or activity teardown happened during the check.
 */
package com.galnetra.work.aichat.filepreview

import com.galnetra.work.aichat.filepreview.web.OoxmlPackageGuard
import com.galnetra.work.aichat.filepreview.web.WebDocPreviewKind
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext

/**
 * 先在 IO 线程做 [OoxmlPackageGuard] 预检；预检返回后，若本次请求的代数未变且 Activity 仍存活，
 * 通过则渲染网页文档，被拒则上报失败。
 */
internal suspend fun FilePreviewActivity.renderWebDocAfterPreflight(
    generation: Int,
    file: File,
    kind: WebDocPreviewKind,
    startAt: Long,
) {
    // withContext hands back the guard's Result, and cancelling this coroutine propagates out of
    // it.
    val result = withContext(Dispatchers.IO) {
        // 抓下当前 Job，预检过程中据此检查取消，取消后从预检中脱出。
        val job = coroutineContext[Job]
        OoxmlPackageGuard.inspectFile(file, kind) {
            // Throws CancellationException once the coroutine is cancelled, aborting inspectFile
            // from inside the lambda it calls.
            job?.ensureActive()
        }
    }
    // 预检返回后重新验票：期间可能已切文件、也可能整个 Activity 已销毁。
    if (generation != renderGeneration || isFinishing || isDestroyed) return
    when (result) {
        OoxmlPackageGuard.Result.Allowed -> renderWebDoc(file, kind)
        is OoxmlPackageGuard.Result.Rejected ->
            onDocFailed(
                renderer = "web-${kind.slug}",
                file = file,
                reason = result.reason,
                startAt = startAt,
            )
    }
}
