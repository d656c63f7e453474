/*
 * Shows a skill item's result as code inside a collapsible row. At construction, a code viewer is
 * wrapped in a max-height scroll view and installed as the collapsible content. Each bind then
 * updates the title, the expandability and the code text.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import androidx.core.widget.NestedScrollView
import com.galnetra.work.aichat.view.CodeViewerView
import com.galnetra.work.aichat.view.CollapsibleLayout
import com.galnetra.work.aichat.view.MaxHeightNestedScrollView

class CodeBlockViewHolder(
    pageTrackInfo: PageTrackInfo,
    val collapsibleLayout: CollapsibleLayout
) : BindableViewHolder<SkillItem>(collapsibleLayout, pageTrackInfo) {

    val codeViewerView: CodeViewerView = CodeViewerView(itemView.context)

    /**
     * The views are built once per holder, so rebinding changes only their content, never the view
     * tree.
     */
    init {
        val scrollView: NestedScrollView = MaxHeightNestedScrollView(itemView.context).apply {
            addView(codeViewerView)
        }
        collapsibleLayout.setCollapseContentView(scrollView)
        collapsibleLayout.setIconRes(ToolIconHelper.toolNameToDrawable("skill"))
    }

    override fun onBind(model: SkillItem) {
        collapsibleLayout.setTitle(model.summary)
        collapsibleLayout.setExpandable(model.result.isNotEmpty())
        // The code is set even when the result is empty, so a recycled holder never keeps the
        // previous item's code.
        codeViewerView.setCode(model.result)
    }

}
