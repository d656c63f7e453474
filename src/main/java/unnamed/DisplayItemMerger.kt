/*
 * Chooses which chat display items get their mergeKey marked. collectMergeKeys walks the items in
 * order and keeps two candidate keys in Ref holders that updateMergeKeys rewrites: the latest
 * candidate of any kind, and the latest timed AI message. lastTextStepIndex decides whether a tool
 * group counts as a candidate. Official video outcome rows are added to the result as soon as they
 * are met. The result therefore holds those rows plus at most the two tracked keys.
 */
package unnamed

import com.galnetra.work.aichat.model.DisplayItem
import com.galnetra.work.aichat.model.ToolBlockStep
import kotlin.jvm.internal.Ref

object DisplayItemMerger {

    /** 从后往前查找最后一个非空白文本步骤的下标；先遇到工具步骤时返回 null。 */
    fun lastTextStepIndex(steps: List<ToolBlockStep>): Int? {
        // The scan runs backwards from the end and skips Reasoning steps. A Tool step found before
        // any non-blank Content step stops the search. Example: [Tool, Content("ok"), Reasoning]
        // gives 1, while [Content("hi"), Tool] gives null.
        for (index in steps.indices.reversed()) {
            when (val step = steps[index]) {
                is ToolBlockStep.Content -> if (!step.text.isBlank()) return index
                is ToolBlockStep.Reasoning -> Unit
                is ToolBlockStep.Tool -> return null
            }
        }
        // An empty list, or one holding only reasoning or blank content, also gives null.
        return null
    }

    private fun updateMergeKeys(
        toolGroupBeforeThinking: Ref.ObjectRef<String?>,
        toolGroupAfterThinking: Ref.ObjectRef<String?>,
        seenToolCalls: Ref.BooleanRef,
        candidate: String,
        hasAnwserText: Boolean,
    ) {
        // Every candidate replaces the "before" key.
        toolGroupBeforeThinking.element = candidate
        // A timed candidate also becomes the "after" key. An untimed candidate clears "after" only
        // if tool calls were seen since the previous candidate; otherwise "after" is left as it
        // was.
        if (hasAnwserText) {
            toolGroupAfterThinking.element = candidate
        } else if (seenToolCalls.element) {
            toolGroupAfterThinking.element = null
        }
        // Clearing the flag here means only tool calls that come after this candidate can affect
        // the next one.
        seenToolCalls.element = false
    }

    /**
     * 遍历 displayItems，收集 mergeKey：
     * - 最后一个候选项（含最终文本的工具组、非空 AI 消息）的 mergeKey
     * - 最后一个带耗时的 AI 消息的 mergeKey；其后出现工具调用且下一个候选项无耗时则清除
     * - 官方视频结果行的 mergeKey
     */
    fun collectMergeKeys(displayItems: List<DisplayItem>): Set<String> {
        val result = mutableSetOf<String>()
        val toolGroupBeforeThinking = Ref.ObjectRef<String?>()
        val toolGroupAfterThinking = Ref.ObjectRef<String?>()
        var seenToolCalls = Ref.BooleanRef()
        for (displayItem in displayItems) {
            when (displayItem) {
                is DisplayItem.ToolGroup -> {
                    // The flag is set from the leader's tool calls even when the group does not
                    // become a candidate.
                    if (displayItem.leader.toolCalls.orEmpty().isNotEmpty()) {
                        seenToolCalls.element=true
                    }
                    // Tool groups always pass hasAnwserText = false, so they can clear the "after"
                    // key but never set it.
                    if (lastTextStepIndex(displayItem.steps) != null && !displayItem.leader.isVideoSubmitAckRow) {
                        updateMergeKeys(
                            toolGroupBeforeThinking = toolGroupBeforeThinking,
                            toolGroupAfterThinking = toolGroupAfterThinking,
                            seenToolCalls = seenToolCalls,
                            candidate = displayItem.leader.mergeKey,
                            hasAnwserText = false,
                        )
                    }
                }

                is DisplayItem.AIContent -> {
                    val aiMsg = displayItem.msg

                    when {
                        // Reasoning segments, video ack rows and AI messages carrying tool calls
                        // are skipped entirely. They do not set seenToolCalls either.
                        aiMsg.isReasoningDisplaySegment || aiMsg.isVideoSubmitAckRow -> Unit
                        aiMsg.toolCalls.orEmpty().isNotEmpty() -> Unit
                        else -> {
                            val trimmedContent = aiMsg.content.trim()
                            // A placeholder such as empty text or "Thinking..." with no
                            // attachments is skipped through continue, so the tracked keys and the
                            // flag stay as they were.
                            val isThinking = trimmedContent.isEmpty() || trimmedContent == "Thinking..."
                            if (isThinking && aiMsg.attachments.isNullOrEmpty()) {
                                continue
                            }
                            if (aiMsg.isOfficialVideoOutcomeRow) {
                                result.add(aiMsg.mergeKey)
                            }
                            // A null timeCost becomes -1, which counts as untimed, while a
                            // timeCost of 0 counts as timed. Example: A (timeCost 3) gives before
                            // = A and after = A. Then tool group T with tool calls and text gives
                            // before = T and after = null, so the result is {T}.
                            updateMergeKeys(
                                toolGroupBeforeThinking = toolGroupBeforeThinking,
                                toolGroupAfterThinking = toolGroupAfterThinking,
                                seenToolCalls = seenToolCalls,
                                candidate = aiMsg.mergeKey,
                                hasAnwserText = (aiMsg.timeCost ?: -1) >= 0,
                            )

                        }
                    }
                }

                else -> Unit
            }

        }
        // When the last candidate was timed, both holders carry the same key, and the set keeps
        // only one copy.
        toolGroupAfterThinking.element?.let { result.add(it) }
        toolGroupBeforeThinking.element?.let { result.add(it) }
        return result
    }
}
