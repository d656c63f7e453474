/*
 * Broadcasts file preview outcomes: producers call emitResult, and collectors of resultFlow get
 * each result emitted while they are subscribed.
 */
package unnamed

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

object FilePreviewResultBus {

    private val resultEvents = MutableSharedFlow<FilePreviewResult>(extraBufferCapacity = 16)
    val resultFlow: SharedFlow<FilePreviewResult> = resultEvents.asSharedFlow()

    fun emitResult(result: FilePreviewResult) {
        // tryEmit never suspends; its result is ignored, so a result is lost when slow collectors
        // have filled the 16 buffer slots.
        resultEvents.tryEmit(result)
    }

    data class FilePreviewResult(
        val conversationId: String,
        val requestId: String,
        val fileName: String,
        val success: Boolean,
        val downloadUrl: String? = null,
        val errorCode: String? = null,
        val errorMessage: String? = null,
    )
}
