package com.galnetra.work.aichat.components.markdown.items.image

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock
import android.util.LruCache
import com.galnetra.work.aichat.filepreview.FileDownloadRecordStore
import com.galnetra.work.aichat.filepreview.FilePreviewHelper
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import unnamed.BitmapSizing
import unnamed.ImageCallbackRegistry
import unnamed.WorkspaceCacheKeys

/**
 * VPS workspace image loader with a memory cache and a disk cache.
 *
 * Concurrent requests that share a callback key are coalesced so that only one
 * disk / VPS fetch runs, and every caller that raced receives the same result.
 */
object WorkspaceImageLoader {
    private const val TAG = "AccioWork-WorkspaceImageLoader"
    /**
     * Sized in bitmap bytes through sizeOf. One 1080x1920 ARGB_8888 bitmap is 1080*1920*4 =
     * 8,294,400 bytes, so two fit in 20,971,520.
     */
    private const val MAX_CACHE_BYTES = 20 * 1024 * 1024
    /**
     * At most five waits of RETRY_DELAY_MS run between six attempts, so 1.5 s of delay on top of
     * the request time.
     */
    private const val MAX_ATTEMPTS = 6
    private const val RETRY_DELAY_MS = 300L
    private const val CACHE_ROOTS_PREFS = "workspace_image_cache_roots"

    data class LoadedImage(
        val bitmap: Bitmap,
        val localPath: String?,
    )

    data class CacheIdentity(
        val path: String,
        val sourceVersion: String,
        val sourceUrl: String? = null,
    )

    private class BitmapLruCache : LruCache<String, LoadedImage>(MAX_CACHE_BYTES) {
        override fun sizeOf(key: String, value: LoadedImage): Int {
            return value.bitmap.byteCount
        }

        override fun entryRemoved(evicted: Boolean, key: String, oldValue: LoadedImage, newValue: LoadedImage?) {
        }
    }

    private data class FetchedImage(
        val bitmap: Bitmap,
        val bytes: ByteArray,
    )

    private val memoryCache = BitmapLruCache()
    /**
     * SupervisorJob keeps one failed load from cancelling the other loads in this scope.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Guards both callback maps, the request registry, and each check-then-write on the cache and
     * disk records.
     */
    private val lock = Any()

    // --- Coalescing maps ---
    // Two independent callback maps keyed by callback key: one for the full
    // load() chain (disk + VPS) and one for the cache-only loadCached().
    private val loadCallbacks = HashMap<String, MutableList<(LoadedImage?) -> Unit>>()
    private val loadCachedCallbacks = HashMap<String, MutableList<(LoadedImage?) -> Unit>>()
    private val imageListeners = ImageCallbackRegistry<LoadedImage>()
    private val requestRegistry = ConversationRootTracker()

    private fun buildMemoryKey(
        conversationId: String,
        path: String,
        generation: Long,
    ): String = "${WorkspaceCacheKeys.keyFor(conversationId, path)}\n$generation"

    // -------------------------------------------------------------------------
    // Public API
    // -------------------------------------------------------------------------

