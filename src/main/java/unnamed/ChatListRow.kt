/*
 * Chat list rows are either a strip of several images or one file.
 */
package unnamed

sealed class ChatListRow {
    /** 多张图片横向排版条。 */
    data class ImageStrip(val refs: List<ArtifactRef>) : ChatListRow()

    /** 单个文件行。 */
    data class FileRow(val ref: ArtifactRef) : ChatListRow()
}
