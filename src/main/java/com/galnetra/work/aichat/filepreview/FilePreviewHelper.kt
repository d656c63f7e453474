/*
 * Downloads a remote file with OkHttp, or writes given bytes, into a preview directory under the
 * app's files dir, then hands the result to an external viewer. downloadAndOpen runs the blocking
 * download on the IO dispatcher, checks whether the coroutine was cancelled, and only then
 * switches to the main thread to open the file or show a toast. download and saveBytes both use
 * getPreviewDir and toLocalFileName, so the same fileName always maps to the same local path and a
 * later write overwrites it. Failures come back as a DownloadResult with an error code rather than
 * being thrown, and downloadFile reduces that result to a nullable File.
 */
package com.galnetra.work.aichat.filepreview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import com.galnetra.android.app.R
import java.io.File
import java.security.MessageDigest
import java.security.NoSuchAlgorithmException
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.withContext
import unnamed.AccioDPLToast
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * 统一文件下载/缓存/打开辅助类
 *
 * 职责：
 * - 下载文件到 filesDir/file_preview/
 * - 支持 HTTP/HTTPS（OkHttp）
 * - FileProvider 打开本地文件
 * - 处理错误
 *
 * 设计说明：
 * - 单例工具类
 * - 支持中断：下载完成后通过 coroutineContext 检查协程取消状态
 */
object FilePreviewHelper {

    const val TAG = "AccioWork-FilePreviewHelper"
    /**
     * Subdirectory of filesDir shared by download and saveBytes; openFile can only build a URI for
     * it if the FileProvider paths include it.
     */
    const val CACHE_DIR_NAME = "file_preview"

    /**
     * 文件下载使用的 OkHttp 客户端
     *
     * 超时：
     * - connectTimeout = 30s
     * - readTimeout = 60s
     * - writeTimeout = 30s
     *
     * 懒加载，首次使用时创建
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .writeTimeout(30, TimeUnit.SECONDS)
            .build()
    }

    /**
     * 下载/保存结果：成功时 file 非空，失败时带 errorCode/errorMsg
     */
    data class DownloadResult(
        val file: File? = null,
        val errorCode: String? = null,
        val errorMsg: String? = null,
    )

    /**
     * 下载并打开文件
     *
     * 流程：
     * 1. 在 IO 线程下载文件到 filesDir/file_preview/
     * 2. 检查协程是否已取消（支持中断）
     * 3. 在主线程打开文件
     *
     * 中断支持：
     * - 下载结束后检查协程取消状态，如果协程已被取消则不再打开文件
     *
     * @param activity 用于 Context 和 startActivity
     * @param fileName 文件名
     * @param url 文件下载地址
     * @param requestId Web端传入的 requestId（可选）
     */
    suspend fun downloadAndOpen(
        activity: Activity,
        fileName: String,
        url: String,
        requestId: String = "",
    ) {
        // withContext(Dispatchers.IO)：把下载任务丢到 IO 线程，避免阻塞主线程
        val result = withContext(Dispatchers.IO) {
            // downloadFile drops errorCode and errorMsg, so every kind of failure here ends in the
            // same generic toast.
            downloadFile(activity, fileName, url, requestId)
        }

        // 检查取消状态（下载过程中可能被取消）
        // coroutineContext.ensureActive()：如果协程被取消，抛出 CancellationException
        coroutineContext.ensureActive()

        /**
         * startActivity and the toast touch UI, so they run on Main; the activity may have
         * finished while the download was running.
         */
        withContext(Dispatchers.Main) {
            if (activity.isFinishing || activity.isDestroyed) return@withContext
            // A null result means the download failed; exists() also covers the file being removed
            // before it is opened.
            if (result != null && result.exists()) {
                openFile(activity, result, fileName, requestId)
            } else {
                AccioDPLToast.showText(activity, activity.getString(R.string.work_file_download_failed))
            }
        }
    }

    /**
     * 实际下载文件，失败时返回 null
     *
     * 使用 OkHttp 下载文件，保存到预览目录
     * 如果文件已存在，会覆盖
     *
     * @param requestId Web端传入的 requestId
     */
    fun downloadFile(context: Context, fileName: String, url: String, requestId: String): File? {
        return download(context, fileName, url, requestId).file
    }

