/*
 * A horizontal RecyclerView with one tab per channel. The selected tab is bold, filled and
 * outlined in a stronger color, and a site icon is chosen by keyword. bind stores the list and
 * selected key, refreshes every tab and scrolls to the selected one. A click only reports the
 * channel key through onChannelSelected and does not move the highlight itself, so the highlight
 * changes only when bind is called again.
 */
package com.galnetra.work.aichat.components.markdown.items.slot.sourcing.multichannel

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import unnamed.ColorResolver
import unnamed.FontManager

/** Sourcing 平台切換 tab 列。 */
class SourcingChannelTabsView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : RecyclerView(context, attrs) {

    /**
     * bind compares this list by reference, so the same instance with the same key skips the
     * refresh.
     */
    private var channels: List<SourcingChannelResult> = emptyList()
    private var selectedKey: String? = null
    private val tabAdapter = TabAdapter()

    var onChannelSelected: ((String) -> Unit)? = null

    init {
        layoutManager = LinearLayoutManager(context, RecyclerView.HORIZONTAL, false)
        adapter = tabAdapter
        // With no item animator, tab rebinds are applied without animation.
        itemAnimator = null
    }

    // ---- Tab adapter + selection ----

    inner class TabAdapter : RecyclerView.Adapter<TabAdapter.TabViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TabViewHolder {
            val layoutRes = R.layout.layout_item_sourcing_channel_tab
            val textView = LayoutInflater.from(parent.context).inflate(layoutRes, parent, false) as AppCompatTextView
            return TabViewHolder(textView)
        }
        override fun getItemCount(): Int = channels.size
        override fun onBindViewHolder(holder: TabViewHolder, position: Int) =
            bindTab(holder.tabView, channels[position])

        inner class TabViewHolder(val tabView: AppCompatTextView) : RecyclerView.ViewHolder(tabView) {
            init {
                tabView.setOnClickListener {
                    // While the holder has no adapter position, the index is -1 and getOrNull
                    // returns null, so the click is dropped.
                    channels.getOrNull(bindingAdapterPosition)?.let { onChannelSelected?.invoke(it.channelKeyAlias) }
                }
            }
        }
    }

    private fun bindTab(textView: AppCompatTextView, channel: SourcingChannelResult) {
        // Selection is matched by channelKeyAlias against the key last given to bind.
        val selected = channel.channelKeyAlias == selectedKey
        textView.text = channel.displayNameAlias
        textView.isSelected = selected
        textView.typeface = if (selected) FontManager.getBoldTypeface() else Typeface.DEFAULT
        textView.background = GradientDrawable().apply {
            cornerRadius = ColorResolver.dpToPx(16).toFloat()
            setColor(ContextCompat.getColor(context, if (selected) R.color.accio_surface_2 else android.R.color.transparent))
            setStroke(ColorResolver.dpToPx(1).toInt(), ContextCompat.getColor(context, if (selected) R.color.accio_on_primary else R.color.accio_on_secondary))
        }
        // Matching is a case-insensitive substring test and the first branch wins, so a channel
        // matching both keywords gets the first icon.
        val iconRes = when {
            matches(channel, "Alibaba.com") -> R.drawable.icon_tab_alibaba
            matches(channel, "1688.com") -> R.drawable.icon_1688
            else -> null
        }
        // mutate gives this tab its own drawable state instead of one shared with other loads of
        // the same resource.
        val icon = iconRes?.let { ContextCompat.getDrawable(context, it)?.mutate() }
        // setCompoundDrawablesRelative does not size drawables, so the 16dp square bounds must be
        // set first.
        icon?.setBounds(0, 0, ColorResolver.dpToPx(16).toInt(), ColorResolver.dpToPx(16).toInt())
        textView.setCompoundDrawablesRelative(icon, null, null, null)
        // Padding is 4dp only when an icon exists; otherwise it is 0, so the text is not offset.
        textView.compoundDrawablePadding = ColorResolver.dpToPx(4).toInt().takeIf { icon != null } ?: 0
    }

    private fun matches(channel: SourcingChannelResult, keyword: String): Boolean =
        channel.channelIdAlias.orEmpty().contains(keyword, ignoreCase = true) || channel.displayNameAlias.contains(keyword, ignoreCase = true)

    @SuppressLint("NotifyDataSetChanged")
    fun bind(channels: List<SourcingChannelResult>, selectedKey: String?) {
        // Visibility is updated before the early return; zero or one channel hides the row, but
        // the list is still stored.
        visibility = if (channels.size > 1) View.VISIBLE else View.GONE
        if (this.channels === channels && this.selectedKey == selectedKey) return
        this.channels = channels
        this.selectedKey = selectedKey
        tabAdapter.notifyDataSetChanged()
        // With a null or unknown key, indexOfFirst gives -1 and no scroll happens.
        channels.indexOfFirst { it.channelKeyAlias == selectedKey }.takeIf { it >= 0 }?.let(::scrollToPosition)
    }
}
