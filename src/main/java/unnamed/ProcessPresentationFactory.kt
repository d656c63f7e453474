package unnamed

import android.content.Context
import com.galnetra.android.app.R

/**
 * The title row of one process member: reasoning reads "Thinking" and shimmers while it runs; a tool
 * group describes its calls with the last tool's icon and shimmers while running.
 */
object ProcessPresentationFactory {
    fun create(context: Context, item: ChatItem2): ProcessPresentation = when (item) {
        is ReasoningItem -> ProcessPresentation(
            ToolIconHelper.idToDrawable(if (item.running) "thinking_streaming" else "thinking_finished"),
            context.getString(if (item.running) R.string.work_thinking else R.string.work_thinking_process),
            item.running,
        )
        is ToolAggregateGroupItem -> ProcessPresentation(
            ToolLabelFormatter.toolIconRes(item.toolNames.lastOrNull().orEmpty()),
            ToolLabelFormatter.describeCalls(context, item.toolNames, item.calls, item.running, item.lastToolArgs),
            item.running,
        )
        else -> ProcessPresentation(0, "", false)
    }
}

/** The tool group behind a process member, or null for reasoning and other members. */
fun ChatItem2.asToolItem(): ToolAggregateGroupItem? = this as? ToolAggregateGroupItem