    /**
     * Load a workspace image asynchronously, invoking [onResult] on the main
     * thread with the decoded bitmap and the resolved local disk path (if any),
     * or with null when loading fails. When [useSharedMemory] is false, decode
     * locally for the caller and skip the global memory cache.
     *
     * Guarantees:
     * - Returns immediately if the bitmap is already in memory cache (synchronous).
     * - Concurrent calls with the same callback key are coalesced: only one VPS
     *   fetch is issued, and all [onResult] callbacks are called with the same result.
     *
     * @param root   VPS project root path used for `readFileBytes`.
     * @param path   Path of the image file under [root].
     */
    fun load(
        context: Context,
        conversationId: String,
        root: String,
        path: String,
        targetWidth: Int,
        targetHeight: Int,
        useSharedMemory: Boolean = true,
        cacheIdentity: CacheIdentity? = null,
        onResult: (LoadedImage?) -> Unit,
    ) {
        // Only the application context is held across the background work, never the caller's
        // context.
        val appContext = context.applicationContext
        val effectivePath = cacheIdentity?.path ?: path
        val key = WorkspaceCacheKeys.keyFor(conversationId, effectivePath)
        val generation = getGeneration(conversationId)
        // Calls coalesce only when conversation key, generation, target size and cache identity
        // all match. After a clear bumps the generation, new calls start a fresh fetch instead of
        // joining a stale one.
        val callbackKey = "$key\n$generation\n${targetWidth}x$targetHeight\n$cacheIdentity"
        val sourceKey = WorkspaceCacheKeys.sourceKeyOf(effectivePath)

        // Fast path: already in memory — return synchronously.
        if (useSharedMemory && cacheIdentity == null) {
            // Memory entries are keyed by conversation and path only, not by target size. A hit
            // may hold a bitmap decoded for another size.
            memoryCache.get(key)?.let { cached ->
                onResult(cached)
                return
            }
        }

        // Coalesce: if a fetch for this callback key is already in-flight, just
        // register the callback so we don't issue a duplicate VPS request.
        synchronized(lock) {
            val pending = loadCallbacks[callbackKey]
            if (pending != null) {
                pending.add(onResult)
                return
            }
            loadCallbacks[callbackKey] = mutableListOf(onResult)
        }

        appScope.launch {
            // Try disk cache first — avoids VPS round-trip when bytes are present.
            var source = "none"
            var loaded: LoadedImage? =
                loadFromDiskRecord(appContext, conversationId, sourceKey, cacheIdentity, path, targetWidth, targetHeight)
            if (loaded != null) {
                source = "disk"
            } else {
                // Disk miss — fetch from VPS.
                loaded = fetchBitmapWithRetry(root, path, key.hashCode(), targetWidth, targetHeight)?.let { fetched ->
                    val recoveredFromDisk = loadFromDiskRecord(appContext, conversationId, sourceKey, cacheIdentity, path, targetWidth, targetHeight)
                    if (recoveredFromDisk != null) {
                        source = "disk_after_vps_race"
                        recoveredFromDisk
                    } else {
                        source = "vps"
                        val localPath =
                            saveBytesToDisk(
                                context = appContext,
                                conversationId = conversationId,
                                cacheFileName = sourceKey,
                                cacheIdentity = cacheIdentity,
                                sourcePath = path,
                                bytes = fetched.bytes,
                                expectedGeneration = generation,
                            )
                        LoadedImage(bitmap = fetched.bitmap, localPath = localPath)
                    }
                }
            }
            // Reject results that completed after conversation was cleared/switched.
            synchronized(lock) {
                if (!checkGeneration(conversationId, generation)) {
                    loaded = null
                }

                // Versioned loads (non-null cacheIdentity) never enter the shared cache, because its
                // key carries no version.
                val current = loaded
                if (current != null && useSharedMemory && cacheIdentity == null) {
                    putInMemoryCache(key, current, path)
                }
            }

            // Grab and remove all registered callbacks atomically, then post to main.
            val callbacks =
                synchronized(lock) {
                    // Removing the list under the lock ends coalescing for this key. Any later
                    // call starts its own fetch, and every callback added before this point gets
                    // this result.
                    loadCallbacks.remove(callbackKey) ?: mutableListOf()
                }
            // Callbacks always run on the main thread, including when the result is null.
            withContext(Dispatchers.Main) {
                callbacks.forEach { cb -> cb(loaded) }
            }
        }
    }

