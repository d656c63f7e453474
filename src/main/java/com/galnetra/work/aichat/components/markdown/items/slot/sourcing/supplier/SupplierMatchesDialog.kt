/*
 * Shows a non-draggable bottom sheet that fills the window, with a summary text and a list of
 * requirement results. Matched requirements come first with a check icon, followed by unmet ones
 * with a close icon, and each text is rendered from markdown. Init sets window flags first, then
 * inflates the content, and only after that locks the sheet, because that step needs views from
 * the layout.
 */
package com.galnetra.work.aichat.components.markdown.items.slot.sourcing.supplier

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView

import androidx.annotation.StyleRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.galnetra.android.app.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog

import unnamed.MarkdownRenderer

class SupplierMatchesDialog(
    context: Context,
    @StyleRes style: Int,
    private val summary: String,
    private val matchedRequirements: List<String>?,
    private val notMatchedRequirements: List<String>?,
) : BottomSheetDialog(
    context, style
) {

    private var recyclerView: RecyclerView? = null
    private var textView: TextView? = null

    /**
     * A null list counts as zero. With 2 matched and 3 unmet, the adapter shows 5 rows: positions
     * 0–1 are matched and 2–4 are unmet.
     */
    private val matchedCount: Int = matchedRequirements?.size ?: 0
    private val notMatchedCount: Int = notMatchedRequirements?.size ?: 0

    init {
        initDialog()
        // This must run before cancelDrag and initChildren, since both look up views from this
        // layout.
        setContentView(R.layout.dialog_work_supplier_matches)
        cancelDrag()
        initChildren()
    }

    private fun cancelDrag() {
        val container = findViewById<View?>(R.id.root_container)
        // The parent of root_container is the sheet view that the behavior is attached to. If
        // root_container is missing, the cast of a null parent throws.
        val behavior = BottomSheetBehavior.from(container?.parent as View)
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        // The sheet opens fully expanded and cannot be dragged down; the close icon calls dismiss.
        behavior.isDraggable = false
    }

    private fun initChildren() {
        val ivClose = findViewById<View>(R.id.iv_close)
        ivClose!!.setOnClickListener {
            this.dismiss()
        }
        val tvContent = findViewById<TextView>(R.id.tv_professional_customization)!!.apply {
            text = summary
        }
        textView = tvContent
        val recyclerView = findViewById<RecyclerView>(R.id.recyclerview)!!.apply {
            adapter = MatchesAdapter()
            layoutManager = LinearLayoutManager(this.context, LinearLayoutManager.VERTICAL, false)
        }
        this.recyclerView = recyclerView
    }

    private fun initDialog() {
        // Makes the status bar transparent and lets the window draw behind the system bars at full
        // size. Does nothing if the dialog has no window.
        window?.also {
            it.statusBarColor = ContextCompat.getColor(context, R.color.transparent)
            it.setFlags(
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
                WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
            )
            it.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
            it.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    inner class MatchesAdapter() :
        RecyclerView.Adapter<MatchesAdapter.MatchViewHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MatchViewHolder {
            return MatchViewHolder(
                LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_item_supplier_match, parent, false)
            )
        }

        override fun onBindViewHolder(holder: MatchViewHolder, position: Int) {
            // The !! here can't fail. A null list has a count of 0, so its branch is never
            // reached.
            val item =
                if (position < matchedCount) matchedRequirements!![position] else notMatchedRequirements!![position - matchedCount]
            holder.content.text = MarkdownRenderer.fromMarkdown2(item)
            ContextCompat.getDrawable(
                context,
                if (position < matchedCount) R.drawable.ic_work_check else R.drawable.ic_close_primary
            ).also {
                holder.icon.setImageDrawable(it)
            }
        }

        override fun getItemCount(): Int {
            // The list is fixed at construction; no method changes it later.
            return matchedCount + notMatchedCount
        }

        inner class MatchViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
            val icon: ImageView = itemView.findViewById(R.id.iv_icon)
            val content: TextView = itemView.findViewById(R.id.tv_content)
        }
    }
}
