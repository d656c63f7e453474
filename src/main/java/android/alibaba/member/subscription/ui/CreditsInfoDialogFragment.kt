/*
 * Shows a bottom sheet that explains credits. Its title, its body and whether the total-credits
 * section is visible are chosen by an integer mode stored in the fragment arguments. newInstance
 * writes that mode, onCreateDialog styles the sheet when it is shown, and onViewCreated fills the
 * text and wires the buttons through a binding that exists only between onCreateView and
 * onDestroyView. The learn-more button tries the in-app router first, then an external view
 * intent, and then closes the sheet.
 */
package android.alibaba.member.subscription.ui

import android.app.Dialog
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.nirvana.core.bus.route.RouteConfig
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import androidx.fragment.app.FragmentManager

import com.galnetra.android.app.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

import kotlin.jvm.JvmOverloads
import kotlin.jvm.JvmStatic

import unnamed.DialogCreditsInfoBinding

class CreditsInfoDialogFragment : BottomSheetDialogFragment() {

    private var _binding: DialogCreditsInfoBinding? = null
    /**
     * checkNotNull throws IllegalStateException when this is read before onCreateView or after
     * onDestroyView, so use it only from view callbacks.
     */
    private val binding get() = checkNotNull(_binding)

    /**
     * Read again on every access. Missing arguments and a missing key both give MODE_TOTAL.
     */
    private val mode: Int
        get() = arguments?.getInt(ARG_MODE, MODE_TOTAL) ?: MODE_TOTAL

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog
        // Runs each time the dialog is shown. If the design_bottom_sheet container is not found,
        // the default background and state are left as they are.
        dialog.setOnShowListener {
            val sheet = (it as BottomSheetDialog)
                .findViewById<FrameLayout>(R.id.design_bottom_sheet)
            sheet?.let {
                it.setBackgroundColor(Color.TRANSPARENT)
                val behavior = BottomSheetBehavior.from(it)
                // Opens the sheet at full height instead of its collapsed height. Dragging stays
                // on, so the user can still swipe it down.
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                behavior.isDraggable = true
            }
        }
        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): View {
        _binding = DialogCreditsInfoBinding.inflate(inflater, container, false)
        return binding.root
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Drops the view references. After this, reading binding throws until the next
        // onCreateView.
        _binding = null
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        bindContent()
        setupListeners()
    }

    private fun bindContent() {
        // newInstance(MODE_EXTRA) gives the extra-credits strings with the total section GONE.
        // newInstance(), or any other int such as 5, gives the default strings with the section
        // VISIBLE.
        when (mode) {
            MODE_EXTRA -> {
                binding.tvTitle.setText(R.string.accio_extra_credits)
                binding.tvBody.setText(R.string.accio_extra_credits_info_body)
                binding.totalCreditsSection.visibility = View.GONE
            }
            else -> {
                binding.tvTitle.setText(R.string.credits_info_title)
                binding.tvBody.setText(R.string.credits_info_body)
                binding.totalCreditsSection.visibility = View.VISIBLE
            }
        }
    }

    private fun setupListeners() {
        binding.btnClose.setOnClickListener { dismiss() }
        binding.btnConfirm.setOnClickListener { dismiss() }
        // Navigation starts before dismiss, while the fragment is still attached to its activity.
        binding.btnLearnMore.setOnClickListener {
            openCreditsLearnMore()
            dismiss()
        }
    }

    private fun openCreditsLearnMore() {
        // If the router throws, an ACTION_VIEW intent is tried. If that also throws, the error is
        // swallowed, and the sheet still closes.
        try {
            RouteConfig.getInstance().getRouter().jumpPage(activity, CREDITS_FAQ_URL)
        } catch (e: Exception) {
            try {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(CREDITS_FAQ_URL))
                startActivity(intent)
            } catch (_: Exception) { }
        }
    }

    /**
     * The tag includes the mode, so an extra sheet uses "CreditsInfoDialog_1". Sheets of different
     * modes can be shown together, but a second sheet of the same mode cannot. An instance that is
     * already added is also skipped.
     */
    fun showOnce(fragmentManager: FragmentManager) {
        val tag = "CreditsInfoDialog_${mode}"
        if (fragmentManager.findFragmentByTag(tag) == null && !isAdded) {
            show(fragmentManager, tag)
        }
    }

    companion object {
        private const val ARG_MODE = "arg_mode"
        const val MODE_TOTAL = 0
        const val MODE_EXTRA = 1

        private const val CREDITS_FAQ_URL = "https://www.sample-app.example/about-us/credits"

        @JvmStatic
        @JvmOverloads
        fun newInstance(mode: Int = MODE_TOTAL): CreditsInfoDialogFragment {
            return CreditsInfoDialogFragment().apply {
                arguments = Bundle().apply {
                    putInt(ARG_MODE, mode)
                }
            }
        }
    }
}
