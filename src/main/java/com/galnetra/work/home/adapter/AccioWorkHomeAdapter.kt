/*
 * Renders a home screen task list as one flat RecyclerView list of sealed RowItem rows: agent
 * headers, group headers, task rows, show-more toggles, loading and empty placeholders, and a
 * load-more footer. The caller passes a new list to the ListAdapter, and DiffCallback decides
 * which rows are the same item and which must be rebound. getItemViewType maps each row kind to a
 * view type. onCreateViewHolder inflates the layout for that type and, in sidebar style, adjusts
 * padding, height and the plus icon once. onBindViewHolder sends the row to its holder, which
 * wires clicks to Callbacks, and the header lookup helpers walk upward from a position.
 */
package com.galnetra.work.home.adapter

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.image.RoundImageView
import com.galnetra.work.home.util.AccioWorkAvatarLoader
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.runtime.vo.ConversationVO

/**
 * 首页任务列表 Adapter：分组头 + 任务行。
 */
class AccioWorkHomeAdapter(
    private val callbacks: Callbacks,
    private val sidebarStyle: Boolean = false
) : ListAdapter<AccioWorkHomeAdapter.RowItem, RecyclerView.ViewHolder>(DiffCallback) {

    /**
     * One view type per RowItem subclass. VIEW_TYPE_EMPTY also serves as the fallback layout in
     * onCreateViewHolder for any value not listed there.
     */
    companion object {
        const val VIEW_TYPE_AGENT_HEADER = 0
        const val VIEW_TYPE_TASK = 1
        const val VIEW_TYPE_EMPTY = 2
        const val VIEW_TYPE_SHOW_MORE = 3
        const val VIEW_TYPE_GROUP_HEADER = 4
        const val VIEW_TYPE_GROUP_LOADING = 5
        const val VIEW_TYPE_LOAD_MORE_FOOTER = 6
        const val VIEW_TYPE_LOADING = 7
        const val VIEW_TYPE_EMPTY_TASKS = 8
    }

    /**
     * Holders set listeners during bind, and those listeners capture the row being bound, so each
     * click reports the data of the row last bound to that view.
     */
    interface Callbacks {
        fun onHeaderClick(agent: AgentVO)
        fun onPlusClick(agent: AgentVO)
        fun onTaskClick(task: ConversationVO)
        /** 项目分组 [+] 按钮：传 groupKey + 默认 agentId */
        fun onPlusClickForProject(groupKey: String, defaultAgentId: String?)
        /**
         * isShowLess is the state of the row that was clicked, so true means the group is expanded
         * and the user asked to collapse it.
         */
        fun onShowMoreClick(groupKey: String, isShowLess: Boolean)
        fun onGroupHeaderClick(groupKey: String)
        /** 任务行 📌 点击 */
        fun onPinClick(task: ConversationVO)
        /** 加载更多出错后重试 */
        fun onLoadMoreRetryClick()
    }

    // ── 行数据模型 ──

    sealed class RowItem {
        /**
         * isFirst picks a top margin of 0 or 8dp. collapsible decides whether a click on the row
         * calls onHeaderClick or onPlusClick. count appears as a badge only when it is greater
         * than zero.
         */
        data class Header(
            val agent: AgentVO,
            val isFirst: Boolean,
            val collapsible: Boolean,
            val expanded: Boolean,
            val showPlusButton: Boolean = true,
            val count: Int = 0
        ) : RowItem()

        /**
         * hasPermission takes precedence over streaming and unread when choosing the status
         * indicator. showAvatar is used only when the row is not pinned and agent is non-null.
         */
        data class Task(
            val task: ConversationVO,
            val pinned: Boolean,
            val hasPermission: Boolean = false,
            val streaming: Boolean = false,
            val unread: Boolean = false,
            val showAvatar: Boolean = false,
            val agent: AgentVO? = null
        ) : RowItem()

        /**
         * groupKey is the diff identity, so toggling between show more and show less rebinds the
         * same row instead of replacing it.
         */
        data class ShowMore(
            val groupKey: String,
            val label: String,
            val isShowLess: Boolean = false
        ) : RowItem()

        /**
         * defaultAgentId is not shown; it is only forwarded with groupKey when the plus button is
         * clicked.
         */
        data class GroupHeader(
            val groupKey: String,
            val label: String,
            val isFirst: Boolean,
            val expanded: Boolean,
            val showFolderIcon: Boolean = false,
            val showPlusButton: Boolean = false,
            val defaultAgentId: String? = null,
            val count: Int = 0
        ) : RowItem()

        /**
         * Both identity and content depend on groupKey alone, so a placeholder with the same key
         * is never rebound.
         */
        data class GroupLoading(val groupKey: String) : RowItem()

        /**
         * Any two footers count as the same item, so a mode change rebinds the one existing
         * footer.
         */
        data class LoadMoreFooter(val mode: LoadMoreMode) : RowItem()

        /**
         * Singleton rows that carry no data; their holders are never bound.
         */
        data object Loading : RowItem()
        data object Empty : RowItem()
        data object EmptyTasks : RowItem()
    }

    // ── 行定位工具方法 ──

    /** 从 [position] 向上查找最近一个分组头（AgentHeader 或 GroupHeader）的 position */
    fun findHeaderPosition(position: Int): Int? {
        // Out-of-range positions, including RecyclerView.NO_POSITION (-1), return null before
        // getItem can throw.
        if (position < 0 || position >= itemCount) return null
        // The walk includes the start position, so a header returns its own position. For rows
        // [Header@0, GroupHeader@3, Task@5], position 5 gives 3, the nearest header of either
        // kind. The cost grows with the distance to the header.
        for (pos in position downTo 0) {
            val item = getItem(pos)
            if (item is RowItem.Header || item is RowItem.GroupHeader) return pos
        }
        // Reached when no header sits above the row, for example when a Loading or Empty row is
        // first in the list.
        return null
    }

    /** 获取 [position] 所属分组头的 RowItem（Header 或 GroupHeader） */
    fun getHeaderItem(position: Int): RowItem? {
        // Returns the header row itself, either a Header or a GroupHeader, so callers must check
        // which kind they got.
        val headerPos = findHeaderPosition(position)
        return if (headerPos != null) getItem(headerPos) else null
    }

    /** 获取 [position] 所属的 Agent 分组头（仅 Header） */
    fun getAgentHeaderItem(position: Int): RowItem.Header? {
        // Returns null when no agent header sits above the row, even if a GroupHeader does.
        val headerPos = findAgentHeaderPosition(position) ?: return null
        return getItem(headerPos) as? RowItem.Header
    }

    /** 仅查找 AgentHeader 位置（不包含 GroupHeader） */
    fun findAgentHeaderPosition(position: Int): Int? {
        if (position < 0 || position >= itemCount) return null
        // GroupHeaders are skipped. For rows [Header@0, GroupHeader@1, Task@2], position 2 gives
        // 0, unlike findHeaderPosition, which gives 1.
        for (pos in position downTo 0) {
            if (getItem(pos) is RowItem.Header) return pos
        }
        return null
    }

    /**
     * A when expression over a sealed class must cover every subclass, so adding a RowItem kind
     * will not compile until it is mapped here and in onBindViewHolder.
     */
    override fun getItemViewType(position: Int): Int {
        return when (getItem(position)) {
            is RowItem.Header -> VIEW_TYPE_AGENT_HEADER
            is RowItem.Task -> VIEW_TYPE_TASK
            is RowItem.ShowMore -> VIEW_TYPE_SHOW_MORE
            is RowItem.GroupHeader -> VIEW_TYPE_GROUP_HEADER
            is RowItem.GroupLoading -> VIEW_TYPE_GROUP_LOADING
            is RowItem.LoadMoreFooter -> VIEW_TYPE_LOAD_MORE_FOOTER
            is RowItem.Loading -> VIEW_TYPE_LOADING
            is RowItem.Empty -> VIEW_TYPE_EMPTY
            is RowItem.EmptyTasks -> VIEW_TYPE_EMPTY_TASKS
        }
    }

    /**
     * The casts rely on getItemViewType and onCreateViewHolder pairing each row kind with its
     * holder class. Changing one without the other would throw ClassCastException here.
     */
    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val item = getItem(position)) {
            is RowItem.Header -> (holder as AgentHeaderViewHolder).bind(item, callbacks)
            is RowItem.Task -> (holder as TaskViewHolder).bind(item, callbacks)
            is RowItem.ShowMore -> (holder as ShowMoreViewHolder).bind(item, callbacks)
            is RowItem.GroupHeader -> (holder as GroupHeaderViewHolder).bind(item, callbacks)
            is RowItem.GroupLoading -> { /* no-op */ }
            is RowItem.LoadMoreFooter -> (holder as LoadMoreFooterViewHolder).bind(item, callbacks)
            is RowItem.Loading -> { /* no-op */ }
            is RowItem.Empty -> { /* no-op */ }
            is RowItem.EmptyTasks -> { /* no-op */ }
        }
        // sidebar 模式下清除分组头行的上边距
        if (sidebarStyle && (holder is AgentHeaderViewHolder || holder is GroupHeaderViewHolder)) {
            // This runs after the header bind methods set an 8dp top margin on non-first rows, so
            // in sidebar style it overrides them back to 0. The order matters.
            val params = holder.itemView.layoutParams as? ViewGroup.MarginLayoutParams
            params?.topMargin = 0
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // The else branch handles VIEW_TYPE_EMPTY and any unlisted value.
        val holder = when (viewType) {
            VIEW_TYPE_AGENT_HEADER -> AgentHeaderViewHolder(
                inflater.inflate(R.layout.item_work_home_agent_header, parent, false)
            )
            VIEW_TYPE_TASK -> TaskViewHolder(
                inflater.inflate(R.layout.item_work_home_task_row, parent, false)
            )
            VIEW_TYPE_SHOW_MORE -> ShowMoreViewHolder(
                inflater.inflate(R.layout.item_work_home_show_more, parent, false)
            )
            VIEW_TYPE_GROUP_HEADER -> GroupHeaderViewHolder(
                inflater.inflate(R.layout.item_work_home_group_header, parent, false)
            )
            VIEW_TYPE_GROUP_LOADING -> GroupLoadingViewHolder(
                inflater.inflate(R.layout.item_work_home_group_loading, parent, false)
            )
            VIEW_TYPE_LOAD_MORE_FOOTER -> LoadMoreFooterViewHolder(
                inflater.inflate(R.layout.item_agent_conv_footer, parent, false)
            )
            VIEW_TYPE_LOADING -> LoadingViewHolder(
                inflater.inflate(R.layout.item_work_home_loading, parent, false)
            )
            VIEW_TYPE_EMPTY_TASKS -> EmptyTasksViewHolder(
                inflater.inflate(R.layout.item_work_home_empty_tasks, parent, false)
            )
            else -> EmptyViewHolder(
                inflater.inflate(R.layout.item_work_home_empty, parent, false)
            )
        }

        // These changes do not depend on row data, so they are applied once per holder at
        // creation. Recycled holders keep them, because holders are reused only within the same
        // view type.
        if (sidebarStyle) {
            // sidebar 模式：按行类型调整缩进与高度
            fun dpToPx(dp: Int): Int =
                (dp * holder.itemView.resources.displayMetrics.density + 0.5f).toInt()

            holder.itemView.apply {
                // Task rows are indented 20dp, show-more and group-loading rows 48dp, and all
                // other rows 16dp. The end padding is 8dp, and the top and bottom padding from the
                // layout are kept.
                val startPadding = when (viewType) {
                    VIEW_TYPE_TASK -> dpToPx(20)
                    VIEW_TYPE_SHOW_MORE -> dpToPx(48)
                    VIEW_TYPE_GROUP_LOADING -> dpToPx(48)
                    else -> dpToPx(16)
                }
                // Relative padding puts the indent on the leading side in right-to-left layouts.
                setPaddingRelative(startPadding, paddingTop, dpToPx(8), paddingBottom)

                // 三种高度：AgentHeader 52dp / GroupHeader 52dp / TaskRow 44dp
                when (viewType) {
                    VIEW_TYPE_AGENT_HEADER -> layoutParams.height = dpToPx(52)
                    VIEW_TYPE_TASK -> layoutParams.height = dpToPx(44)
                    VIEW_TYPE_GROUP_HEADER -> layoutParams.height = dpToPx(52)
                }
            }

            // 「+」按钮改用 sidebar 编辑图标
            val plusButtonIds = listOf(R.id.item_agent_btn_plus, R.id.item_group_btn_plus)
            // findViewById returns null in any layout without the id, and ?.apply then skips it.
            // The bind methods only change visibility and listeners, never the image, so the edit
            // icon set here stays through rebinding.
            for (id in plusButtonIds) {
                holder.itemView.findViewById<ImageView>(id)?.apply {
                    setImageResource(R.drawable.work_sidebar_edit)
                    scaleType = ImageView.ScaleType.FIT_CENTER
                    setPadding(dpToPx(8), dpToPx(8), dpToPx(8), dpToPx(8))
                    setColorFilter(ContextCompat.getColor(context, R.color.accio_on_secondary))
                }
            }
        }

        return holder
    }

    // ── DiffUtil ──

    object DiffCallback : DiffUtil.ItemCallback<RowItem>() {
        /**
         * Identity uses a stable key for each kind: agent id, task id or groupKey. Rows of
         * different kinds are never the same item, so a change of kind at a position removes and
         * inserts rather than rebinding.
         */
        override fun areItemsTheSame(oldItem: RowItem, newItem: RowItem): Boolean {
            if (oldItem is RowItem.Header && newItem is RowItem.Header)
                return oldItem.agent.id == newItem.agent.id
            if (oldItem is RowItem.Task && newItem is RowItem.Task)
                return oldItem.task.id == newItem.task.id
            if (oldItem is RowItem.ShowMore && newItem is RowItem.ShowMore)
                return oldItem.groupKey == newItem.groupKey
            if (oldItem is RowItem.GroupHeader && newItem is RowItem.GroupHeader)
                return oldItem.groupKey == newItem.groupKey
            if (oldItem is RowItem.GroupLoading && newItem is RowItem.GroupLoading)
                return oldItem.groupKey == newItem.groupKey
            if (oldItem is RowItem.LoadMoreFooter && newItem is RowItem.LoadMoreFooter)
                // Loading, Empty and EmptyTasks likewise always match their own kind.
                return true
            if (oldItem is RowItem.Loading && newItem is RowItem.Loading)
                return true
            if (oldItem is RowItem.Empty && newItem is RowItem.Empty)
                return true
            return oldItem is RowItem.EmptyTasks && newItem is RowItem.EmptyTasks
        }

        /**
         * Only the listed fields are compared, not the whole data class. A change to any field not
         * listed here will not rebind the row, so a field newly shown on screen must also be added
         * here.
         */
        override fun areContentsTheSame(oldItem: RowItem, newItem: RowItem): Boolean {
            if (oldItem is RowItem.Header && newItem is RowItem.Header) {
                // The agent id is left out because areItemsTheSame has already matched it.
                return oldItem.agent.name == newItem.agent.name &&
                        oldItem.agent.avatar == newItem.agent.avatar &&
                        oldItem.agent.avatarUrl == newItem.agent.avatarUrl &&
                        oldItem.isFirst == newItem.isFirst &&
                        oldItem.collapsible == newItem.collapsible &&
                        oldItem.expanded == newItem.expanded &&
                        oldItem.showPlusButton == newItem.showPlusButton &&
                        oldItem.count == newItem.count
            }
            // updatedAt is compared even though TaskViewHolder does not display it, so an update
            // forces a rebind. A null agent on both sides compares equal through the safe calls.
            if (oldItem is RowItem.Task && newItem is RowItem.Task) {
                return oldItem.task.name == newItem.task.name &&
                        oldItem.task.conversationOptionId == newItem.task.conversationOptionId &&
                        oldItem.task.conversationOptionDisplayName == newItem.task.conversationOptionDisplayName &&
                        oldItem.task.updatedAt == newItem.task.updatedAt &&
                        oldItem.pinned == newItem.pinned &&
                        oldItem.hasPermission == newItem.hasPermission &&
                        oldItem.streaming == newItem.streaming &&
                        oldItem.unread == newItem.unread &&
                        oldItem.showAvatar == newItem.showAvatar &&
                        oldItem.agent?.id == newItem.agent?.id &&
                        oldItem.agent?.avatar == newItem.agent?.avatar &&
                        oldItem.agent?.avatarUrl == newItem.agent?.avatarUrl &&
                        oldItem.agent?.agentType == newItem.agent?.agentType
            }
            if (oldItem is RowItem.ShowMore && newItem is RowItem.ShowMore) {
                return oldItem.label == newItem.label &&
                        oldItem.isShowLess == newItem.isShowLess
            }
            if (oldItem is RowItem.GroupHeader && newItem is RowItem.GroupHeader) {
                return oldItem.label == newItem.label &&
                        oldItem.isFirst == newItem.isFirst &&
                        oldItem.expanded == newItem.expanded &&
                        oldItem.showFolderIcon == newItem.showFolderIcon &&
                        oldItem.showPlusButton == newItem.showPlusButton &&
                        oldItem.defaultAgentId == newItem.defaultAgentId &&
                        oldItem.count == newItem.count
            }
            // Always true once areItemsTheSame has matched, since groupKey is the only field.
            if (oldItem is RowItem.GroupLoading && newItem is RowItem.GroupLoading)
                return oldItem.groupKey == newItem.groupKey
            if (oldItem is RowItem.LoadMoreFooter && newItem is RowItem.LoadMoreFooter)
                // A mode change rebinds the footer, which swaps its spinner, text and click
                // handler.
                return oldItem.mode == newItem.mode
            if (oldItem is RowItem.Loading && newItem is RowItem.Loading)
                return true
            if (oldItem is RowItem.Empty && newItem is RowItem.Empty)
                return true
            return oldItem is RowItem.EmptyTasks && newItem is RowItem.EmptyTasks
        }
    }

    /**
     * Placeholder holders for rows that onBindViewHolder never binds; the static layout is all
     * they show.
     */
    class EmptyViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class EmptyTasksViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class LoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)

    class GroupLoadingViewHolder(view: View) : RecyclerView.ViewHolder(view)

    // ── VH: 分组头行（item_work_home_agent_header.xml） ──

    class AgentHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        /**
         * Views are looked up once per holder and reused on every rebind.
         */
        val avatarView: RoundImageView = itemView.findViewById(R.id.item_agent_iv_avatar)
        val emojiView: TextView = itemView.findViewById(R.id.item_agent_tv_avatar_emoji)
        val nameView: TextView = itemView.findViewById(R.id.item_agent_tv_name)
        val countBadge: TextView = itemView.findViewById(R.id.item_agent_tv_count_badge)
        val arrowView: ImageView = itemView.findViewById(R.id.item_agent_iv_arrow)
        val plusButton: ImageButton = itemView.findViewById(R.id.item_agent_btn_plus)

        /**
         * Called for every rebind, so each branch sets every view it touches. A recycled holder
         * would otherwise keep the previous agent's state.
         */
        fun bind(row: RowItem.Header, callbacks: Callbacks) {
            // 设置上边距分隔
            val params = itemView.layoutParams as? ViewGroup.MarginLayoutParams
            if (params != null) {
                // Truncates, so at density 2.625 this gives 21px.
                val dp8 = (8 * itemView.resources.displayMetrics.density).toInt()
                params.topMargin = if (row.isFirst) 0 else dp8
                // Assigning the params back makes the view lay out again with the new margin.
                itemView.layoutParams = params
            }

            nameView.text = row.agent.name

            // 计数徽章
            if (row.count > 0) {
                countBadge.text = row.count.toString()
                countBadge.visibility = View.VISIBLE
            } else {
                countBadge.visibility = View.GONE
            }

            val avatarSize = (20 * itemView.resources.displayMetrics.density).toInt()
            AccioWorkAvatarLoader.bindAgentAvatar(row.agent, avatarView, emojiView, avatarSize, true)

            // Both branches show the arrow. A collapsible header shows down or right for its state
            // and toggles through onHeaderClick. A non-collapsible header always points right, and
            // clicking it behaves like the plus button.
            if (row.collapsible) {
                arrowView.visibility = View.VISIBLE
                arrowView.setImageResource(
                    if (row.expanded) R.drawable.ic_work_home_chevron_down
                    else R.drawable.ic_work_home_chevron_right
                )
                itemView.setOnClickListener { callbacks.onHeaderClick(row.agent) }
            } else {
                arrowView.visibility = View.VISIBLE
                arrowView.setImageResource(R.drawable.ic_work_home_chevron_right)
                itemView.setOnClickListener { callbacks.onPlusClick(row.agent) }
            }

            // 根据 showPlusButton 控制 + 按钮可见性
            if (row.showPlusButton) {
                plusButton.visibility = View.VISIBLE
                plusButton.setOnClickListener { callbacks.onPlusClick(row.agent) }
            } else {
                plusButton.visibility = View.GONE
                // The listener is cleared along with hiding, so a recycled button cannot fire for
                // a previous agent.
                plusButton.setOnClickListener(null)
            }
        }
    }

    // ── VH: GroupHeader（item_work_home_group_header.xml） ──

    class GroupHeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val iconView: ImageView = itemView.findViewById(R.id.item_group_iv_icon)
        val nameView: TextView = itemView.findViewById(R.id.item_group_tv_name)
        val countBadge: TextView = itemView.findViewById(R.id.item_group_tv_count_badge)
        val arrowView: ImageView = itemView.findViewById(R.id.item_group_iv_arrow)
        val plusButton: ImageButton = itemView.findViewById(R.id.item_group_btn_plus)

        /**
         * Clicking anywhere on the row always reports onGroupHeaderClick, whatever the expanded
         * state. The arrow's visibility is never changed here, so it keeps the visibility from the
         * layout.
         */
        fun bind(row: RowItem.GroupHeader, callbacks: Callbacks) {
            // 设置上边距分隔
            val params = itemView.layoutParams as? ViewGroup.MarginLayoutParams
            if (params != null) {
                val dp8 = (8 * itemView.resources.displayMetrics.density).toInt()
                params.topMargin = if (row.isFirst) 0 else dp8
                itemView.layoutParams = params
            }

            // The label is shown as given; the count goes to the separate badge.
            nameView.text = row.label

            // 计数徽章
            if (row.count > 0) {
                countBadge.text = row.count.toString()
                countBadge.visibility = View.VISIBLE
            } else {
                countBadge.visibility = View.GONE
            }

            // folder 图标
            if (row.showFolderIcon) {
                iconView.visibility = View.VISIBLE
                iconView.setImageResource(R.drawable.ic_work_folder_group)
            } else {
                iconView.visibility = View.GONE
            }

            // 箭头朝向
            arrowView.setImageResource(
                if (row.expanded) R.drawable.ic_work_home_chevron_down
                else R.drawable.ic_work_home_chevron_right
            )

            itemView.setOnClickListener { callbacks.onGroupHeaderClick(row.groupKey) }

            // + 按钮
            if (row.showPlusButton) {
                plusButton.visibility = View.VISIBLE
                plusButton.setOnClickListener {
                    callbacks.onPlusClickForProject(row.groupKey, row.defaultAgentId)
                }
            } else {
                plusButton.visibility = View.GONE
            }
        }
    }

    // ── VH: 任务行（item_work_home_task_row.xml） ──

    class TaskViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatarView: RoundImageView = itemView.findViewById(R.id.item_task_iv_agent_avatar)
        val pinView: View = itemView.findViewById(R.id.item_task_iv_pin)
        val titleView: TextView = itemView.findViewById(R.id.item_task_tv_title)
        val permissionDot: View = itemView.findViewById(R.id.item_task_dot_permission)
        val streamingSpinner: View = itemView.findViewById(R.id.item_task_streaming_spinner)
        val unreadDot: View = itemView.findViewById(R.id.item_task_dot_unread)

        /**
         * The title prefers the option display name, then the option id, and treats blank values
         * as missing. Name "Report" with display name "  " and id "opt1" gives "Report · opt1".
         * When both are null or blank, only the name is shown.
         */
        fun bind(row: RowItem.Task, callbacks: Callbacks) {
            // 标题 + 选项文本
            val optText = (row.task.conversationOptionDisplayName?.takeIf { it.isNotBlank() }
                ?: row.task.conversationOptionId?.takeIf { it.isNotBlank() })
            titleView.text = if (optText != null) {
                "${row.task.name} · $optText"
            } else {
                row.task.name
            }

            permissionDot.visibility =
                if (row.hasPermission) View.VISIBLE else View.GONE

            // 权限点优先；否则进行中动画 ↔ 未读点 二选一
            if (row.hasPermission) {
                streamingSpinner.visibility = View.GONE
                unreadDot.visibility = View.GONE
            } else if (row.streaming) {
                streamingSpinner.visibility = View.VISIBLE
                unreadDot.visibility = View.GONE
            } else {
                streamingSpinner.visibility = View.GONE
                unreadDot.visibility = if (row.unread) View.VISIBLE else View.GONE
            }

            // 置顶图标；非置顶且 showAvatar 时显示 agent 头像
            pinView.visibility =
                if (row.pinned) View.VISIBLE else View.GONE

            // A pinned row shows the pin and removes the avatar with GONE. An unpinned row without
            // an avatar uses INVISIBLE, which keeps the space so its title lines up with rows that
            // show one.
            if (!row.pinned && row.showAvatar && row.agent != null) {
                avatarView.visibility = View.VISIBLE
                val avatarSize = (20 * itemView.resources.displayMetrics.density).toInt()
                val agent = row.agent
                // The size is 20dp truncated to pixels, the same size the agent header uses.
                AccioWorkAvatarLoader.loadAgentAvatar(
                    agent,
                    avatarView,
                    avatarSize
                )
            } else {
                // 非置顶：INVISIBLE 保持对齐；置顶则 GONE
                avatarView.visibility =
                    if (row.pinned) View.GONE else View.INVISIBLE
            }

            // The task object from this bind is captured, so the click reports the task as of the
            // latest bind.
            itemView.setOnClickListener { callbacks.onTaskClick(row.task) }
        }
    }

    // ── VH: 加载更多页脚（item_agent_conv_footer.xml） ──

    class LoadMoreFooterViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val progressBar: ProgressBar = itemView.findViewById(R.id.footer_progress)
        val textView: TextView = itemView.findViewById(R.id.footer_text)

        fun bind(row: RowItem.LoadMoreFooter, callbacks: Callbacks) {
            // Every branch sets both views and the click listener, so a recycled footer never
            // keeps the previous mode's state.
            when (row.mode) {
                LoadMoreMode.Loading -> {
                    progressBar.visibility = View.VISIBLE
                    textView.visibility = View.GONE
                    itemView.setOnClickListener(null)
                }
                // Shows fixed text and is not clickable.
                LoadMoreMode.NoMore -> {
                    progressBar.visibility = View.GONE
                    textView.visibility = View.VISIBLE
                    textView.text = itemView.context.getString(R.string.work_load_no_more)
                    itemView.setOnClickListener(null)
                }
                // This is the only clickable mode; it asks the caller to retry the failed page.
                LoadMoreMode.Retry -> {
                    progressBar.visibility = View.GONE
                    textView.visibility = View.VISIBLE
                    textView.text = itemView.context.getString(R.string.work_load_failed_retry)
                    itemView.setOnClickListener { callbacks.onLoadMoreRetryClick() }
                }
                // Nothing is visible, but the row still takes a position in the list.
                LoadMoreMode.Hidden -> {
                    progressBar.visibility = View.GONE
                    textView.visibility = View.GONE
                    itemView.setOnClickListener(null)
                }
            }
        }
    }

    // ── 加载更多状态 ──

    enum class LoadMoreMode {
        /**
         * Loading shows a spinner, NoMore and Retry show text, and Hidden shows neither. Footers
         * of different modes still count as the same item in DiffCallback.
         */
        Loading, NoMore, Retry, Hidden
    }

    // ── VH: ShowMore / ShowLess（item_work_home_show_more.xml） ──

    class ShowMoreViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val label: TextView = itemView.findViewById(R.id.item_show_more_tv)
        val arrowView: ImageView = itemView.findViewById(R.id.item_show_more_iv_arrow)

        /**
         * The arrow is turned 180 degrees for show less. The click passes the row's current
         * isShowLess, so the caller decides whether to expand or collapse the group.
         */
        fun bind(row: RowItem.ShowMore, callbacks: Callbacks) {
            label.text = row.label
            arrowView.rotation = if (row.isShowLess) 180f else 0f
            itemView.setOnClickListener {
                callbacks.onShowMoreClick(row.groupKey, row.isShowLess)
            }
        }
    }
}
