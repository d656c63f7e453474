package unnamed

import com.galnetra.work.aichat.components.artifacts.ArtifactExtractor
import com.galnetra.work.aichat.model.DisplayItem
import com.galnetra.work.aichat.model.ToolBlockStep

/**
 * The files a round produced: paths named in its tool calls' arguments and in its tool results,
 * in message order. A path met again keeps its latest ref, at the place of its first mention.
 */
object ArtifactCollector {

    fun collect(displayItems: List<DisplayItem>): List<ArtifactRef> {
        val byPath = LinkedHashMap<String, ArtifactRef>()
        for (item in displayItems) {
            if (item !is DisplayItem.ToolGroup) continue
            val refs = ArtifactExtractor.extractFromToolCalls(item.leader) +
                item.steps.filterIsInstance<ToolBlockStep.Tool>()
                    .mapNotNull { it.result }
                    .flatMap { ArtifactExtractor.extractFromToolResult(it) }
            refs.forEach { byPath[it.resolvedPath] = it }
        }
        return byPath.values.toList()
    }
}
