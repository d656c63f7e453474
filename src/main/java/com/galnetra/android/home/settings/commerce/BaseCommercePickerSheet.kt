/*
 * Builds a bottom-sheet dialog that inflates a picker layout, shows its title and wires the close
 * button, then keeps the sheet expanded and undraggable each time it starts. With keyboardAware
 * set, attaching the dialog installs a window-insets listener on the container that pushes
 * keyboard visibility into the inflated CommercePickerLayoutView. Detaching removes that listener
 * and resets the flag. On API 30 and later the listener sets the coordinator's margins itself;
 * below that, the window resizes and the insets go on to the container's default handling.
 */
package com.galnetra.android.home.settings.commerce

import android.content.Context
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import androidx.annotation.LayoutRes
import androidx.annotation.StringRes
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import com.galnetra.android.app.R
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import kotlin.math.max
import unnamed.FontManager

/**
 * BottomSheet base class for Settings commerce pickers.
 *
 * When [keyboardAware] is set, the sheet follows the window insets and tells its
 * [CommercePickerLayoutView] whether the keyboard is visible.
 */
internal abstract class BaseCommercePickerSheet(
    context: Context,
    @LayoutRes layout: Int,
    @StringRes title: Int,
    private val keyboardAware: Boolean = false
) : BottomSheetDialog(
    context,
    if (keyboardAware) R.style.CommercePickerBottomSheetDialog else R.style.CustomBottomSheetDialog
) {

    /**
     * Root of the inflated layout; the inset listener writes its keyboardVisible property.
     */
    val contentView: CommercePickerLayoutView

    init {
        // The layout is inflated without a parent, and the cast throws unless its root is a
        // CommercePickerLayoutView.
        contentView = layoutInflater.inflate(layout, null) as CommercePickerLayoutView
        setContentView(contentView)
        setTitle(title)

        contentView.findViewById<TextView>(R.id.commerce_title).apply {
            setText(title)
            typeface = FontManager.getBoldTypeface()
        }
        // The close button only dismisses; touches outside the sheet also cancel it.
        contentView.findViewById<View>(R.id.commerce_close).setOnClickListener { dismiss() }

        setCanceledOnTouchOutside(true)

        if (keyboardAware) {
            // On API 30 and later, initKeyboardInsets replaces this mode when the dialog attaches.
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
        }
    }

    /**
     * Returns without installing a listener if the window, container or coordinator is missing.
     */
    private fun initKeyboardInsets() {
        val window = window ?: return
        val container = findViewById<View>(R.id.container) ?: return
        val coordinator = findViewById<View>(R.id.coordinator) ?: return

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Insets are handled here by hand instead of by the window's resize.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING)
            // Content now draws behind the system bars, so the listener below must supply those
            // offsets as margins.
            WindowCompat.setDecorFitsSystemWindows(window, false)
            container.fitsSystemWindows = false
            coordinator.fitsSystemWindows = false

            ViewCompat.setOnApplyWindowInsetsListener(container) { _, insets ->
                contentView.keyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
                val barInsets = insets.getInsets(
                    WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
                )
                val imeInsets = insets.getInsets(WindowInsetsCompat.Type.ime())
                // The bottom margin covers whichever is taller: the system bars or the keyboard.
                val bottomInset = max(barInsets.bottom, imeInsets.bottom)
                // For example, a 48 px navigation bar with an 800 px keyboard gives a bottom
                // margin of 800.
                val margins = coordinator.layoutParams as ViewGroup.MarginLayoutParams
                // layoutParams is reassigned only when a margin differs, so repeated identical
                // insets cause no extra layout pass.
                if (margins.leftMargin != barInsets.left
                    || margins.topMargin != barInsets.top
                    || margins.rightMargin != barInsets.right
                    || margins.bottomMargin != bottomInset
                ) {
                    margins.setMargins(barInsets.left, barInsets.top, barInsets.right, bottomInset)
                    coordinator.layoutParams = margins
                }
                // Returns the insets unconsumed so child views still receive them.
                insets
            }
        } else {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            WindowCompat.setDecorFitsSystemWindows(window, true)
            ViewCompat.setOnApplyWindowInsetsListener(container) { v, insets ->
                contentView.keyboardVisible = insets.isVisible(WindowInsetsCompat.Type.ime())
                // Forwards to the container's default inset handling after recording keyboard
                // visibility.
                ViewCompat.onApplyWindowInsets(v, insets)
            }
        }

        // Requests an inset dispatch so the listener runs now rather than at the next inset
        // change.
        ViewCompat.requestApplyInsets(container)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (!keyboardAware) return
        initKeyboardInsets()
    }

    override fun onDetachedFromWindow() {
        if (keyboardAware) {
            findViewById<View>(R.id.container)?.let { container ->
                ViewCompat.setOnApplyWindowInsetsListener(container, null)
            }
            // Resets the flag so a reopened sheet is measured as keyboard-hidden; the setter
            // requests layout only when the value changes.
            contentView.keyboardVisible = false
        }
        super.onDetachedFromWindow()
    }

    override fun onStart() {
        super.onStart()
        // Keep the sheet fully expanded and not draggable.
        behavior.skipCollapsed = true
        behavior.isDraggable = false
        // This runs on every start, so a sheet that is shown again opens expanded.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
    }
}
