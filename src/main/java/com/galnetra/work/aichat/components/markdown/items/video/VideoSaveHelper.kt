/*
 * Saves a remote video into the device's shared video collection. saveVideoToAlbum runs on an IO
 * coroutine and first calls downloadToCache, which copies the http(s) resource into a temp file
 * under the cache dir. It then calls insertIntoMediaStore, which copies that file into a new
 * MediaStore video entry. The temp file is deleted whether insertion succeeds or fails, and only
 * then is the result shown as a toast on the main thread and onFinished invoked.
 */
package com.galnetra.work.aichat.components.markdown.items.video

import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import com.galnetra.android.app.R
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.ToastHelper

object VideoSaveHelper {

    const val TAG = "AccioWork-VideoSaveHelper"
    /**
     * Connect and read timeouts in milliseconds for each download; the read timeout limits the
     * wait for data between reads, not the total transfer time.
     */
    const val CONNECT_TIMEOUT_MS = 15_000
    const val READ_TIMEOUT_MS = 60_000

    /**
     * Blocking, so call it off the main thread; returns null for an unparsable URL, a scheme other
     * than http or https, a non-2xx response, or any exception during transfer.
     */
    fun downloadToCache(context: Context, remoteUrl: String): File? {
        val url = runCatching { URL(remoteUrl) }.getOrNull() ?: return null
        if (url.protocol != "http" && url.protocol != "https") return null

        // Falls back to "mp4" when the path has no dot and keeps at most 8 characters, so
        // "/v/clip.webm" gives "webm".
        val ext = url.path.substringAfterLast('.', "mp4").take(8)
        val cacheDir = File(context.cacheDir, "video_save").apply { mkdirs() }
        val cacheFile = File(cacheDir, "dl_${System.currentTimeMillis()}.$ext")

        var conn: HttpURLConnection? = null
        return try {
            conn = (url.openConnection() as HttpURLConnection).apply {
                connectTimeout = CONNECT_TIMEOUT_MS
                readTimeout = READ_TIMEOUT_MS
            }
            // The early return still runs the finally block, so the connection is disconnected,
            // and no cache file has been opened yet.
            if (conn.responseCode !in 200..299) {
                return null
            }
            conn.inputStream.use { input ->
                FileOutputStream(cacheFile).use { output -> input.copyTo(output) }
            }
            cacheFile
        } catch (e: Exception) {
            // Removes a partially written file so failed downloads leave nothing behind in the
            // cache dir.
            cacheFile.delete()
            null
        } finally {
            conn?.disconnect()
        }
    }

    /**
     * Returns false if the row can't be created or no output stream is given; copy errors delete
     * the new row and are rethrown to the caller.
     */
    fun insertIntoMediaStore(context: Context, file: File, remoteUrl: String): Boolean {
        // This reads the last segment of the URL path, which excludes query and fragment. ".../a.webm?x=1#t"
        // gives "webm", then "video/webm". Unknown extensions get "video/mp4" but keep their own
        // suffix in the name.
        val ext = runCatching { URL(remoteUrl).path }.getOrDefault("")
            .substringAfterLast('/').substringAfterLast('.', "mp4").take(8)
        val mime = when (ext.lowercase()) {
            "mov" -> "video/quicktime"
            "m4v" -> "video/x-m4v"
            "webm" -> "video/webm"
            else -> "video/mp4"
        }
        val fileName = "VIDEO_${System.currentTimeMillis()}.$ext"

        val values = ContentValues().apply {
            put(MediaStore.Video.Media.DISPLAY_NAME, fileName)
            put(MediaStore.Video.Media.MIME_TYPE, mime)
            // On Q and newer the entry goes under Movies and is marked pending while bytes are
            // written; older versions set neither column.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES)
                put(MediaStore.Video.Media.IS_PENDING, 1)
            }
        }
        val resolver = context.contentResolver
        val uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values) ?: return false
        try {
            resolver.openOutputStream(uri)?.use { output ->
                file.inputStream().use { it.copyTo(output) }
            } ?: run {
                resolver.delete(uri, null, null)
                return false
            }
        } catch (e: Exception) {
            resolver.delete(uri, null, null)
            throw e
        }

        // Values are cleared first so this update changes only IS_PENDING, which publishes the
        // finished entry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            values.clear()
            values.put(MediaStore.Video.Media.IS_PENDING, 0)
            resolver.update(uri, values, null, null)
        }
        return true
    }

    fun saveVideoToAlbum(context: Context, remoteUrl: String, onFinished: () -> Unit) {
        // The scope is not tied to any lifecycle, so the job runs to completion and holds the
        // context even if the caller goes away.
        CoroutineScope(Dispatchers.IO).launch {
            var cacheFile: File? = null
            var success = false
            try {
                cacheFile = downloadToCache(context, remoteUrl)
                if (cacheFile != null && insertIntoMediaStore(context, cacheFile, remoteUrl)) {
                    success = true
                }
            } catch (e: Exception) {
                // The failure is reported to the user through the toast below
            } finally {
                // Runs after the MediaStore copy has either finished or failed, so the cache file
                // is never removed while it is being read.
                cacheFile?.delete()
            }
            // Toast and callback run once on the main thread whatever the outcome, with the
            // message chosen by success.
            withContext(Dispatchers.Main) {
                ToastHelper.showText(
                    context,
                    context.getString(if (success) R.string.work_video_saved_to_album else R.string.work_widget_save_failed)
                )
                onFinished()
            }
        }
    }
}
