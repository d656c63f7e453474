/*
 * Keeps a per-file download index in private SharedPreferences, saving no file contents. Each
 * entry is a fastjson string stored under conversationId plus a newline plus the normalized file
 * name. A separate JSON key list makes entries enumerable. Lookups go through touchRecord, which
 * drops entries whose local file is gone and refreshes the access time. Every saveRecord ends with
 * trimToSize, which deletes the least recently used entries and their files once the total size
 * exceeds the limit.
 */
package com.galnetra.work.aichat.filepreview

import android.content.Context
import android.content.SharedPreferences
import androidx.annotation.Keep
import com.alibaba.fastjson.JSON
import java.io.File
import unnamed.MatchChecker

/**
 * 文件下载记录存储
 *
 * 记录每个文件的下载信息（key = conversationId + "\n" + fileName）。
 * 不存文件内容，仅通过 downloadUrl + sourceVersion 判断云端文件是否变化。
 */
object FileDownloadRecordStore {

    const val TAG = "AccioWork-FileDownloadRecordStore"
    const val PREFS_NAME = "work_file_download_records"
    /**
     * The key index lives in the same preferences file, so it must never collide with a record
     * key.
     */
    const val RECORD_KEYS_KEY = "__accio_file_preview_record_keys__"
    /** 默认缓存总容量上限（200MB） */
    const val DEFAULT_MAX_BYTES = 200 * 1024 * 1024L

    /**
     * Stored as fastjson text and read back through parseRecord. The annotation keeps code
     * shrinking from renaming or removing its fields.
     */
    @Keep
    data class Record(
        val conversationId: String,
        val fileName: String,
        val relativePath: String,
        val downloadUrl: String,
        val sourceVersion: String,
        val mimeType: String,
        val downloadedAt: Long,
        val size: Long,
        val lastAccessedAt: Long
    ) {
        /**
         * relativePath is resolved against the preview directory, so records stay valid even if
         * that directory's absolute location changes.
         */
        fun resolvedLocalFile(context: Context): File {
            return File(FilePreviewHelper.getPreviewDir(context), relativePath)
        }

        fun resolvedLocalPath(context: Context): String {
            return resolvedLocalFile(context).absolutePath
        }
    }

    fun getRecord(context: Context, conversationId: String, fileName: String): Record? {
        val key = recordKey(conversationId, fileName)
        val raw = prefs(context).getString(key, null) ?: return null
        return parseRecord(raw)
    }

    fun findValidRecord(
        context: Context,
        conversationId: String,
        fileName: String,
        expectedUrl: String?,
        expectedSourceVersion: String?,
        invalidateOnMismatch: Boolean = true
    ): Record? {
        // Touching first means a record whose file is missing is removed before matching, and a
        // found record gets a fresh access time even if it then fails the match.
        val record = touchRecord(context, conversationId, fileName) ?: run {
            return null
        }

        val isMatch = MatchChecker.matches(
            record.downloadUrl,
            record.sourceVersion,
            expectedUrl,
            expectedSourceVersion
        )

        if (!isMatch) {
            if (invalidateOnMismatch) {
                // Removal goes through deleteByKey, so the stale local file is deleted along with
                // the entry.
                removeRecord(context, conversationId, fileName)
            }
            return null
        }

        return record
    }

    fun touchRecord(context: Context, conversationId: String, fileName: String): Record? {
        val record = getRecord(context, conversationId, fileName) ?: return null

        // A blank path or a missing file makes the entry useless, so it is purged rather than
        // returned.
        if (record.relativePath.isBlank() || !record.resolvedLocalFile(context).exists()) {
            removeRecord(context, conversationId, fileName)
            return null
        }

        val touched = record.copy(lastAccessedAt = System.currentTimeMillis())
        // Saving also runs trimToSize, so a touch can evict other, older records.
        saveRecord(context, touched)
        return touched
    }

    fun findRecord(context: Context, conversationId: String, fileName: String, expectedUrl: String?): Record? {
        // Passes null as the expected source version, so only the URL is given to the match check.
        return findValidRecord(context, conversationId, fileName, expectedUrl, null)
    }

    fun listRecords(context: Context): List<Record> {
        // Only keys in the index are visited; entries missing from the index, or failing to parse,
        // are skipped.
        return loadKeys(context).mapNotNull { key ->
            val raw = prefs(context).getString(key, null) ?: return@mapNotNull null
            parseRecord(raw)
        }
    }

    fun createRecord(
        conversationId: String,
        fileName: String,
        localPath: String,
        downloadUrl: String,
        sourceVersion: String = "",
        mimeType: String,
        downloadedAt: Long,
        size: Long,
    ): Record {
        // Only the last path segment is kept, so the file must sit directly in the preview
        // directory. For example, /x/preview/a.pdf becomes a.pdf.
        val relativePath = File(localPath).name
        return Record(
            conversationId = conversationId,
            fileName = fileName,
            relativePath = relativePath,
            downloadUrl = downloadUrl,
            sourceVersion = sourceVersion,
            mimeType = mimeType,
            downloadedAt = downloadedAt,
            size = size,
            lastAccessedAt = downloadedAt
        )
    }

