/*
 * Shows a bottom sheet with one display-name field, checks the input and hands the trimmed name to
 * a caller-supplied save callback. Callers configure it through the public setters before the view
 * exists, because onViewCreated reads that state once: it fills the field, wires listeners,
 * expands the sheet, sets up the window, sends the exposure event and opens the keyboard after a
 * delay. The displayNameValid flag is shared by the focus listener, the text watcher and the Save
 * handler. Each of them writes it and then redraws the error text and the container background.
 * KeyboardInsetsListener reads navigationBarHeight, isGestureNavigation and basePadding to set the
 * sheet's bottom padding as the keyboard appears and disappears.
 */
package com.galnetra.android.home.settings.account

import android.alibaba.support.analytics.PageTrackInfo
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import com.galnetra.android.app.R
import com.alibaba.intl.android.header.utils.ScreenUtils
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import unnamed.EventTracker
import unnamed.FontManager
import unnamed.KeyboardHeightListener
import unnamed.KeyboardHelper
import unnamed.NameValidator

/**
 * Edit name bottom sheet dialog.
 *
 * Displays only the Display Name input field with integrated keyboard height adaptation.
 */
class EditNameBottomSheetDialog : BottomSheetDialogFragment() {

    /**
     * NONE means the text passed. EMPTY can come only from validateField on trimmed text. The live
     * text watcher never produces EMPTY, only INVALID_CHARS or a cleared error.
     */
    enum class FieldError { NONE, EMPTY, INVALID_CHARS }

    companion object {
        /**
         * Callers should apply the setters to the returned instance before it is shown, because
         * initViews reads initialDisplayName only once.
         */
        fun create(): EditNameBottomSheetDialog {
            return EditNameBottomSheetDialog()
        }
    }

    /**
     * Stays null until the 100 ms post in initKeyboardHelper runs. It is released and cleared in
     * onDestroyView.
     */
    private var keyboardHelper: KeyboardHelper? = null

    private var etDisplayName: EditText? = null
    private var tvErrorDisplayName: TextView? = null

    /**
     * This is the same fl_display_name view that is passed as the container to setupInputField.
     * Both onSaveClick and the focus/text paths post background changes to it, so the post queued
     * last sets the final background.
     */
    private var flDisplayName: View? = null

    // Root view for keyboard height listening
    private var rootView: View? = null

    /**
     * Kept so that onDestroyView can detach the exact watcher instance that was added in
     * setupInputField.
     */
    private var displayNameWatcher: TextWatcher? = null
    private var saveListener: ((displayName: String) -> Unit)? = null
    private var cancelListener: (() -> Unit)? = null

    /**
     * Copied into the field only in initViews, so calling setInitialDisplayName after the view
     * exists does not change the shown text.
     */
    private var initialDisplayName: String = ""
    /**
     * Starts true and is overwritten on every blur, every text change and every Save. The focus
     * listener reads it to decide whether to show the error background once the field loses focus.
     */
    private var displayNameValid = true

    private var expPageInfo: PageTrackInfo? = null
    private var expEventName: String? = null

    /**
     * Zero means "not yet measured". KeyboardInsetsListener measures it from root insets only
     * while it is still zero.
     */
    internal var navigationBarHeight = 0
    /**
     * Set together with navigationBarHeight. It picks between the two basePadding values, 32f and
     * 62f passed to dp2px.
     */
    internal var isGestureNavigation = false

