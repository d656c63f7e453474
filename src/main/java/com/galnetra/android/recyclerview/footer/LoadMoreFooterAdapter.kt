/*
 * Shows one full-width footer row below a RecyclerView list that is hidden, a centered spinner
 * while loading, or a centered "no more content" text. The child views and their single holder are
 * built once in the constructor and reused for every bind. setFooterState is the only place the
 * state changes. It toggles the two child views and sends the insert, change or remove
 * notification that matches the count getItemCount reports, so the row appears or disappears as
 * the state leaves or enters HIDDEN.
 */
package com.galnetra.android.recyclerview.footer

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.galnetra.android.app.R
import com.alibaba.intl.android.header.utils.ScreenUtils

/**
 * 加载更多底部提示
 */
class LoadMoreFooterAdapter(
    context: Context
) : RecyclerView.Adapter<LoadMoreFooterAdapter.FooterViewHolder>() {

    /**
     * Starts HIDDEN, so the adapter reports zero items until a visible state is set.
     */
    private var mFooterState = FooterState.HIDDEN
    private val mProgressBar: ProgressBar
    private val mNoMoreView: AppCompatTextView
    private val mFooterHolder: FooterViewHolder

    init {
        val container = FrameLayout(context)
        val paddingV = context.resources.getDimensionPixelOffset(R.dimen.dimen_standard_s2)
        container.setPadding(0, paddingV, 0, paddingV)

        //加载中
        mProgressBar = ProgressBar(context)
        val progressSize = context.resources.getDimensionPixelSize(R.dimen.dimen_standard_s5)
        val flParamProgress = FrameLayout.LayoutParams(progressSize, progressSize).apply {
            gravity = Gravity.CENTER
        }
        mProgressBar.visibility = View.GONE
        container.addView(mProgressBar, flParamProgress)

        //没有更多了
        mNoMoreView = AppCompatTextView(context).apply {
            setText(R.string.home_no_more_content)
            textSize = 14f
            setTextColor(context.resources.getColor(R.color.accio_surface_3))
            gravity = Gravity.CENTER
            visibility = View.GONE
            val padding = ScreenUtils.dp2px(16f)
            setPadding(0, padding, 0, padding)
        }
        val flParamNoMore = FrameLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT).apply {
            gravity = Gravity.CENTER
        }
        container.addView(mNoMoreView, flParamNoMore)

        // Full-span layout params let the footer stretch across every column when the host list
        // uses a staggered grid.
        val staggeredGridLayoutManager = StaggeredGridLayoutManager.LayoutParams(
            MATCH_PARENT, WRAP_CONTENT
        ).apply {
            isFullSpan = true
        }
        container.layoutParams = staggeredGridLayoutManager
        mFooterHolder = FooterViewHolder(container)
    }

    override fun onBindViewHolder(holder: FooterViewHolder, position: Int) {
        // Child visibility is already set by setFooterState, so this call with the unchanged state
        // returns at the equality check.
        setFooterState(mFooterState)
    }

    /**
     * Returns the one prebuilt holder whatever the parent or view type. This works because the
     * adapter never reports more than one item.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): FooterViewHolder {
        return mFooterHolder
    }

    fun setFooterState(state: FooterState) {
        // Setting the current state again does nothing, so the same notification never fires twice
        // in a row.
        if (mFooterState == state) return
        // A previous state of HIDDEN means the count goes from 0 to 1 and the row must be
        // inserted. Otherwise the count stays 1 and the row is updated in place.
        val firstState = mFooterState == FooterState.HIDDEN
        mFooterState = state
        when (state) {
            FooterState.HIDDEN -> {
                mProgressBar.visibility = View.GONE
                mNoMoreView.visibility = View.GONE
                // mFooterState is already HIDDEN here, so getItemCount returns 0, which matches
                // removing position 0.
                notifyItemRemoved(0)
            }
            FooterState.LOADING -> {
                mProgressBar.visibility = View.VISIBLE
                mNoMoreView.visibility = View.GONE
                if (firstState) {
                    notifyItemInserted(0)
                } else {
                    // The new state is passed as the change payload. For example, LOADING to
                    // NO_MORE marks a partial update that swaps the spinner for the text on the
                    // same row.
                    notifyItemChanged(0, state)
                }
            }
            FooterState.NO_MORE -> {
                mProgressBar.visibility = View.GONE
                mNoMoreView.visibility = View.VISIBLE
                if (firstState) {
                    notifyItemInserted(0)
                } else {
                    notifyItemChanged(0, state)
                }
            }
        }
    }

    override fun getItemCount(): Int {
        return if (mFooterState == FooterState.HIDDEN) 0 else 1
    }

    enum class FooterState {
        /**
         * 隐藏
         */
        HIDDEN,

        /**
         * 加载更多状态
         */
        LOADING,

        /**
         * 没有更多状态
         */
        NO_MORE
    }

    class FooterViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
}