    fun loadCached(
        context: Context,
        conversationId: String,
        path: String,
        targetWidth: Int,
        targetHeight: Int,
        useSharedMemory: Boolean = true,
        cacheIdentity: CacheIdentity? = null,
        onResult: (LoadedImage?) -> Unit,
    ) {
        val appContext = context.applicationContext
        val effectivePath = cacheIdentity?.path ?: path
        val key = WorkspaceCacheKeys.keyFor(conversationId, effectivePath)
        val sourceKey = WorkspaceCacheKeys.sourceKeyOf(effectivePath)
        val generation = getGeneration(conversationId)
        val callbackKey = "$key\n$generation\n${targetWidth}x$targetHeight\n$cacheIdentity"
        // Fast path: already in memory — return synchronously.
        if (useSharedMemory && cacheIdentity == null) {
            memoryCache.get(key)?.let { cached ->
                onResult(cached)
                return
            }
        }
        // Coalesce only with other loadCached calls for the same callback key.
        synchronized(lock) {
            // This map is separate from loadCallbacks, so a load() and a loadCached() for the same
            // key each run their own work.
            val pending = loadCachedCallbacks[callbackKey]
            if (pending != null) {
                pending.add(onResult)
                return
            }
            loadCachedCallbacks[callbackKey] = mutableListOf(onResult)
        }
        appScope.launch {
            val cached =
                    loadFromDiskRecord(appContext, conversationId, sourceKey, cacheIdentity, path, targetWidth, targetHeight)
            // Run generation check once before touching memory cache.
            // If disk read/decode crossed a switch, ignore late result.
            val filteredCached = synchronized(lock) {
                val current = if (checkGeneration(conversationId, generation)) {
                    cached
                } else {
                    null
                }
                if (current != null && useSharedMemory && cacheIdentity == null) {
                    putInMemoryCache(key, current, path)
                }
                current
            }
            val callbacks = synchronized(lock) { loadCachedCallbacks.remove(callbackKey) ?: mutableListOf() }
            withContext(Dispatchers.Main) {
                callbacks.forEach { cb -> cb(filteredCached) }
            }
        }
    }

    fun observeImage(
        conversationId: String,
        path: String,
        onUpdate: (LoadedImage) -> Unit,
    ): () -> Unit {
        val generation = getGeneration(conversationId)
        // The subscription key includes the current generation. After a clear, the listeners are
        // dropped and publishes use the new generation, so callers must subscribe again.
        return imageListeners.subscribe(buildMemoryKey(conversationId, path, generation), onUpdate)
    }

    /**
     * Return the image cached in memory for [path],
     * or null if not present in the LRU cache.
     */
    fun getCachedImage(
        conversationId: String,
        path: String,
    ): LoadedImage? {
        val key = WorkspaceCacheKeys.keyFor(conversationId, path)
        val cached = memoryCache.get(key)
        return cached
    }

    // -------------------------------------------------------------------------
    // Private — disk cache
    // -------------------------------------------------------------------------

    /**
     * Try to read and decode the image from the disk cache.
     * Returns the image with its file path when the file exists and decodes successfully, null otherwise.
     * A record whose file fails to decode is removed.
     * Called on IO thread.
     */
    private fun loadFromDiskRecord(
        context: Context,
        conversationId: String,
        cacheFileName: String,
        cacheIdentity: CacheIdentity?,
        path: String,
        targetWidth: Int,
        targetHeight: Int,
    ): LoadedImage? {
        // Blank conversation ids never read from or write to the disk cache.
        if (conversationId.isBlank()) return null
        val record =
            FileDownloadRecordStore.findValidRecord(
                context = context,
                conversationId = conversationId,
                fileName = cacheFileName,
                expectedUrl = cacheIdentity?.sourceUrl,
                expectedSourceVersion = cacheIdentity?.sourceVersion,
            )
        if (record == null) return null
        val localFile = record.resolvedLocalFile(context)
        val bitmap = decodeFile(localFile.absolutePath, targetWidth, targetHeight)
        if (bitmap != null) {
            return LoadedImage(bitmap = bitmap, localPath = localFile.absolutePath)
        }
        // The record is dropped so the next load falls through to a VPS fetch instead of failing
        // on the same file again.
        FileDownloadRecordStore.removeRecord(
            context = context,
            conversationId = conversationId,
            fileName = cacheFileName,
        )
        return null
    }

