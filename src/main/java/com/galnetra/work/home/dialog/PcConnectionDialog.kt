/*
 * Builds and drives a bottom sheet that reports PC pairing progress, showing either a waiting view
 * with an optional verification code or an error view with a retry button. create() builds the
 * BottomSheetDialog, stores the preselected device and shows the sheet at once. Showing the sheet
 * runs createContentView, which must happen before showVerifyCode or showError use statusView and
 * errorView. Retry switches back to the waiting view and hands the stored device to
 * onDeviceSelected. Every dismissal goes through the dismiss listener, which clears the showing
 * flag and runs the optional dismiss callback.
 */
package com.galnetra.work.home.dialog

import android.content.Context
import android.content.DialogInterface
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.galnetra.android.app.R
import com.galnetra.work.sdk.aichat.remote.model.RcPcDevice
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import unnamed.FontManager

class PcConnectionDialog private constructor(
  private val fragment: Fragment,
  private val dialog: BottomSheetDialog,
  private val onDeviceSelected: (RcPcDevice) -> Unit,
) {
  private var showing: Boolean = false

  private var selectedDevice: RcPcDevice? = null

  private lateinit var statusView: View
  /**
   * Both are assigned in createContentView, so showVerifyCode or showError called before the sheet
   * is first shown throws on these lateinit fields.
   */
  private lateinit var errorView: View

  private var onDismiss: (() -> Unit)? = null

  /**
   * The same size sets the content height, the sheet height and the peek height, so the sheet
   * opens at this fixed size.
   */
  private fun getSheetHeight() = requiredContext.resources.getDimensionPixelSize(R.dimen.work_pc_connection_sheet_height)

  val isShowing: Boolean
    get() = showing

  fun showPcConnectionSheet() {
    createContentView()
    showVerifyCode()
    // expandBottomSheet runs after show() so that it can find the sheet container by id; if the
    // container is not found, the sheet keeps its default size.
    dialog.apply {
      setOnDismissListener { onDismissed(it) }
      show()
      expandBottomSheet()
    }
    this.showing = true
  }

  private fun onCloseClicked(view: View) {
    dialog.dismiss()
  }

  /**
   * Retry handler: it first resets to the waiting view with no code, then passes the device back;
   * if create() got no device, only the view resets.
   */
  private fun onDeviceConfirmed(view: View) {
    showVerifyCode()
    selectedDevice?.run {
      onDeviceSelected(this)
    }
  }

  private fun onDismissed(dialog: DialogInterface) {
    showing = false
    onDismiss?.invoke()
  }

  fun dismissPcConnectionSheet() {
    dialog.dismiss()
  }

  private fun expandBottomSheet() {
    val sheetHeight = getSheetHeight()
    dialog
      .findViewById<View>(com.galnetra.android.app.R.id.design_bottom_sheet)
      ?.run {
        setBackgroundColor(Color.TRANSPARENT)

        // Assigning layoutParams back after changing the height makes the view apply the new
        // height.
        layoutParams = layoutParams.also { it.height = sheetHeight }
        BottomSheetBehavior.from(this).apply {
          peekHeight = sheetHeight
          // With skipCollapsed, dragging down hides the sheet instead of stopping at a collapsed
          // height.
          skipCollapsed = true
          isFitToContents = true
          state = BottomSheetBehavior.STATE_EXPANDED
        }
      }
  }

  private fun createContentView() {
    val view =
      LayoutInflater
        .from(requiredContext)
        .inflate(R.layout.dialog_work_pc_connection_sheet, null)
        .apply {
          layoutParams =
            ViewGroup.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT,
              getSheetHeight(),
            )
        }

    view.findViewById<TextView>(R.id.work_pc_connection_title).run {
      text = context.getString(R.string.work_cd_desktop)
      typeface = FontManager.getMediumTypeface()
    }

    view.findViewById<ImageButton>(R.id.work_pc_connection_close).setOnClickListener {
      onCloseClicked(it)
    }

    statusView = view.findViewById(R.id.work_pc_connection_status_include)
    errorView = view.findViewById(R.id.work_pc_connection_error_include)

    // Replaces any earlier content, so each showPcConnectionSheet call inflates new views and
    // rebinds statusView and errorView.
    dialog.apply {
      setContentView(view)
      window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
    }
  }

  private fun setStatusTitle(
    view: View,
    text: String,
  ) {
    view
      .findViewById<TextView>(R.id.work_pc_connection_status_title)
      .run {
        this.text = text
        typeface = FontManager.getMediumTypeface()
      }
  }

  fun showVerifyCode(verifyCode: String? = null) {
    statusView.visibility = View.VISIBLE
    errorView.visibility = View.GONE

    setStatusTitle(
      view = statusView,
      text = requiredContext.getString(R.string.work_pairing_authorization_title),
    )
    statusView
      .findViewById<TextView>(R.id.work_pc_connection_status_subtitle)
      .text = requiredContext.getString(R.string.work_pairing_waiting_confirm)

    // null, "" and "  " all hide both the label and the code; only a non-blank value such as
    // "4821" shows them.
    val hasCode = !verifyCode.isNullOrBlank()
    statusView.findViewById<View>(R.id.work_pc_connection_verify_label).visibility =
      if (hasCode) View.VISIBLE else View.GONE
    statusView.findViewById<TextView>(R.id.work_pc_connection_verify_code).run {
      visibility = if (hasCode) View.VISIBLE else View.GONE
      text = verifyCode ?: ""
      typeface = FontManager.getMediumTypeface()
    }
  }

  fun showError(message: String) {
    statusView.visibility = View.GONE
    errorView.visibility = View.VISIBLE

    errorView.findViewById<TextView>(R.id.work_pc_connection_error_title)
      .run {
        text = message
        typeface = FontManager.getMediumTypeface()
      }
    // The retry button is made visible and its listener is set again on every showError call.
    errorView.findViewById<LinearLayout>(R.id.work_pc_connection_error_btn).run {
      visibility = View.VISIBLE
      setOnClickListener {
        onDeviceConfirmed(it)
      }
    }
    errorView.findViewById<TextView>(R.id.work_pc_connection_error_btn_text)
      .run {
        text = context.getString(R.string.work_pairing_retry)
        typeface = FontManager.getMediumTypeface()
      }
  }

  /**
   * requireContext throws when the fragment is not attached, so any method that reads this,
   * getSheetHeight included, fails after detachment.
   */
  private val requiredContext: Context
    get() =
      fragment.requireContext()

  /**
   * Only one callback is kept; a later call replaces the earlier one.
   */
  fun setDismissCallback(listener: () -> Unit) {
    onDismiss = listener
  }

  companion object {
    fun create(
      fragment: Fragment,
      selectedDevice: RcPcDevice? = null,
      onDeviceSelected: (RcPcDevice) -> Unit,
    ): PcConnectionDialog {
      val dialog = BottomSheetDialog(fragment.requireContext(), R.style.BottomSheetDialogTheme)
      dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

      return PcConnectionDialog(
        fragment = fragment,
        dialog = dialog,
        onDeviceSelected = onDeviceSelected,
      ).apply {
        // The device is stored before the sheet is shown, so retry has it from the first display.
        setSelectedDevice(selectedDevice)
        showPcConnectionSheet()
      }
    }
  }

  private fun setSelectedDevice(device: RcPcDevice?) {
    this.selectedDevice = device
  }
}
