package unnamed

import com.galnetra.work.aichat.model.ChatItem

/**
 * 产物卡片消息。
 * 内部按类型分组：图片 → ImageStrip，文件 → FileRow 列表。
 *
 * `items`：完整分类输出 [图片 strip?, 所有文件 rows]。
 *
 * `displayItems`：items 加上显示上限。
 * - items ≤ [MAX_VISIBLE_ARTIFACTS] 时与 items 是同一个 list。
 * - items > 上限时是 items 的前 N 项截断结果。
 */
data class ArtifactCardItem(
    val roundId: String,
    val artifacts: List<ArtifactRef>,
) : ChatItem() {

    /** 完整分类结果：图片 strip + 所有文件 row。 */
    val items: List<ChatListRow> by lazy { buildItems(this) }

    /** 显示用列表：≤ [MAX_VISIBLE_ARTIFACTS] 项时直接引用 items，超过上限时截断为前 N 项。 */
    val displayItems: List<ChatListRow> by lazy { buildDisplayItems(this) }

    /** items 超过显示上限时返回 true。 */
    fun hasOverflow(): Boolean = items.size > MAX_VISIBLE_ARTIFACTS

    companion object {
        /** 卡片最多显示的条目数。 */
        const val MAX_VISIBLE_ARTIFACTS = 3

        /** 规范化 list 形态：图片放一起，后面拼文件。 */
        private fun buildItems(item: ArtifactCardItem): List<ChatListRow> {
            // Previewable file names share one image strip; all other artifacts become separate
            // file rows in their original order.
            val (images, files) = item.artifacts.partition { artifact -> FileTypeRegistry.isImageFile(artifact.fileName) }
            return buildList {
                // No strip is added without previewable files, so an empty artifact list yields no
                // rows at all.
                if (!images.isEmpty()) add(ChatListRow.ImageStrip(refs = images))
                for (file in files) add(ChatListRow.FileRow(ref = file))
            }
        }

        /** 显示镜像：≤ 上限时直接引用 items，超限时截断前 N 项。 */
        private fun buildDisplayItems(item: ArtifactCardItem): List<ChatListRow> {
            return if (item.hasOverflow()) {
                // The limit counts rows, not artifacts: ten images plus one file make two rows, so
                // nothing is cut.
                item.items.take(MAX_VISIBLE_ARTIFACTS)
            } else {
                item.items
            }
        }
    }
}