    /**
     * 下载文件，返回包含本地文件或错误信息的结果
     */
    fun download(context: Context, fileName: String, url: String, requestId: String): DownloadResult {
        // Invalid URLs (Request.Builder.url throws), network errors and file write errors are all
        // caught below and returned as results.
        return try {
            // GET 请求
            val request = Request.Builder().url(url).build()

            // execute() blocks, so callers must stay off the main thread; use closes the response
            // on every path, including the early returns inside it.
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) {
                    // For example, a 404 response gives errorCode "http_404" and the server's
                    // reason phrase as errorMsg.
                    return DownloadResult(
                        errorCode = "http_${response.code}",
                        errorMsg = response.message,
                    )
                }

                // 预览目录：filesDir/file_preview
                val previewDir = getPreviewDir(context)
                // 本地文件名做归一化，避免出现空文件名/特殊字符
                val targetFile = File(previewDir, toLocalFileName(fileName))

                val body = response.body?.byteStream() ?: return DownloadResult(
                    errorCode = "empty_body",
                    errorMsg = "response body is null",
                )
                // Streams the body straight to disk, so the whole file is never held in memory;
                // both streams are closed afterwards.
                body.use { input ->
                    targetFile.outputStream().use { output ->
                        input.copyTo(output)
                    }
                }

                DownloadResult(file = targetFile)
            }
        } catch (e: Exception) {
            // The code is the exception's simple class name, such as "SocketTimeoutException";
            // ifBlank covers anonymous classes, whose simpleName is empty.
            DownloadResult(errorCode = e.javaClass.simpleName.ifBlank { "exception" }, errorMsg = e.message)
        }
    }

    /**
     * 获取预览文件存储目录
     *
     * 使用 filesDir/file_preview，不存在时自动创建
     */
    fun getPreviewDir(context: Context): File {
        // mkdirs returns false when the directory already exists; that result is ignored because
        // only the path is needed.
        return File(context.filesDir, CACHE_DIR_NAME).apply { mkdirs() }
    }

    /**
     * 把远端 fileName/path 归一化成“安全的本地文件名”
     *
     * 策略：
     * - 只保留 basename
     * - 替换非法字符为下划线
     * - 保留扩展名（用于 MIME 推断与系统打开）
     * - 以原始文件名 SHA-256 的前 12 位作为前缀
     */
    @Throws(NoSuchAlgorithmException::class)
    private fun toLocalFileName(fileName: String): String {
        // For "docs/Report v2.pdf", base becomes "Report v2.pdf"; a trailing slash such as "dir/"
        // leaves a blank base, which falls back to "download".
        val base = fileName
            .substringAfterLast('/')
            .substringAfterLast('\\')
            .ifBlank { "download" }
        // Every character outside ASCII letters, digits, dot, underscore and hyphen becomes "_",
        // so "Report v2.pdf" becomes "Report_v2.pdf", and non-Latin names turn into underscores
        // with the extension kept.
        val safe = base.replace(Regex("[^A-Za-z0-9._-]"), "_").ifBlank { "download" }
        // 原始文件名的 hash 前缀，用于区分归一化后同名的文件
        val shortBase = MessageDigest.getInstance("SHA-256")
            .digest(fileName.toByteArray())
            .joinToString("") { "%02x".format(it) }
            .take(12)
        // The hash covers the full original string including its path, so the same basename from
        // different paths gets different local names, while an identical fileName reuses and
        // overwrites one file.
        return "${shortBase}_$safe"
    }

    /**
     * 使用 FileProvider + Intent.ACTION_VIEW 打开文件
     *
     * 安全机制：
     * - 使用 FileProvider 生成 content:// URI
     * - 授予读取权限（FLAG_GRANT_READ_URI_PERMISSION）
     * - 检查是否有应用可以打开该文件
     * - 如果没有，显示提示
     */
    fun openFile(
        activity: Activity,
        file: File,
        fileName: String,
        requestId: String,
    ) {
        try {
            val authority = "${activity.packageName}.file.provider"
            // getUriForFile throws if the file lies outside the provider's configured paths or the
            // authority does not match; the catch below turns that into a toast.
            val uri = FileProvider.getUriForFile(activity, authority, file)
            // The type is taken from the original fileName; the local name normally keeps the same
            // extension.
            val mimeType = getMimeType(fileName)

            val intent = Intent(Intent.ACTION_VIEW).apply {
                setDataAndType(uri, mimeType)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // NEW_TASK lets the viewer start in its own task.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            // A null result means no installed activity handles this URI and type, so the user
            // sees a hint instead of a crash.
            if (intent.resolveActivity(activity.packageManager) != null) {
                activity.startActivity(intent)
            } else {
                AccioDPLToast.showText(activity, activity.getString(R.string.work_file_no_open_app))
            }
        } catch (e: Exception) {
            AccioDPLToast.showText(activity, activity.getString(R.string.work_file_open_failed))
        }
    }

    /**
     * 根据文件扩展名获取 MIME 类型
     *
     * 使用系统 MimeTypeMap，无法识别时返回通配类型
     */
    fun getMimeType(fileName: String): String {
        val ext = fileName.substringAfterLast('.', "").lowercase()

        // 系统映射
        MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)?.let { return it }

        return "*/*"
    }

    /**
     * 将字节数组保存到本地文件
     *
     * @param context 用于获取 filesDir
     * @param fileName 文件名
     * @param bytes 文件内容字节数组
     * @return 成功时返回 DownloadResult(file=本地文件)，失败时返回带 errorCode/errorMsg 的结果
     */
    fun saveBytes(context: Context, fileName: String, bytes: ByteArray): DownloadResult {
        return try {
            val previewDir = getPreviewDir(context)
            // Uses the same naming as download, so saving bytes under a fileName that was already
            // downloaded overwrites that file.
            val targetFile = File(previewDir, toLocalFileName(fileName))
            targetFile.outputStream().use { output ->
                output.write(bytes)
            }
            DownloadResult(file = targetFile)
        } catch (e: Exception) {
            DownloadResult(errorCode = e.javaClass.simpleName.ifBlank { "exception" }, errorMsg = e.message)
        }
    }
}
