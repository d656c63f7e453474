/*
 * Loads an artifact thumbnail by passing candidate image sources, one at a time, to the caller's
 * loadSource until one reports success. The order is the CDN URL when present, then the pending
 * workspace file path, then the resolved fallback; after a pause a second round tries all three
 * again. Each attempt has its own stage timeout, and the whole sequence is capped by a total
 * timeout.
 */
package com.galnetra.work.aichat.components.artifacts

import com.galnetra.work.aichat.components.markdown.items.image.ImageSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.ensureActive
import unnamed.MarkdownImageSource

internal class ArtifactThumbnailLoader(
    private val stageTimeoutMillis: Long = 8_000,
    private val totalTimeoutMillis: Long = 24_000,
    private val retryDelayMillis: Long = 300
) {
    suspend fun load(
        request: MarkdownImageSource,
        loadSource: suspend (ImageSource) -> Boolean
    ): Boolean {
        // A total timeout yields null, which the trailing comparison turns into false. Up to six
        // attempts at 8,000 ms each could reach 48,000 ms, so the 24,000 ms cap cuts later
        // attempts short.
        return withTimeoutOrNull(totalTimeoutMillis) {
            val cdnUrl = request.cdnUrl
            val remote = if (cdnUrl != null) ImageSource.RemoteUrl(cdnUrl) else null
            if (remote != null) {
                if (attempt { loadSource(remote) }) {
                    return@withTimeoutOrNull true
                }
            }
            if (attempt { loadSource(ImageSource.PendingVpsWorkspace(request.filePath)) }) {
                return@withTimeoutOrNull true
            }

            // The first round only tries the fallback; later rounds retry every source after a delay.
            repeat(2) { attemptIndex ->
                if (attemptIndex > 0) {
                    delay(retryDelayMillis)

                    if (remote != null) {
                        if (attempt { loadSource(remote) }) {
                            return@withTimeoutOrNull true
                        }
                    }

                    if (attempt { loadSource(ImageSource.PendingVpsWorkspace(request.filePath)) }) {
                        return@withTimeoutOrNull true
                    }
                }

                if (attempt {
                        // A null fallback counts as a failed attempt, and loadSource is not
                        // called.
                        val fallback = request.resolveFallback() ?: return@attempt false
                        // Stops here if the load was cancelled while the fallback was being
                        // resolved.
                        kotlin.coroutines.coroutineContext.ensureActive()
                        loadSource(fallback)
                    }
                ) {
                    return@withTimeoutOrNull true
                }
            }

            false
        } == true
    }

    // A stage timeout or failure counts as an unsuccessful attempt; cancellation still propagates.
    private suspend fun attempt(block: suspend () -> Boolean): Boolean {
        return try {
            // A stage timeout gives null, which becomes false.
            withTimeoutOrNull(stageTimeoutMillis) {
                block()
            } == true
        } catch (cancellation: CancellationException) {
            // Rethrown so that cancelling the caller is not mistaken for a failed attempt.
            throw cancellation
        } catch (_: Exception) {
            false
        }
    }
}
