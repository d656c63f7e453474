/*
 * Shows a bottom sheet that lists the installed agents for one environment (PC or VPS) and lets
 * the user pick one. open() puts the current agent id, link type and restriction flag into the
 * arguments and sets the callbacks as fields; onCreate reads the arguments back. onViewCreated
 * wires the adapter, the group tag bar and a ViewModel whose agents flow drives rebuildSections,
 * which orders, groups and submits the list. Rebuilds and tag-bar selection share allAgents,
 * sections and selectedGroupId. A remote-config listener re-binds rows while the view exists, and
 * onDismiss runs onConnectComputer when the desktop guide asked for it.
 */
package com.galnetra.work.aichat.dialog

import android.annotation.SuppressLint
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.android.image.RoundImageView
import com.galnetra.work.agentinstall.AccioWorkAgentInstallEntry
import com.galnetra.work.home.util.AccioWorkAvatarLoader
import com.galnetra.work.home.widget.WorkAvatarSkeletonView
import com.galnetra.work.runtime.AccioWorkRuntime
import com.galnetra.work.runtime.vo.AgentVO
import com.galnetra.work.sdk.aichat.remote.model.RcLinkType
import com.galnetra.work.widget.AccioWorkGroupTagBar
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import com.taobao.orange.OrangeConfig
import com.taobao.orange.OrangeConfigListenerV1
import java.util.Comparator
import kotlinx.coroutines.launch
import unnamed.AgentConfigChecker
import unnamed.AgentSwitcherViewModel
import unnamed.AutoFreeEvaluator
import unnamed.DesktopGuide
import unnamed.GroupSection
import unnamed.WorkGroupPartitioner

/**
 * 用于切换当前聊天绑定 Agent 的底部面板。
 *
 * 按当前环境（[RcLinkType.PC] / [RcLinkType.VPS]）展示已安装的 Agent，分组多于一个时
 * 显示分组标签栏用于筛选。
 */
class AgentSwitcherBottomSheetFragment : BottomSheetDialogFragment() {

    /** Optional order supplier; when set, the unfiltered list uses this order. */
    private var homeOrder: (() -> List<AgentVO>)? = null

    /**
     * Empty when the argument is missing; it only decides which row shows the check mark.
     */
    private var currentAgentId: String = ""
    /**
     * Stays null unless the argument is "pc" or "vps" in any case; with null no ViewModel is built
     * and the list stays empty.
     */
    private var linkType: RcLinkType? = null
    private var restrictUnavailableVpsAgents: Boolean = false
    private lateinit var emptyLoading: View
    private var tagBar: AccioWorkGroupTagBar? = null
    private var tagDivider: View? = null
    private lateinit var rv: RecyclerView
    private lateinit var adapter: AgentSwitcherAdapter
    /**
     * Holds at most one guide at a time; its first callback clears it.
     */
    private var desktopGuide: DesktopGuide? = null
    private var openEnvironmentAfterDismiss: Boolean = false

    /** 选中 Agent 时的回调。 */
    var onAgentSelected: ((AgentVO) -> Unit)? = null
    var onConnectComputer: (() -> Unit)? = null

