/*
 * Shows a bottom sheet that lists conversation options as radio rows and reports the picked one.
 * The companion show() drops unavailable options and passes the title and selected id through the
 * arguments bundle. It hands the option list and callback over as plain fields. onViewCreated
 * builds the rows through OptionAdapter, and a row tap invokes the callback and then closes the
 * sheet. Because the fields are not part of the bundle, onCreate closes any instance that lacks
 * them.
 */
package com.galnetra.work.aichat.dialog

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isInvisible
import androidx.core.view.updateLayoutParams
import androidx.fragment.app.FragmentManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.galnetra.android.app.R
import com.galnetra.work.sdk.agentinstall.AccioWorkConversationOption
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import unnamed.WorkEventAssets

class ConversationOptionSheetFragment : BottomSheetDialogFragment() {

    private var options: List<AccioWorkConversationOption> = emptyList()
    var onOptionSelected: ((AccioWorkConversationOption) -> Unit)? = null

    /**
     * Both values are read from arguments on each access, so they persist with the fragment's
     * saved state. A missing bundle or key yields an empty string.
     */
    private val selectedOptionId: String get() = arguments?.getString(ARG_SELECTED_OPTION_ID).orEmpty()
    private val sheetTitle: String get() = arguments?.getString(ARG_TITLE).orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A fragment recreated by the framework uses the no-argument constructor, so options and
        // callback are back at their defaults. The sheet then closes itself instead of showing an
        // empty or unresponsive list.
        if (options.isEmpty() || onOptionSelected == null) {
            dismissAllowingStateLoss()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = BottomSheetDialog(requireContext(), theme)
        // The standard sheet container exists only once the dialog is shown, so it is looked up
        // here. Clearing its background leaves the visible look to the inflated layout.
        dialog.setOnShowListener {
            val sheet = dialog.findViewById<View>(R.id.design_bottom_sheet)
            sheet?.setBackgroundResource(android.R.color.transparent)
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_conversation_option_sheet, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val titleTv = view.findViewById<TextView>(R.id.conversation_option_sheet_title)
        titleTv.text = sheetTitle
        // A blank title is hidden but still takes up its space.
        titleTv.isInvisible = sheetTitle.isBlank()

        view.findViewById<View>(R.id.conversation_option_sheet_close)
            .setOnClickListener { dismissAllowingStateLoss() }

        val rv = view.findViewById<RecyclerView>(R.id.conversation_option_sheet_rv)
        rv.layoutManager = LinearLayoutManager(requireContext())
        // The callback runs before dismissal. Tapping the option that is already selected still
        // reports it.
        rv.adapter = OptionAdapter(options, selectedOptionId) { option ->
            onOptionSelected?.invoke(option)
            dismissAllowingStateLoss()
        }
    }

    /**
     * Selection is fixed to the id given at construction and is not updated on taps, since every
     * tap closes the sheet.
     */
    private class OptionAdapter(
        private val items: List<AccioWorkConversationOption>,
        private val selectedId: String,
        private val onClick: (AccioWorkConversationOption) -> Unit
    ) : RecyclerView.Adapter<OptionAdapter.OptionViewHolder>() {

        class OptionViewHolder(view: View) : RecyclerView.ViewHolder(view) {
            val logoPlate: View = view.findViewById(R.id.item_conversation_option_logo_plate)
            val logo: ImageView = view.findViewById(R.id.item_conversation_option_logo)
            val name: TextView = view.findViewById(R.id.item_conversation_option_name)
            /** Option description; hidden when blank. */
            val desc: TextView = view.findViewById(R.id.item_conversation_option_desc)
            val radio: ImageView = view.findViewById(R.id.item_conversation_option_radio)
            val separator: View = view.findViewById(R.id.item_conversation_option_separator)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OptionViewHolder {
            val v = LayoutInflater.from(parent.context).inflate(R.layout.item_conversation_option_row, parent, false)
            return OptionViewHolder(v)
        }

        override fun onBindViewHolder(holder: OptionViewHolder, position: Int) {
            val opt = items[position]
            holder.name.text = opt.displayName
            // A blank description is removed from layout with GONE, unlike the sheet title, which
            // stays INVISIBLE.
            if (!opt.description.isBlank()) {
                holder.desc.visibility = View.VISIBLE
                holder.desc.text = opt.description
            } else {
                holder.desc.visibility = View.GONE
            }
            bindLogo(holder, opt.id)
            // The check mark compares ids by equality, so any row whose id equals selectedId shows
            // as checked.
            holder.radio.setImageResource(
                if (opt.id == selectedId) R.drawable.work_ic_conversation_option_radio_checked
                else R.drawable.work_ic_conversation_option_radio_unchecked
            )
            // Only the last row hides its divider. With three items, positions 0 and 1 show it and
            // position 2 does not.
            holder.separator.visibility = if (position == items.size - 1) View.GONE else View.VISIBLE
            holder.itemView.setOnClickListener { onClick(opt) }
        }

        override fun getItemCount(): Int = items.size

        /**
         * Sizes the logo plate to the icon span plus 8dp and 24dp high, the logo to the span and 16dp high.
         * Ids without an icon hide the plate.
         */
        private fun bindLogo(holder: OptionViewHolder, id: String) {
            // Sizes below are in dp and converted to pixels with the screen density, truncating
            // toward zero.
            val density = holder.itemView.resources.displayMetrics.density
            val resId = WorkEventAssets.getEventIconRes(id)
            if (resId == null) {
                holder.logoPlate.visibility = View.GONE
                return
            }
            holder.logoPlate.visibility = View.VISIBLE
            val span = WorkEventAssets.getEventSpan(id)
            holder.logoPlate.updateLayoutParams {
                // Worked example: span 20 at density 2.0 gives a plate of 56 by 48 pixels and a
                // logo of 40 by 32 pixels.
                width = ((span + 8) * density).toInt()
                height = (24 * density).toInt()
            }
            holder.logo.updateLayoutParams {
                width = (span * density).toInt()
                height = (16 * density).toInt()
            }
            holder.logo.setImageResource(resId)
        }
    }

    companion object {
        private const val ARG_TITLE = "arg_title"
        private const val ARG_SELECTED_OPTION_ID = "arg_selected_option_id"

        fun show(
            fm: FragmentManager,
            title: String,
            options: List<AccioWorkConversationOption>,
            selectedOptionId: String,
            onPicked: (AccioWorkConversationOption) -> Unit
        ) {
            // If no option is available, the method returns without creating a sheet and onPicked
            // is never called.
            val available = options.filter { it.isAvailable }
            if (available.isEmpty()) return

            ConversationOptionSheetFragment().apply {
                arguments = Bundle().apply {
                    putString(ARG_TITLE, title)
                    putString(ARG_SELECTED_OPTION_ID, selectedOptionId)
                }
                // The options and callback are set as fields rather than as arguments, so they are
                // not restored after recreation; onCreate covers that case.
                this.options = available
                onOptionSelected = onPicked
            }.show(fm, "ConversationOptionSheetFragment")
        }
    }
}
