/*
 * Resolves task artifacts to local file paths. It first reuses a valid download record, then tries
 * the CDN URL, and finally asks the workspace preview source, which supplies either a URL to
 * download or raw bytes. Saved bytes become a download record, and VPS images are also pushed into
 * the workspace image memory. Concurrent getLocalFile calls with the same key share one lazy
 * Deferred in the flights map, guarded by lock. For VPS requests, every step after a suspension
 * re-checks the workspace request, and a stale request yields null instead of a path.
 */
package com.galnetra.work.aichat.components.artifacts

import android.content.Context

import com.galnetra.work.aichat.components.markdown.items.image.ConversationRootTracker
import com.galnetra.work.aichat.components.markdown.items.image.WorkspaceImageLoader
import com.galnetra.work.aichat.filepreview.FileDownloadRecordStore
import com.galnetra.work.aichat.filepreview.FilePreviewHelper
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.sdk.aichat.remote.workspace.PreparedPreview

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

import unnamed.ArtifactFileRequest
import unnamed.ArtifactRef
import unnamed.CacheKeys
import unnamed.DplLogger
import unnamed.FilePathUtil
import unnamed.FilePreviewInput
import unnamed.FileTypeRegistry

/**
 * 管理任务产物的单次拉取与本地缓存。
 *
 * 相同请求键的并发请求只允许一个 owner 拉文件，其余请求共享结果。
 * VPS 请求在提交记录前校验 workspace 请求是否仍为当前请求。
 */