    /**
     * Save raw VPS bytes into the file-preview cache for disk persistence.
     * Returns the absolute file path on success, null on failure.
     * Called on IO thread.
     */
    private fun saveBytesToDisk(
        context: Context,
        conversationId: String,
        cacheFileName: String,
        cacheIdentity: CacheIdentity?,
        sourcePath: String,
        bytes: ByteArray,
        expectedGeneration: Long,
    ): String? {
        if (conversationId.isBlank()) return null
        // Reject writes from a request started before last clear/switch.
        if (!checkGeneration(conversationId, expectedGeneration)) {
            return null
        }
        val fileName =
            if (cacheIdentity == null) {
                // The generation is part of the file name, so files from different generations
                // never share a name.
                WorkspaceCacheKeys.diskNameFor(conversationId, cacheFileName, expectedGeneration)
            } else {
                WorkspaceCacheKeys.diskNameForVersion(conversationId, cacheFileName, cacheIdentity.sourceVersion, expectedGeneration)
            }
        val saveResult =
            FilePreviewHelper.saveBytes(
                context = context,
                fileName = fileName,
                bytes = bytes,
            )
        val file = saveResult.file?.takeIf { it.exists() }
        if (file != null) {
            val downloadedAt = System.currentTimeMillis()
            // The record is saved under the same lock that clearConversation takes, so a clear
            // cannot fall between the check above and the save.
            synchronized(lock) {
                // A clear can run while the file is being written, so the generation is checked
                // again under the lock. On a mismatch the new file is deleted and no record is
                // saved.
                if (!requestRegistry.isGenerationCurrent(conversationId, expectedGeneration)) {
                    runCatching { file.delete() }
                    return null
                }
                FileDownloadRecordStore.saveRecord(
                    context = context,
                    record =
                        FileDownloadRecordStore.createRecord(
                            conversationId = conversationId,
                            fileName = cacheFileName,
                            localPath = file.absolutePath,
                            downloadUrl = cacheIdentity?.sourceUrl.orEmpty(),
                            sourceVersion = cacheIdentity?.sourceVersion.orEmpty(),
                            mimeType = FilePreviewHelper.getMimeType(sourcePath),
                            downloadedAt = downloadedAt,
                            size = file.length(),
                        ),
                )
            }
            return file.absolutePath
        }
        return null
    }

    // -------------------------------------------------------------------------
    // Private — memory cache
    // -------------------------------------------------------------------------

    private fun putInMemoryCache(
        key: String,
        image: LoadedImage,
        localPath: String,
    ): Boolean {
        // LruCache trims down to its max size after a put, so an entry larger than the whole cache
        // would evict every entry, itself included. Such images are not cached.
        if (!BitmapSizing.fits(image.bitmap.byteCount, MAX_CACHE_BYTES)) {
            return false
        }
        memoryCache.put(key, image)
        return true
    }

    suspend fun replaceMemoryFromDisk(
        conversationId: String,
        path: String,
        localPath: String,
        reason: String,
        expectedRequest: ConversationRootTracker.Request,
    ): Boolean =
        withContext(Dispatchers.IO) {
            val key = WorkspaceCacheKeys.keyFor(conversationId, path)
            if (!isRequestCurrent(expectedRequest)) {
                return@withContext false
            }
            val bitmap = decodeFile(localPath, 0, 0)
            if (bitmap == null) {
                // Eviction runs only while the request is current, so it cannot remove an entry
                // put there after a switch.
                runIfRequestCurrent(expectedRequest) {
                    evictMemoryEntry(conversationId, path, "${reason}_decode_failed")
                }
                return@withContext false
            }
            val replaced = LoadedImage(
                bitmap = bitmap,
                localPath = localPath,
            )
            var putApplied = false
            // The put runs under the lock together with the request check, so it cannot land after
            // releaseBinding or clearConversation has emptied the cache.
            val rootStillCurrent = runIfRequestCurrent(expectedRequest) {
                putApplied = putInMemoryCache(key, replaced, path)
            }
            if (!rootStillCurrent) {
                return@withContext false
            }
            withContext(Dispatchers.Main) {
                // The request is checked again on main, because a switch may happen between the
                // put and this dispatch.
                if (isRequestCurrent(expectedRequest)) {
                    imageListeners.publish(buildMemoryKey(conversationId, path, expectedRequest.generation), replaced)
                }
            }
            // True only when the cache took the bitmap. Listeners are still notified when the size
            // check rejected it.
            putApplied
        }

