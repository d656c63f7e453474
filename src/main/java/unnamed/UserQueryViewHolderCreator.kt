/*
 * Supplies RecyclerView rows for user queries. Each call inflates the item layout without
 * attaching it, gives it full-width, wrap-content params with a 16 dp bottom gap, and wraps it in
 * a MessageUserQueryViewHolder. The holder also gets the page tracking info and the optional
 * callbacks passed to the constructor.
 */
package unnamed

import android.alibaba.support.analytics.PageTrackInfo
import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.recyclerview.base.ViewHolderCreator

/**
 * UserQueryViewHolderCreator
 *
 * Creates view holders for user query items; the copy and retry callbacks are optional.
 */
class UserQueryViewHolderCreator(
    private val onCopyText: ((String, String) -> Unit)? = null,
    private val onCopyRequestId: ((String) -> Unit)? = null,
    private val onRetry: ((UserQuery) -> Unit)? = null
) : ViewHolderCreator {

    override fun createViewHolder(
        context: Context,
        parent: ViewGroup,
        pageInfo: PageTrackInfo
    ): BindableViewHolder<*> {
        // These params replace the ones inflation took from the layout root, so every row spans
        // the parent's width and is as tall as its content.
        val layoutParams = RecyclerView.LayoutParams(
            RecyclerView.LayoutParams.MATCH_PARENT,
            RecyclerView.LayoutParams.WRAP_CONTENT
        ).apply {
            bottomMargin = AppUtils.dpToPx(16).toInt()
        }
        return MessageUserQueryViewHolder(
            LayoutInflater.from(context).inflate(
                R.layout.layout_item_user_query,
                parent,
                false
            ).also { it.layoutParams = layoutParams },
            pageInfo,
            onCopyText,
            onCopyRequestId,
            onRetry
        )
    }
}