    private var allAgents: List<AgentVO> = emptyList()
    private var sections: List<GroupSection<AgentVO>> = emptyList()
    private var selectedGroupId: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentAgentId = arguments?.getString(ARG_CURRENT_AGENT_ID).orEmpty()
        // Comparing with true turns missing arguments into false.
        restrictUnavailableVpsAgents = arguments?.getBoolean(ARG_RESTRICT_UNAVAILABLE_VPS_AGENTS) == true
        // Lowercasing matches what open() writes, so "PC" and "pc" both map to RcLinkType.PC.
        val linkTypeName = arguments?.getString(ARG_LINK_TYPE)?.lowercase()
        linkType = when (linkTypeName) {
            "pc" -> RcLinkType.PC
            "vps" -> RcLinkType.VPS
            else -> null
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_agent_switcher, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        emptyLoading = view.findViewById(R.id.agent_switcher_empty_loading)
        rv = view.findViewById<RecyclerView>(R.id.agent_switcher_rv).apply {
            layoutManager = LinearLayoutManager(requireContext())
        }
        // Tapping a row either selects the agent and closes the sheet, or, in restricted VPS mode
        // for an agent unavailable on mobile, shows the desktop guide instead.
        adapter = AgentSwitcherAdapter(currentAgentId) { picked ->
            // 受限模式下，VPS 环境不可用的 Agent 改为弹出桌面端引导，不直接选中。
            if (restrictUnavailableVpsAgents && linkType == RcLinkType.VPS && AgentConfigChecker.isMobileUnavailable(picked)) {
                // Further taps while a guide is showing do nothing, so guides never stack.
                if (desktopGuide == null) {
                    DesktopGuide(
                        this,
                        picked,
                        {
                            desktopGuide = null
                        },
                        {
                            // The flag is read in onDismiss, so onConnectComputer runs only after
                            // this sheet has been dismissed.
                            openEnvironmentAfterDismiss = true
                            dismissAllowingStateLoss()
                        },
                    ).also {
                        it.show()
                        desktopGuide = it
                    }
                }
            } else {
                onAgentSelected?.invoke(picked)
                dismissAllowingStateLoss()
            }
        }
        rv.adapter = adapter

        // The listener is registered once per view and removed in onDestroyView, so its lifetime
        // follows the view.
        OrangeConfig.getInstance().registerListener(
            arrayOf("accio_work_agent_config"),
            freeConfigListener,
        )

        tagBar = view.findViewById(R.id.agent_switcher_tag_bar)
        tagDivider = view.findViewById(R.id.agent_switcher_tag_divider)
        // filteredAgents treats a null group id as "all"; remembering the id lets later rebuilds
        // keep the same filter.
        tagBar?.onSelect = { gid ->
            selectedGroupId = gid
            submitAgents(filteredAgents(gid))
        }

        // The local copy lets the null check smart-cast linkType for the factory.
        val lt = linkType
        if (lt != null) {
            // 通过显式 factory 把 linkType 传给 ViewModel。
            val owner = this
            val factory = LinkTypeViewModelFactory(lt)
            // The provider is scoped to this fragment, so the factory runs only when no
            // AgentSwitcherViewModel exists yet for it.
            val viewModel = ViewModelProvider(owner, factory)[AgentSwitcherViewModel::class.java]
            // 进入时先同步构建一次，之后随列表更新重建；带 home order 时安装反馈也会触发重建。
            rebuildSections(viewModel.agents.value)
            viewLifecycleOwner.lifecycleScope.launch {
                viewModel.agents.collect { rebuildSections(it) }
            }
            // Without homeOrder the order comes only from install time, so install feedback is
            // collected only when a home order is supplied.
            if (homeOrder != null) {
                viewLifecycleOwner.lifecycleScope.launch {
                    AccioWorkAgentInstallEntry.feedbackSharedFlow.collect { rebuildSections(viewModel.agents.value) }
                }
            }
        } else {
            submitAgents(emptyList())
        }
    }