    fun runIfRequestCurrent(
        request: ConversationRootTracker.Request,
        action: () -> Unit,
    ): Boolean = synchronized(lock) {
        if (!requestRegistry.isRequestCurrent(request)) {
            return@synchronized false
        }
        action()
        true
    }

    /** Remove only one memory cache entry without touching disk cache. */
    fun evictMemoryEntry(
        conversationId: String,
        path: String,
        reason: String = "unspecified",
    ) {
        val key = WorkspaceCacheKeys.keyFor(conversationId, path)
        memoryCache.remove(key)
    }

    fun unbindRoot(
        context: Context,
        conversationId: String,
        root: String,
    ): Boolean {
        // Returns false when no binding was released or when it was superseded before it was
        // persisted.
        val binding = releaseBinding(context, conversationId, root) ?: return false
        return persistBinding(context, binding)
    }

    fun beginRequest(
        conversationId: String,
        root: String,
    ): ConversationRootTracker.Request = synchronized(lock) {
        requestRegistry.snapshot(conversationId, root)
    }

    fun persistBinding(context: Context, binding: ConversationRootTracker.Binding): Boolean {
        val appContext = context.applicationContext
        return synchronized(lock) {
            // A binding superseded by a later release or commit is rejected and changes nothing.
            if (!requestRegistry.isBindingCurrent(binding)) {
                false
            } else {
                // The old root's disk records are dropped before the new root is stored, so files
                // fetched under the previous root are not reused.
                FileDownloadRecordStore.removeConversation(appContext, binding.conversationId)
                appContext.getSharedPreferences(CACHE_ROOTS_PREFS, Context.MODE_PRIVATE)
                    .edit()
                    .putString(binding.conversationId, binding.root)
                    .apply()
                requestRegistry.release(binding)
            }
        }
    }

    fun releaseBinding(context: Context, conversationId: String, root: String): ConversationRootTracker.Binding? {
        val appContext = context.applicationContext
        if (conversationId.isBlank() || root.isBlank()) {
            return null
        }
        // "/a/" and "/a" map to the same root key.
        val rootKey = root.trimEnd('/')
        val savedRoot = appContext.getSharedPreferences(CACHE_ROOTS_PREFS, Context.MODE_PRIVATE)
            .getString(conversationId, null)
        val binding =
            synchronized(lock) {
                val binding = requestRegistry.bind(conversationId, rootKey, savedRoot) ?: run {
                    return null
                }
                // The trailing newline keeps conversation "ab" from matching keys of conversation
                // "abc". Only keys that start with the id and a newline are removed.
                val scopePrefix = "$conversationId\n"
                val scopedMemoryKeys = memoryCache.snapshot().keys.filter { it.startsWith(scopePrefix) }
                scopedMemoryKeys.forEach { memoryCache.remove(it) }
                imageListeners.clear(scopePrefix)
                binding
            }
        return binding
    }

    private fun getGeneration(conversationId: String): Long = synchronized(lock) {
        requestRegistry.generationOf(conversationId)
    }

    internal fun clearConversation(
        context: Context,
        conversationId: String,
        reason: String,
    ) {
        if (conversationId.isBlank()) return
        synchronized(lock) {
            // The generation moves first, under the lock, so every in-flight load and save sees a
            // mismatch once this block ends.
            requestRegistry.advanceGeneration(conversationId)
            val scopePrefix = "$conversationId\n"
            val scopedMemoryKeys = memoryCache.snapshot().keys.filter { it.startsWith(scopePrefix) }
            scopedMemoryKeys.forEach { memoryCache.remove(it) }
            imageListeners.clear(scopePrefix)
            // Disk records are removed inside the same lock, so a save that passed its generation
            // check cannot add a record after this.
            FileDownloadRecordStore.removeConversation(context.applicationContext, conversationId)
        }
    }