    // Bottom padding used while the keyboard is hidden
    internal val basePadding: Int
        get() = if (isGestureNavigation) ScreenUtils.dp2px(32f) else ScreenUtils.dp2px(62f)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.EditNameBottomSheetDialog)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Casts to BottomSheetDialog so the dialog type matches what setupDialog and setupWindow
        // later rely on.
        val dialog = super.onCreateDialog(savedInstanceState) as BottomSheetDialog

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_edit_name, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // rootView must be assigned before initKeyboardHelper runs, because that method returns
        // early when rootView is null.
        rootView = view
        initViews(view)
        setupDialog()
        setupWindow()
        initKeyboardHelper()

        // Send exposure event
        expEventName?.let { EventTracker.sendClickEvent(expPageInfo, it) }

        // Auto-focus and show keyboard
        etDisplayName?.let { input ->
            input.requestFocus()
            // The 300 ms delay gives the window time to settle before asking for the keyboard. The
            // isAdded check skips the request if the fragment was removed in the meantime.
            input.postDelayed({
                if (isAdded) {
                    val imm =
                        context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                    imm?.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT)
                }
            }, 300)
        }
    }

    override fun onDestroyView() {
        // The keyboard helper is released before the view references are cleared. hideKeyboard
        // still works here because it uses the dialog's window token, not the fragment view.
        keyboardHelper?.release()
        keyboardHelper = null
        rootView = null

        hideKeyboard()

        etDisplayName?.onFocusChangeListener = null
        displayNameWatcher?.let { watcher ->
            etDisplayName?.removeTextChangedListener(watcher)
        }
        displayNameWatcher = null
        saveListener = null
        cancelListener = null
        expPageInfo = null
        super.onDestroyView()
    }

    private fun hideKeyboard() {
        // Without a window token the hide request has nothing to target, so the method returns.
        val view = dialog?.window?.decorView?.windowToken ?: return
        val imm = context?.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        imm?.hideSoftInputFromWindow(view, 0)
    }

    private fun initKeyboardHelper() {
        val root = rootView ?: return
        val window = dialog?.window ?: return
        val decorView = window.decorView ?: return

        // Creates the helper after a 100 ms post, only if the fragment is still added. The
        // listener keeps a reference back to this dialog.
        decorView.postDelayed({
            if (isAdded) {
                val listener = KeyboardInsetsListener(this)

                keyboardHelper = KeyboardHelper(root, decorView, listener)
                // Animation is switched off before start().
                keyboardHelper?.setAnimationEnabled(false)
                keyboardHelper?.start()
            }
        }, 100)
    }

    private fun initViews(view: View) = with(view) {
        etDisplayName = findViewById(R.id.et_display_name)
        tvErrorDisplayName = findViewById(R.id.tv_error_display_name)

        flDisplayName = findViewById(R.id.fl_display_name)

        etDisplayName?.apply {
            // Text is set before setupInputField adds the watcher, so the initial name is not
            // validated. Its content still drives the first label and padding state in
            // updateFieldVisual.
            setText(initialDisplayName)
            setSelection(text?.length ?: 0)
        }

        // Setup dynamic input fields (floating hint + focus/error states + clear button)
        displayNameWatcher = setupInputField(
            editText = etDisplayName,
            container = findViewById(R.id.fl_display_name),
            label = findViewById(R.id.tv_label_display_name),
            clearButton = findViewById(R.id.iv_clear_display_name),
            errorView = tvErrorDisplayName
        )

        // Close button
        findViewById<View>(R.id.iv_close)?.setOnClickListener {
            // The close icon and the Cancel button behave the same way: notify the cancel
            // callback, then dismiss allowing state loss.
            cancelListener?.invoke()
            dismissAllowingStateLoss()
        }

        // Cancel button
        val btnCancel = findViewById<TextView>(R.id.btn_cancel)
        btnCancel?.setOnClickListener {
            cancelListener?.invoke()
            dismissAllowingStateLoss()
        }

        // Save button
        val btnSave = findViewById<TextView>(R.id.btn_save)
        btnSave?.setOnClickListener {
            onSaveClick()
        }

        // Apply the same typeface to the title and buttons
        val tvTitle = findViewById<TextView>(R.id.tv_edit_name_title)
        tvTitle?.typeface = FontManager.getSemiBoldTypeface()
        btnCancel?.typeface = FontManager.getSemiBoldTypeface()
        btnSave?.typeface = FontManager.getSemiBoldTypeface()
    }

    private fun onSaveClick() {
        // The text is trimmed before validation, so a name of spaces such as "   " becomes "" and
        // fails as EMPTY.
        val displayName = etDisplayName?.text?.toString()?.trim() ?: ""
        val nameError = validateField(displayName)

        displayNameValid = (nameError == FieldError.NONE)
        showFieldError(tvErrorDisplayName, nameError)

        // If there's an error, switch to error background
        applyFieldErrorStyle(flDisplayName, !displayNameValid)

        if (displayNameValid) {
            hideKeyboard()
            // The callback receives the trimmed name. This method does not dismiss the sheet.
            saveListener?.invoke(displayName)
        }
    }

    private fun validateField(text: String): FieldError {
        // The empty check comes first, so NameValidator is never called with an empty string.
        return when {
            text.isEmpty() -> FieldError.EMPTY
            !NameValidator.isValidName(text) -> FieldError.INVALID_CHARS
            else -> FieldError.NONE
        }
    }

    private fun showFieldError(errorView: TextView?, error: FieldError) {
        if (error == FieldError.NONE) {
            errorView?.visibility = View.GONE
            return
        }

        // Maps each error to its message resource. NONE has already returned above.
        val message = when (error) {
            FieldError.EMPTY -> R.string.edit_name_cannot_be_empty
            FieldError.INVALID_CHARS -> R.string.edit_name_invalid
            FieldError.NONE -> return  // Already checked above, but add default case to satisfy when completeness
        }

        errorView?.setText(message)
        errorView?.visibility = View.VISIBLE
    }

    private fun applyFieldErrorStyle(container: View?, isError: Boolean) {
        // Skips the change once the fragment is detached. The post applies the background on the
        // view's next message-queue turn.
        if (!isAdded) {
            return
        }

        container?.post {
            container.setBackgroundResource(
                if (isError) R.drawable.bg_edit_name_input_error else R.drawable.bg_edit_name_input_normal
            )
        }
    }

    private fun setupDialog() {
        val dialog = dialog as? BottomSheetDialog ?: return
        val behavior = dialog.behavior

        // Opens straight to the expanded state. Because collapsing is skipped, a downward drag
        // hides the sheet instead of stopping halfway.
        behavior.state = BottomSheetBehavior.STATE_EXPANDED
        behavior.setSkipCollapsed(true)
        // Enable dragging down to close the dialog
        behavior.isDraggable = true
        // Clips the sheet's children to its outline.
        dialog.findViewById<View>(R.id.design_bottom_sheet)
            ?.setClipToOutline(true)
    }

    private fun setupWindow() {
        val window = dialog?.window ?: return
        context?.let { ctx ->
            window.statusBarColor = ContextCompat.getColor(ctx, android.R.color.transparent)
        }

        val dialog = dialog as? BottomSheetDialog ?: return

        dialog.findViewById<FrameLayout>(R.id.design_bottom_sheet)?.setBackgroundColor(Color.TRANSPARENT)

        // Below Android 11: resize the window for the keyboard
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            @Suppress("DEPRECATION")
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)
            return
        }
        // Android 11 and above: lay out edge to edge
        window.setFlags(
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS,
            WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
        )
        @Suppress("DEPRECATION")
        val flags = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        window.decorView.systemUiVisibility = flags
    }

    /**
     * Sets up a dynamic input field with floating hint label, focus/error background switching,
     * and clear button show/hide logic.
     */
    private fun setupInputField(
        editText: EditText?,
        container: View?,
        label: TextView?,
        clearButton: ImageView?,
        errorView: TextView?,
    ): TextWatcher? {
        // With no EditText nothing is wired, and null is returned so no watcher is kept.
        val input = editText ?: return null

        updateFieldVisual(input, container, label, clearButton, isFocused = false, isError = false)

        // Validation runs only on blur. The error background shows only while unfocused and
        // invalid. For example, leaving the field empty shows EMPTY with the error background;
        // focusing it again shows the focused background while the error text stays visible.
        input.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
            if (!hasFocus) {
                val text = input.text?.toString()?.trim() ?: ""
                val error = validateField(text)

                displayNameValid = (error == FieldError.NONE)
                showFieldError(errorView, error)
            }

            updateFieldVisual(input, container, label, clearButton, hasFocus, !hasFocus && !displayNameValid)
        }

        val watcher = object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}

            override fun afterTextChanged(s: Editable?) {
                val text = s?.toString() ?: ""

                // Only invalid non-empty text raises an error while typing. Any other text,
                // including empty text, marks the field valid and hides the error until the next
                // blur or Save.
                if (text.isNotEmpty() && !NameValidator.isValidName(text)) {
                    displayNameValid = false
                    showFieldError(errorView, FieldError.INVALID_CHARS)
                    updateFieldVisual(input, container, label, clearButton, input.hasFocus(), isError = true)
                    return
                }

                displayNameValid = true
                errorView?.isVisible = false
                updateFieldVisual(input, container, label, clearButton, input.hasFocus(), isError = false)
            }
        }

        input.addTextChangedListener(watcher)

        // Clearing the text fires afterTextChanged with empty text, which removes any live error.
        clearButton?.setOnClickListener {
            input.text?.clear()
        }

        return watcher
    }

    private fun updateFieldVisual(
        editText: EditText,
        container: View?,
        label: TextView?,
        clearButton: ImageView?,
        isFocused: Boolean,
        isError: Boolean,
    ) {
        // A null or empty Editable counts as no content.
        val hasContent = !editText.text.isNullOrEmpty()
        updateLabelState(editText, label, isFocused, hasContent)
        updateContainerBackground(container, isFocused, isError)
        updateClearButtonVisibility(clearButton, isFocused, hasContent)
    }

    private fun updateLabelState(editText: EditText, label: TextView?, isFocused: Boolean, hasContent: Boolean) {
        // Floating label: when focused or filled, the label is shown, the hint is removed and the
        // padding is 26/6. When empty and unfocused, the label text becomes the hint and the
        // padding is 9/9.
        if (isFocused || hasContent) {
            val paddingTopPx = ScreenUtils.dp2px(26f)
            val paddingBottomPx = ScreenUtils.dp2px(6f)

            label?.isVisible = true
            editText.hint = null
            editText.setPaddingRelative(
                editText.paddingStart,
                paddingTopPx,
                editText.paddingEnd,
                paddingBottomPx
            )
        } else {
            val paddingVerticalPx = ScreenUtils.dp2px(9f)

            label?.isVisible = false
            editText.hint = label?.text
            editText.setPaddingRelative(
                editText.paddingStart,
                paddingVerticalPx,
                editText.paddingEnd,
                paddingVerticalPx
            )
        }
    }

    private fun updateContainerBackground(container: View?, isFocused: Boolean, isError: Boolean) {
        // Error beats focus: an invalid, focused field still gets the error drawable.
        val bgRes = when {
            isError -> R.drawable.bg_edit_name_input_error
            isFocused -> R.drawable.bg_edit_name_input_focused
            else -> R.drawable.bg_edit_name_input_normal
        }

        if (!isAdded || container == null) return

        container.post {
            container.setBackgroundResource(bgRes)
        }
    }

    private fun updateClearButtonVisibility(clearButton: ImageView?, isFocused: Boolean, hasContent: Boolean) {
        // The clear button is shown only when the field is focused and has text.
        clearButton?.isVisible = isFocused && hasContent
    }

    /**
     * Override keyboard height change listener, apply extra padding when keyboard is shown, remove extra padding when keyboard is hidden.
     */
    class KeyboardInsetsListener(private val dialog: EditNameBottomSheetDialog) : KeyboardHeightListener() {
        override fun onKeyboardHeightChanged(v: View?, insets: WindowInsets?, heightInPx: Int, orientation: Int) {
            // Get navigation bar height if zero
            if (dialog.navigationBarHeight == 0 && v != null) {
                val windowInsets = ViewCompat.getRootWindowInsets(v)

                if (windowInsets != null) {
                    dialog.navigationBarHeight = windowInsets
                        .getInsets(WindowInsetsCompat.Type.navigationBars())
                        .bottom

                    // Detect gesture navigation: gesture mode usually has small nav bar height
                    dialog.isGestureNavigation = dialog.navigationBarHeight <= ScreenUtils.dp2px(20f)
                }
            }

            super.onKeyboardHeightChanged(v, insets, heightInPx, orientation)
        }

        override fun onKeyboardHeightChangedEnd(v: View, windowInsets: WindowInsets?, orientation: Int) {
            // If the fragment has no activity, even the superclass end handling is skipped.
            val activity = dialog.activity ?: return
            super.onKeyboardHeightChangedEnd(v, windowInsets, orientation)

            // On R and above, padding resets to basePadding only if the keyboard is no longer
            // visible. Below R it always resets when the change ends.
            if (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    !KeyboardHelper.isKeyboardVisible(activity)
                } else {
                    true
                }
            ) {
                super.updateViewPaddingBottom(v, windowInsets, dialog.basePadding)
            }
        }

        override fun updateViewPaddingBottom(v: View, insets: WindowInsets?, paddingBottom: Int) {
            val activity = dialog.activity ?: return
            // Below R, the keyboard counts as shown when the requested padding exceeds the
            // navigation bar height. For example, with navigationBarHeight 48 and a request of
            // 800, it is shown and gets 800 + dp2px(20f).
            val isKeyboardShow = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                KeyboardHelper.isKeyboardVisible(activity)
            } else {
                paddingBottom > dialog.navigationBarHeight
            }

            if (isKeyboardShow) {
                val newPaddingBottom = paddingBottom + ScreenUtils.dp2px(20f)
                super.updateViewPaddingBottom(v, insets, newPaddingBottom)
            } else {
                // With the keyboard hidden, the requested value is ignored and basePadding is
                // used.
                super.updateViewPaddingBottom(v, insets, dialog.basePadding)
            }
        }
    }

    // ---------- Public methods ----------

    fun setInitialDisplayName(displayName: String) {
        // Must be called before the view is created to take effect.
        initialDisplayName = displayName
    }

    fun setOnNameSaveListener(listener: (displayName: String) -> Unit) {
        saveListener = listener
    }

    fun setOnNameCancelListener(listener: () -> Unit) {
        cancelListener = listener
    }

    /**
     * The event is sent once, from onViewCreated, through sendClickEvent. If this setter is never
     * called, no event is sent.
     */
    fun setAutoExposureInfo(pageInfo: PageTrackInfo?, eventName: String) {
        expPageInfo = pageInfo
        expEventName = eventName
    }
}