    /**
     * Posting moves the refresh onto the view's thread; the checks run again inside because the
     * view may be gone by then. Re-binding recomputes the free badge from
     * AutoFreeEvaluator.freeConfig().
     */
    private val freeConfigListener =
        OrangeConfigListenerV1 { _, _ ->
            view?.post { if (view != null && ::adapter.isInitialized) adapter.notifyDataSetChanged() }
        }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        val dialog = BottomSheetDialog(requireContext(), theme)
        // 固定面板高度为屏幕高度的 [SHEET_HEIGHT_RATIO] 并直接展开。
        dialog.setOnShowListener {
            val sheet = dialog.findViewById<View>(R.id.design_bottom_sheet) ?: return@setOnShowListener
            // 清除 BottomSheetDialog 默认背景。
            sheet.setBackgroundResource(android.R.color.transparent)
            // For example, a 2400 px tall screen gives 2400 × 0.7 = 1680 px.
            val targetHeight = (resources.displayMetrics.heightPixels * SHEET_HEIGHT_RATIO).toInt()
            sheet.layoutParams = sheet.layoutParams.apply { height = targetHeight }
            BottomSheetBehavior.from(sheet).apply {
                // With peek height equal to full height and skipCollapsed set, dragging down goes
                // from expanded straight to hidden.
                peekHeight = targetHeight
                state = BottomSheetBehavior.STATE_EXPANDED
                skipCollapsed = true
            }
        }
        return dialog
    }

    override fun onDestroyView() {
        // Unregistering here stops the listener from posting refreshes to a view that no longer
        // exists.
        OrangeConfig.getInstance().unregisterListener(
            arrayOf("accio_work_agent_config"),
            freeConfigListener,
        )
        desktopGuide?.dismiss()
        desktopGuide = null
        // Detaching the adapter lets the RecyclerView release its holders; a new adapter is made
        // in the next onViewCreated.
        rv.adapter = null
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface) {
        super.onDismiss(dialog)
        if (openEnvironmentAfterDismiss) {
            // Clearing the flag before invoking ensures the callback runs once per request.
            openEnvironmentAfterDismiss = false
            onConnectComputer?.invoke()
        }
    }

    /** 构造 [AgentSwitcherViewModel] 时把当前 [linkType] 传入 ViewModel。 */
    private class LinkTypeViewModelFactory(
        private val linkType: RcLinkType
    ) : ViewModelProvider.Factory {
        /**
         * The factory ignores modelClass and always builds AgentSwitcherViewModel, so it is only
         * used for that class.
         */
        @Suppress("UNCHECKED_CAST")
        override fun <T : ViewModel> create(modelClass: Class<T>): T =
            AgentSwitcherViewModel(linkType) as T
    }

    /**
     * Returns early when detached. The filtered base list is used only when homeOrder is null;
     * otherwise allAgents is exactly what homeOrder returns.
     */
    internal fun rebuildSections(agents: List<AgentVO>) {
        val ctx = context ?: return
        val base = agents.filter { agent ->
            agent.status != "uninstalled"
        }
        val orderFn = homeOrder
        // Agents installed at 100, 300 and 200 become 300, 200, 100.
        allAgents = orderFn?.invoke() ?: base.sortedWith(InstalledAtComparator())
        val workspace = AccioWorkRuntime.currentWorkspace
        val teamSpace = workspace?.isTeamSpace == true
        // Grouping depends on whether the current workspace is a team space; a missing workspace
        // counts as not.
        sections = WorkGroupPartitioner.buildAgentGroups(ctx, allAgents, teamSpace)
        // If the selected group no longer exists after a rebuild, the filter falls back to all
        // agents rather than an empty list.
        if (selectedGroupId != null && sections.none { it.groupId == selectedGroupId }) {
            selectedGroupId = null
        }
        // With one or zero groups the bar and its divider are hidden, and selectedGroupId can only
        // stay null or be reset by the check above.
        val showTags = sections.size > 1
        tagBar?.visibility = if (showTags) View.VISIBLE else View.GONE
        tagDivider?.visibility = if (showTags) View.VISIBLE else View.GONE
        if (showTags) {
            // Each tag carries its group id, title and item count; the "all" tag counts every
            // agent in allAgents.
            tagBar?.reload(
                sections = sections.map { Triple(it.groupId, it.title, it.items.size) },
                totalCount = allAgents.size,
                allTitle = ctx.getString(R.string.work_group_tag_all),
            )
        }
        submitAgents(filteredAgents(selectedGroupId))
    }

    /**
     * With no group: the home order when homeOrder is set, otherwise all sections joined in
     * section order. An unknown group id yields an empty list.
     */
    private fun filteredAgents(gid: String?): List<AgentVO> = when (gid) {
        null -> if (homeOrder != null) allAgents else sections.flatMap { it.items }
        else -> sections.find { it.groupId == gid }?.items.orEmpty()
    }

    private fun submitAgents(agents: List<AgentVO>) {
        // An empty list, including the null-linkType case, shows the empty/loading view instead of
        // rows.
        emptyLoading.visibility = if (agents.isEmpty()) View.VISIBLE else View.GONE
        adapter.submitList(agents)
    }

    private class AgentViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val avatar: RoundImageView = view.findViewById(R.id.item_agent_switcher_avatar)
        val avatarSkeleton: WorkAvatarSkeletonView = view.findViewById(R.id.item_agent_switcher_avatar_skeleton)
        val nameView: TextView = view.findViewById(R.id.item_agent_switcher_name)
        val freeBadge: TextView = view.findViewById(R.id.item_agent_switcher_free)
        val descView: TextView = view.findViewById(R.id.item_agent_switcher_desc)
        val checkView: ImageView = view.findViewById(R.id.item_agent_switcher_check)

        /**
         * Avatar identity last loaded into this holder; it lets rebinds of the same agent skip
         * reloading.
         */
        private var boundModel: AgentSwitcherAvatarIdentity? = null

        /**
         * 头像身份未变时跳过重新加载；否则复位骨架并加载头像，加载后仍无 drawable 时显示骨架。
         */
        fun bind(agent: AgentVO, currentAgentId: String) {
            val nextModel = AgentSwitcherAvatarIdentity.fromAgent(agent)
            if (boundModel != nextModel) {
                boundModel = nextModel
                val density = itemView.resources.displayMetrics.density
                // 36 dp in pixels; at density 3 this is 108 px with a corner radius of 54 px,
                // making the skeleton a circle.
                val avatarSize = (36 * density).toInt()
                avatarSkeleton.setCornerRadius(avatarSize / 2f)
                avatarSkeleton.reset()
                AccioWorkAvatarLoader.loadAgentAvatar(
                    agent = agent,
                    imageView = avatar,
                    sizePx = avatarSize,
                )
                // If the loader has not set a drawable by the time it returns, the skeleton covers
                // the avatar.
                if (avatar.drawable == null) {
                    avatarSkeleton.show(avatar)
                }
            }
            nameView.text = agent.name
            freeBadge.visibility =
                if (AutoFreeEvaluator.isFree(agent, AutoFreeEvaluator.freeConfig())) View.VISIBLE else View.GONE
            val desc = agent.description.orEmpty()
            if (desc.isBlank()) {
                descView.visibility = View.GONE
            } else {
                descView.visibility = View.VISIBLE
                descView.text = desc
            }
            // INVISIBLE rather than GONE keeps the space, so rows line up whether checked or not.
            checkView.visibility = if (agent.id == currentAgentId) View.VISIBLE else View.INVISIBLE
        }

        /**
         * Clearing boundModel forces the next bind of a recycled holder to reload the avatar
         * instead of keeping the old image.
         */
        fun unbind() {
            boundModel = null
            avatarSkeleton.reset()
            AccioWorkAvatarLoader.clearView(avatar)
        }
    }

    private class AgentSwitcherAdapter(
        private val currentAgentId: String,
        private val onClick: (AgentVO) -> Unit
    ) : ListAdapter<AgentVO, AgentViewHolder>(AgentDiffCallback) {

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AgentViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            val view = inflater.inflate(R.layout.item_agent_switcher_row, parent, false)
            val holder = AgentViewHolder(view)
            view.setOnClickListener {
                // Read at click time because the holder may have moved; NO_POSITION means it is
                // being removed, so the click is ignored.
                val pos = holder.bindingAdapterPosition
                if (pos != RecyclerView.NO_POSITION) {
                    onClick(getItem(pos))
                }
            }
            return holder
        }

        override fun onBindViewHolder(holder: AgentViewHolder, position: Int) {
            holder.bind(getItem(position), currentAgentId)
        }

        /**
         * A payload update still goes through bind, which skips the avatar reload when its
         * identity is unchanged.
         */
        override fun onBindViewHolder(
            holder: AgentViewHolder, position: Int, payloads: MutableList<Any>
        ) {
            // 带 payload 的更新同样整行重绑。
            holder.bind(getItem(position), currentAgentId)
        }

        override fun onViewRecycled(holder: AgentViewHolder) {
            // Reset before the holder returns to the pool so a stale avatar cannot show on another
            // agent.
            holder.unbind()
            super.onViewRecycled(holder)
        }
    }

    /**
     * Rows are matched by id; status, install time and free state are not compared, so changes
     * only there do not re-bind a row.
     */
    private object AgentDiffCallback : DiffUtil.ItemCallback<AgentVO>() {

        override fun areItemsTheSame(oldItem: AgentVO, newItem: AgentVO): Boolean =
            oldItem.id == newItem.id

        @SuppressLint("DiffUtilEquals")
        override fun areContentsTheSame(oldItem: AgentVO, newItem: AgentVO): Boolean =
            oldItem.name == newItem.name &&
                oldItem.templateId == newItem.templateId &&
                oldItem.description == newItem.description &&
                // 除名称、模板、描述外，只比较头像身份。
                AgentSwitcherAvatarIdentity.fromAgent(oldItem) ==
                    AgentSwitcherAvatarIdentity.fromAgent(newItem)

        /**
         * A non-null payload makes changed rows use the payload overload of onBindViewHolder.
         */
        override fun getChangePayload(oldItem: AgentVO, newItem: AgentVO): Any = Unit
    }

    /** 按安装时间降序：后安装的在前面。 */
    private class InstalledAtComparator : Comparator<AgentVO> {
        /**
         * Arguments are swapped to sort descending: with times 100 and 300, compareValues(300,
         * 100) is positive, so the 300 agent comes first.
         */
        override fun compare(o1: AgentVO, o2: AgentVO): Int =
            compareValues(o2.installedAtMs(), o1.installedAtMs())
    }

    companion object {
        private const val ARG_CURRENT_AGENT_ID = "arg_current_agent_id"
        private const val ARG_LINK_TYPE = "arg_link_type"
        private const val ARG_RESTRICT_UNAVAILABLE_VPS_AGENTS =
            "arg_restrict_unavailable_vps_agents"
        private const val SHEET_HEIGHT_RATIO = 0.7f

        /**
         * Callbacks and homeOrder are set as fields rather than arguments; only the id, link type
         * and flag are stored in the Bundle.
         */
        fun open(
            fm: FragmentManager,
            currentAgentId: String,
            linkType: RcLinkType,
            restrictUnavailableVpsAgents: Boolean = false,
            onConnectComputer: (() -> Unit)? = null,
            homeOrder: (() -> List<AgentVO>)? = null,
            onPicked: (AgentVO) -> Unit
        ) {
            AgentSwitcherBottomSheetFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_CURRENT_AGENT_ID, currentAgentId)
                    // Writes the enum name in lowercase, the form onCreate maps back to the enum.
                    putString(ARG_LINK_TYPE, linkType.name.lowercase())
                    putBoolean(ARG_RESTRICT_UNAVAILABLE_VPS_AGENTS, restrictUnavailableVpsAgents)
                }
                this.onAgentSelected = onPicked
                this.onConnectComputer = onConnectComputer
                this.homeOrder = homeOrder
                show(fm, "agent-switcher")
            }
        }
    }
}