    /**
     * True when the conversation's current generation still matches this callback's generation.
     * Used to drop stale async results from previous conversation context.
     */
    private fun checkGeneration(
        conversationId: String,
        generation: Long,
    ): Boolean = synchronized(lock) {
        requestRegistry.isGenerationCurrent(conversationId, generation)
    }

    fun isRequestCurrent(request: ConversationRootTracker.Request): Boolean = synchronized(lock) {
        requestRegistry.isRequestCurrent(request)
    }

    // -------------------------------------------------------------------------
    // Private — VPS fetch with retry
    // -------------------------------------------------------------------------

    /**
     * Fetch the image bytes from the VPS, making up to [MAX_ATTEMPTS] attempts
     * with [RETRY_DELAY_MS] between them. Returns null once the attempts run out
     * or when the fetched bytes do not decode.
     */
    private suspend fun fetchBitmapWithRetry(
        root: String,
        path: String,
        keyHash: Int,
        targetWidth: Int,
        targetHeight: Int,
    ): FetchedImage? {
        var lastError = "unknown"
        // Only a failed or empty read is retried. Bytes that arrive but do not decode return null
        // at once.
        repeat(MAX_ATTEMPTS) { attempt ->
            val result = AccioWorkRuntime.instance.getManagerForLink(RcLinkType.VPS)
                .workspaceClient
                .readFileBytes(root = root, path = path)
            val bytes = result.getOrNull()
            if (bytes == null) {
                lastError = result.exceptionOrNull()?.message ?: "readFileBytes failed"
            } else if (bytes.isEmpty()) {
                lastError = "empty bytes"
            } else {
                val bitmap = decodeBytes(bytes, targetWidth, targetHeight)
                if (bitmap != null) {
                    return FetchedImage(bitmap = bitmap, bytes = bytes)
                }
                return null
            }
            // No wait after the final attempt.
            if (attempt < MAX_ATTEMPTS - 1) {
                delay(RETRY_DELAY_MS)
            }
        }
        return null
    }

    // -------------------------------------------------------------------------
    // Private — decode helper
    // -------------------------------------------------------------------------

    private fun decodeBytes(
        bytes: ByteArray,
        targetWidth: Int,
        targetHeight: Int,
    ): Bitmap? {
        val bounds =
            BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
        runCatching {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
        } // returns null because inJustDecodeBounds=true; runCatching guards against malformed input throwing
        // Non-positive bounds mean the data is not a decodable image, or decoding the bounds
        // threw.
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null
        }
        val opts =
            BitmapFactory.Options().apply {
                // The sample size is also capped by MAX_CACHE_BYTES, so a decoded bitmap can
                // normally pass the fit check in putInMemoryCache.
                inSampleSize =
                    BitmapSizing.sampleSize(
                        width = bounds.outWidth,
                        height = bounds.outHeight,
                        maxWidth = targetWidth,
                        maxHeight = targetHeight,
                        maxBytes = MAX_CACHE_BYTES,
                    )
            }
        return runCatching {
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, opts)
        }.getOrNull()
    }

    /** Load and decode a Bitmap from a local file path. */
    private fun decodeFile(
        path: String,
        targetWidth: Int,
        targetHeight: Int,
    ): Bitmap? {
        val bounds =
            BitmapFactory.Options().apply {
                inJustDecodeBounds = true
            }
        runCatching { BitmapFactory.decodeFile(path, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            return null
        }
        val opts =
            BitmapFactory.Options().apply {
                inSampleSize =
                    BitmapSizing.sampleSize(
                        width = bounds.outWidth,
                        height = bounds.outHeight,
                        maxWidth = targetWidth,
                        maxHeight = targetHeight,
                        maxBytes = MAX_CACHE_BYTES,
                    )
            }
        return runCatching { BitmapFactory.decodeFile(path, opts) }.getOrNull()
    }
}
