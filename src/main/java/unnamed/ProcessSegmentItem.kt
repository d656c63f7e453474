/*
 * Groups a run of process members into one chat item whose render key comes from the first
 * member's itemKey, and pushes the item's context down to every member that is itself a ChatItem.
 * lastMember chooses the member that represents the segment: while the segment is open, the last
 * member for which isInProgress holds; otherwise, or if none does, the last member that is not a
 * SecondaryProcessMember, and failing that the plain last member.
 */
package unnamed

import com.galnetra.work.aichat.model.ChatItem
import com.galnetra.work.aichat.model.ItemContext

/**
 * 一段连续的过程区，由若干过程成员组成。
 */
data class ProcessSegmentItem(
    /** 段内成员。 */
    val members: List<ChatItem2>,

    /** true = 段已关闭。 */
    val closed: Boolean,

    /** true = 显示加载点。 */
    val showsLoadingDots: Boolean = false,
) : ChatItem() {

    init {
        // The key is computed once at construction; with an empty members list firstOrNull yields
        // null and the key becomes "process_segment:null".
        renderKey = buildString {
            append("process_segment:")
            append(members.firstOrNull()?.itemKey())
        }
    }

    override val cardType: String = "process_segment"

    override val cardSource: String = "cot"

    /** 曝光内容键，取 renderKey，为空时返回空串。 */
    override val exposureContentKey: String
        get() = renderKey ?: ""

    /** 设置时同步给属于 [ChatItem] 的成员。 */
    override var itemContext: ItemContext
        get() = super.itemContext
        set(value) {
            // The base value is stored first so the getter already returns the new context when
            // members are updated; members that are not ChatItem are left untouched.
            super.itemContext = value
            for (member in memberList) {
                if (member is ChatItem) {
                    member.itemContext = value
                }
            }
        }

    val memberList: List<ChatItem2>
        get() = members

    /**
     * 未关闭时优先取最后一个进行中的成员；否则取最后一个非 [SecondaryProcessMember] 成员，
     * 都没有时取最后一个成员。
     */
    fun lastMember(): ChatItem2 {
        if (!closed) {
            val inProgress = memberList.lastOrNull { isInProgress(it) }
            if (inProgress != null) {
                return inProgress
            }
        }
        // The final last() throws NoSuchElementException on an empty list, so callers need at
        // least one member.
        return memberList.lastOrNull { it !is SecondaryProcessMember } ?: memberList.last()
    }
}