class ArtifactFileRepository(
    context: Context?,
    private val preparePreview: suspend (FilePreviewInput) -> Result<PreparedPreview>,
    private val downloadBytes: suspend (RcLinkType, String) -> Result<ByteArray>,
    private val fetchScope: CoroutineScope,
) : ArtifactFileAccess {

    /**
     * Keeps only the application context so no shorter-lived context is retained; when it is null,
     * lookups, fetches and binding calls return null or do nothing, while createRequest still
     * works.
     */
    private val appContext = context?.applicationContext
    private val lock = Any()
    /**
     * Maps a request key to its running fetch; entries are added and removed only while holding
     * lock.
     */
    private val flights = mutableMapOf<String, Deferred<String?>>()

    override fun createRequest(
        conversationId: String,
        linkType: RcLinkType,
        ref: ArtifactRef,
        workspaceRoot: String,
    ): ArtifactFileRequest {
        // Splits the artifact path into a workspace root and a path relative to it; the root is
        // also what the VPS workspace request is started for.
        val (root, path) = FilePathUtil.splitWorkspacePath(ref.resolvedPath, workspaceRoot)
        return ArtifactFileRequest(
            conversationId = conversationId,
            linkType = linkType,
            fileName = ref.resolvedPath,
            root = root,
            path = path,
            cdnUrl = ref.cdnUrl?.takeIf { it.isNotEmpty() },
            sourceVersion = ref.contentVersion,
            workspaceRequest = if (linkType == RcLinkType.VPS) {
                // Only VPS links get a workspace request; every later staleness check is skipped
                // when it is null.
                WorkspaceImageLoader.beginRequest(conversationId, root)
            } else {
                null
            },
        )
    }

    fun findWorkspaceBinding(
        conversationId: String,
        root: String,
    ): ConversationRootTracker.Binding? {
        // Without a context there is nothing to release, so the caller gets no binding.
        val ctx = appContext ?: return null
        return WorkspaceImageLoader.releaseBinding(ctx, conversationId, root)
    }

    suspend fun completeWorkspaceRootBinding(binding: ConversationRootTracker.Binding) {
        val ctx = appContext ?: return
        // Flight keys are filtered by this prefix, so only keys that begin with the conversation
        // id followed by a newline are dropped.
        val keyPrefix = "${binding.conversationId}\n"
        synchronized(lock) {
            // Removing entries does not cancel their Deferreds; callers already awaiting them
            // still get a result, and later calls start fresh flights under the new binding.
            flights.keys
                .filter { it.startsWith(keyPrefix) }
                .forEach(flights::remove)
        }
        // Persisting the binding touches storage, so it runs on the IO dispatcher after the lock
        // is released.
        withContext(Dispatchers.IO) {
            WorkspaceImageLoader.persistBinding(ctx, binding)
        }
    }

    private suspend fun fetchArtifactToLocalOnce(
        linkType: RcLinkType,
        cid: String,
        fileName: String,
        root: String,
        relPath: String,
        cdnUrl: String?,
        sourceVersion: String,
        workspaceRequest: ConversationRootTracker.Request?,
    ): String? {
        val context = appContext ?: return null
        // Checked before the record lookup, so a stale VPS request cannot even return an old
        // cached path.
        if (workspaceRequest != null && !WorkspaceImageLoader.isRequestCurrent(workspaceRequest)) {
            return null
        }
        FileDownloadRecordStore.findValidRecord(context, cid, fileName, cdnUrl, sourceVersion, false)?.let { cachedRecord ->
            DplLogger.logVerbose(LOG_TAG, "artifact fetch owner cache hit cid=$cid fileName=$fileName")
            return cachedRecord.resolvedLocalPath(context)
        }
        // A lambda, so the cache key is built only when bytes are actually saved. VPS requests
        // prefer a key that includes the request generation and fall back to the plain key when
        // versionedKey returns null.
        val cacheFileName: () -> String = {
            if (workspaceRequest != null) {
                CacheKeys.versionedKey(cid, fileName, sourceVersion, workspaceRequest.generation)
                    ?: CacheKeys.plainKey(cid, fileName, sourceVersion)
            } else {
                CacheKeys.plainKey(cid, fileName, sourceVersion)
            }
        }

        // An empty CDN URL is treated like a missing one and goes straight to the workspace path.
        val cdnTarget = cdnUrl?.takeIf { it.isNotEmpty() }
        if (cdnTarget != null) {
            val cdnResult = downloadBytes(linkType, cdnTarget)
            val cdnBytes = cdnResult.getOrNull()
            if (!cdnBytes.isNullOrEmpty()) {
                // The download suspended, so the request may have gone stale meanwhile; stale
                // results are dropped before anything is written.
                if (workspaceRequest != null && !WorkspaceImageLoader.isRequestCurrent(workspaceRequest)) {
                    return null
                }
                val saveResult = withContext(Dispatchers.IO) {
                    FilePreviewHelper.saveBytes(context, cacheFileName(), cdnBytes)
                }
                saveResult.file?.takeIf { it.exists() }?.let { saved ->
                    val record = FileDownloadRecordStore.createRecord(
                        conversationId = cid,
                        fileName = fileName,
                        localPath = saved.absolutePath,
                        downloadUrl = cdnTarget,
                        sourceVersion = sourceVersion,
                        mimeType = FilePreviewHelper.getMimeType(fileName),
                        downloadedAt = System.currentTimeMillis(),
                        size = saved.length(),
                    )
                    // If the commit is refused because the request went stale, the saved file is
                    // deleted so no cache file is left without a record.
                    if (!commitRecord(context, record, workspaceRequest)) {
                        runCatching { saved.delete() }
                        return null
                    }
                    syncLocalFile(linkType, cid, fileName, relPath, saved.absolutePath, "artifact_cdn_written", workspaceRequest)
                    // syncLocalFile suspends, so staleness is checked again. The committed record
                    // is kept, but the caller gets null.
                    if (workspaceRequest != null && !WorkspaceImageLoader.isRequestCurrent(workspaceRequest)) {
                        return null
                    }
                    DplLogger.logVerbose(
                        LOG_TAG,
                        "artifact fetch stored source=cdn cid=$cid fileName=$fileName relPath=$relPath size=${saved.length()}",
                    )
                    return saved.absolutePath
                }
            }
            // Reached when the CDN bytes were null or empty, or when saving produced no existing
            // file. The stage field tells these two cases apart, and the workspace source is tried
            // next.
            DplLogger.logError(
                LOG_TAG,
                "artifact cdn fetch failed, fallback to workspace: cid=$cid fileName=$fileName stage=${if (cdnBytes.isNullOrEmpty()) "download" else "write"}\n${cdnResult.exceptionOrNull()?.stackTraceToString().orEmpty()}",
            )
        }

        // Any failure from the preview source ends the fetch with null; there is no further
        // fallback.
        val result = preparePreview(
            FilePreviewInput(
                linkType = linkType,
                requestId = "",
                conversationId = cid,
                fileName = fileName,
                root = root,
                path = relPath,
            ),
        ).getOrNull() ?: return null

        if (workspaceRequest != null && !WorkspaceImageLoader.isRequestCurrent(workspaceRequest)) {
            return null
        }
        // A preview URL is downloaded and stored as the record's download URL. Inline bytes record
        // an empty URL, which the final log uses to label the source "workspace".
        val (cacheSourceUrl, saveResult) = when (result) {
            is PreparedPreview.Url -> {
                val bytes = downloadBytes(linkType, result.url).getOrNull() ?: return null
                result.url to withContext(Dispatchers.IO) {
                    FilePreviewHelper.saveBytes(context, cacheFileName(), bytes)
                }
            }
            is PreparedPreview.Bytes -> {
                "" to withContext(Dispatchers.IO) {
                    FilePreviewHelper.saveBytes(context, cacheFileName(), result.bytes)
                }
            }
        }
        val saved = saveResult.file
        // A missing or non-existent saved file means no record is written.
        if (saved == null || !saved.exists()) {
            return null
        }

        val record = FileDownloadRecordStore.createRecord(
            conversationId = cid,
            fileName = fileName,
            localPath = saved.absolutePath,
            downloadUrl = cacheSourceUrl,
            sourceVersion = sourceVersion,
            mimeType = FilePreviewHelper.getMimeType(fileName),
            downloadedAt = System.currentTimeMillis(),
            size = saved.length(),
        )
        if (!commitRecord(context, record, workspaceRequest)) {
            runCatching { saved.delete() }
            return null
        }
        syncLocalFile(linkType, cid, fileName, relPath, saved.absolutePath, "artifact_preview_written", workspaceRequest)
        if (workspaceRequest != null && !WorkspaceImageLoader.isRequestCurrent(workspaceRequest)) {
            return null
        }
        DplLogger.logVerbose(
            LOG_TAG,
            "artifact fetch stored source=${if (cacheSourceUrl.isEmpty()) "workspace" else "preview_url"} cid=$cid fileName=$fileName relPath=$relPath size=${saved.length()}",
        )
        return saved.absolutePath
    }

    override suspend fun getLocalFile(request: ArtifactFileRequest): String? {
        // Stale requests are rejected before a flight is created or joined; the log shows only the
        // root's hash.
        if (request.workspaceRequest != null && !WorkspaceImageLoader.isRequestCurrent(request.workspaceRequest)) {
            DplLogger.logVerbose(
                LOG_TAG,
                "artifact fetch skipped for stale root cid=${request.conversationId} fileName=${request.fileName} generation=${request.workspaceRequest.generation} rootHash=${request.root.hashCode()}",
            )
            return null
        }
        // Each part is separated by a newline. For conversation c1, file a.png, no CDN URL,
        // version v2 and a non-VPS link, the key is recordKey(c1, a.png) + "\n\nv2\nnon_vps\n". A
        // new workspace generation or root therefore never joins an older flight.
        val key = buildString {
            append(FileDownloadRecordStore.recordKey(request.conversationId, request.fileName))
            append('\n')
            append(request.cdnUrl.orEmpty())
            append('\n')
            append(request.sourceVersion)
            append('\n')
            append(request.workspaceRequest?.generation ?: "non_vps")
            append('\n')
            append(request.workspaceRequest?.root.orEmpty())
        }
        val deferred = synchronized(lock) {
            val existing = flights[key]
            if (existing != null) {
                DplLogger.logVerbose(LOG_TAG, "artifact fetch join flight cid=${request.conversationId} fileName=${request.fileName}")
                existing
            } else {
                // Created lazily inside the lock, so no fetch work runs while the lock is held; it
                // is started after the lock is released.
                val created = fetchScope.async(start = CoroutineStart.LAZY) {
                    fetchArtifactToLocalOnce(
                        linkType = request.linkType,
                        cid = request.conversationId,
                        fileName = request.fileName,
                        root = request.root,
                        relPath = request.path,
                        cdnUrl = request.cdnUrl,
                        sourceVersion = request.sourceVersion,
                        workspaceRequest = request.workspaceRequest,
                    )
                }
                flights[key] = created
                // The identity check stops an older flight from removing a newer one that took its
                // key after completeWorkspaceRootBinding cleared the map.
                created.invokeOnCompletion {
                    synchronized(lock) {
                        if (flights[key] === created) flights.remove(key)
                    }
                }
                created
            }
        }
        // Starting is needed because of LAZY, and it has no effect when the flight is already
        // running. Cancelling this caller's await does not cancel the shared fetch in fetchScope.
        deferred.start()
        return deferred.await()
    }

    /**
     * Reads only the record store and never downloads; it returns null when no valid record
     * exists.
     */
    override fun findCachedFile(request: ArtifactFileRequest): String? =
        findCachedPath(
            cid = request.conversationId,
            fileName = request.fileName,
            cdnUrl = request.cdnUrl,
            sourceVersion = request.sourceVersion,
        )

    /**
     * Normalizes an empty CDN URL to null the same way createRequest does, so both paths query the
     * record store with the same values.
     */
    fun lookupCachedFile(
        conversationId: String,
        ref: ArtifactRef,
    ): String? = findCachedPath(
        cid = conversationId,
        fileName = ref.resolvedPath,
        cdnUrl = ref.cdnUrl?.takeIf { it.isNotEmpty() },
        sourceVersion = ref.contentVersion,
    )

    private fun findCachedPath(
        cid: String,
        fileName: String,
        cdnUrl: String?,
        sourceVersion: String,
    ): String? {
        val context = appContext ?: return null
        return FileDownloadRecordStore.findValidRecord(
            context,
            cid,
            fileName,
            cdnUrl,
            sourceVersion,
            false,
        )?.resolvedLocalPath(context)
    }

    override fun isAvailable(): Boolean = appContext != null

    /**
     * Non-VPS requests have no workspace request and are always current; otherwise the loader's
     * answer is returned.
     */
    override fun isCurrent(request: ArtifactFileRequest): Boolean =
        request.workspaceRequest?.let(WorkspaceImageLoader::isRequestCurrent) != false

    private fun commitRecord(
        context: Context,
        record: FileDownloadRecordStore.Record,
        expectedRequest: ConversationRootTracker.Request?,
    ): Boolean {
        // Non-VPS records are saved unconditionally. VPS records are saved only inside
        // runIfRequestCurrent, whose result decides whether the caller keeps the file.
        if (expectedRequest == null) {
            FileDownloadRecordStore.saveRecord(context, record)
            return true
        }
        return WorkspaceImageLoader.runIfRequestCurrent(expectedRequest) {
            FileDownloadRecordStore.saveRecord(context, record)
        }
    }

    private suspend fun syncLocalFile(
        linkType: RcLinkType,
        cid: String,
        fileName: String,
        relPath: String,
        localPath: String,
        reason: String,
        expectedRequest: ConversationRootTracker.Request?,
    ) {
        // Only VPS image files with a non-blank conversation id and relative path are pushed into
        // the workspace image memory.
        if (linkType != RcLinkType.VPS || cid.isBlank() || relPath.isBlank() || !FileTypeRegistry.isImageFile(fileName)) {
            return
        }
        // Without a workspace request there is nothing to validate the replacement against, so it
        // is skipped.
        val request = expectedRequest ?: return
        WorkspaceImageLoader.replaceMemoryFromDisk(cid, relPath, localPath, reason, request)
    }

    private companion object {
        const val LOG_TAG = "AccioWork-ArtifactFiles"
    }
}