    fun saveRecord(context: Context, record: Record) {
        val key = recordKey(record.conversationId, record.fileName)
        val oldRecord = getRecord(context, record.conversationId, record.fileName)
        // If the same key now points to a different file, the old file would be orphaned, so it is
        // deleted first. Delete failures are ignored.
        if (oldRecord != null && oldRecord.relativePath.isNotBlank() && oldRecord.relativePath != record.relativePath) {
            try {
                oldRecord.resolvedLocalFile(context).delete()
            } catch (_: Throwable) {
            }
        }
        prefs(context).edit().putString(key, JSON.toJSONString(record)).apply()
        addRecordKey(context, key)
        trimToSize(context)
    }

    fun removeRecord(context: Context, conversationId: String, fileName: String) {
        deleteByKey(context, recordKey(conversationId, fileName))
    }

    fun removeConversation(context: Context, conversationId: String) {
        // A blank id is skipped so that it cannot delete records belonging to other conversations.
        if (conversationId.isBlank()) return
        val prefix = "$conversationId\n"
        loadKeys(context)
            .filter { it.startsWith(prefix) }
            .forEach { deleteByKey(context, it) }
    }

    /**
     * 容量清理：总大小不超过 [maxBytes]，超出时按最近访问时间（LRU）删除最久未访问的记录
     */
    fun trimToSize(context: Context, maxBytes: Long = DEFAULT_MAX_BYTES) {
        val records = listRecords(context)
        // Negative sizes count as zero so they cannot offset real usage.
        var total = records.sumOf { it.size.coerceAtLeast(0) }
        if (total <= maxBytes) return
        // Example: with a 200 MB limit, entries of 150 MB (accessed earlier) and 100 MB total 250
        // MB. The 150 MB entry is deleted first, leaving 100 MB, and the loop stops.
        val sorted = records.sortedBy { it.lastAccessedAt }
        for (record in sorted) {
            if (total <= maxBytes) break
            deleteByKey(context, recordKey(record.conversationId, record.fileName))
            total -= record.size.coerceAtLeast(0)
        }
    }

    fun deleteByKey(context: Context, key: String) {
        val local = prefs(context).getString(key, null)?.let { parseRecord(it) }
        if (local != null && local.relativePath.isNotBlank()) {
            try {
                local.resolvedLocalFile(context).delete()
            } catch (_: Throwable) {
            }
        }
        // The index update and the entry removal are written in one edit, so they are applied
        // together.
        val keys = loadKeys(context).minus(key)
        prefs(context).edit()
            .putString(RECORD_KEYS_KEY, JSON.toJSONString(keys))
            .remove(key)
            .apply()
    }

    fun prefs(context: Context): SharedPreferences =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    fun recordKey(conversationId: String, fileName: String): String {
        // The newline separator lets removeConversation select every key of one conversation by
        // prefix.
        return "$conversationId\n${normalizePath(fileName)}"
    }

    fun getRecordKey(conversationId: String, fileName: String): String {
        return recordKey(conversationId, fileName)
    }

    fun extractBaseName(fileName: String): String {
        // Example: "dir\\sub/file.txt?x=1" gives "file.txt". If nothing follows the last slash, as
        // in "dir/", the cleaned path itself is returned.
        val path = fileName.replace('\\', '/').substringBefore('?').substringBefore('#')
        return path.substringAfterLast('/').ifEmpty { path }
    }

    fun normalizePath(fileName: String): String {
        var path = fileName.replace('\\', '/')
        path = path.substringBefore('?').substringBefore('#')
        // Example: "././a/b.pdf#p2" becomes "a/b.pdf", so variants of one name share a single key.
        while (path.startsWith("./")) {
            path = path.removePrefix("./")
        }
        // If normalization leaves nothing, as with "/", the original name is kept so the key is
        // never just the separator.
        return path.trim('/').trim().ifEmpty { fileName }
    }

    fun loadKeys(context: Context): List<String> {
        val raw = prefs(context).getString(RECORD_KEYS_KEY, null) ?: return emptyList()
        return try {
            // A corrupt index yields an empty list, which hides every record from listing and
            // trimming.
            JSON.parseArray(raw, String::class.java) ?: emptyList()
        } catch (_: Throwable) {
            emptyList()
        }
    }

    fun addRecordKey(context: Context, key: String) {
        val keys = loadKeys(context).toMutableList()
        // Duplicates are skipped so the index holds each key once.
        if (!keys.contains(key)) {
            keys.add(key)
            prefs(context).edit().putString(RECORD_KEYS_KEY, JSON.toJSONString(keys)).apply()
        }
    }

    fun parseRecord(raw: String): Record? {
        return try {
            val obj = JSON.parseObject(raw)
            val downloadedAt = obj.getLongValue("downloadedAt")
            Record(
                conversationId = obj.getString("conversationId") ?: "",
                fileName = obj.getString("fileName") ?: "",
                relativePath = obj.getString("relativePath")
                    ?.takeIf { it.isNotEmpty() }
                    ?: File(obj.getString("localPath").orEmpty()).name,
                downloadUrl = obj.getString("downloadUrl") ?: "",
                sourceVersion = obj.getString("sourceVersion") ?: "",
                mimeType = obj.getString("mimeType") ?: "",
                downloadedAt = downloadedAt,
                size = obj.getLongValue("size"),
                lastAccessedAt = obj.getLong("lastAccessedAt") ?: downloadedAt
            )
        } catch (_: Throwable) {
            // Any parse failure makes the entry count as absent instead of throwing.
            null
        }
    }
}
