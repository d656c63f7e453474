/*
 * A one-time-code entry widget: an invisible EditText stretched over the view takes keyboard and
 * autofill input, and a row of framed TextViews drawn on top shows one digit per cell. Each text
 * change reaches syncFromInput through the watcher. It strips non-digits, truncates, writes the
 * cleaned text back, stores it as currentCode, redraws the cells and fires the callbacks. setCode,
 * clear and autofill only set the hidden field's text, so they all go through that same path.
 * Tapping the view focuses the hidden field and asks for the soft keyboard.
 */
package com.galnetra.work.mobilebind

import android.annotation.TargetApi
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.autofill.AutofillValue
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.content.ContextCompat

import com.galnetra.android.app.R

import java.io.IOException

import unnamed.FontManager

class WorkMobileBindCodeInputView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
) : FrameLayout(context, attrs, defStyleAttr) {

    /**
     * Sets the number of cells, the input LengthFilter and every truncation.
     */
    private val length = DEFAULT_LENGTH

    // Invisible field that receives the actual keyboard input and autofill.
    private val hiddenInput: EditText
    private val cellsRow: LinearLayout

    private val cellLabels = mutableListOf<TextView>()
    private val cellBoxes = mutableListOf<FrameLayout>()

    /**
     * Holds only digits, at most length of them, and is what the cells and the autofill value
     * read.
     */
    private var currentCode: String = ""

    /**
     * Fires whenever the cleaned code differs from the previous one, including when it is cleared
     * back to empty.
     */
    var onCodeChanged: ((String) -> Unit)? = null
    /**
     * Fires only on a change that leaves exactly length digits, so re-entering the same full code
     * fires nothing.
     */
    var onCodeCompleted: ((String) -> Unit)? = null

    private val inputWatcher = InputWatcher()

    private inner class InputWatcher : TextWatcher {
        override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
        override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) = Unit

        override fun afterTextChanged(s: Editable?) {
            syncFromInput(s?.toString().orEmpty())
        }
    }

    val code: String
        get() = currentCode

    /**
     * Goes through the watcher, so a non-empty code triggers onCodeChanged with an empty string.
     */
    fun clear() {
        hiddenInput.setText("")
    }

    @Throws(IOException::class)
    fun setCode(value: String) {
        // For example, "12-34 56a7" becomes "123456". An equal result returns early without
        // touching the field, so no callbacks fire.
        val numericCode = value.filter(Char::isDigit).take(length)
        if (numericCode == currentCode) return
        hiddenInput.setText(numericCode)
        hiddenInput.setSelection(numericCode.length)
    }

    fun requestInputFocus() {
        hiddenInput.requestFocus()
        val inputMethodManager =
            context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
        // SHOW_IMPLICIT lets the IME decide whether to actually show.
        inputMethodManager?.showSoftInput(hiddenInput, InputMethodManager.SHOW_IMPLICIT)
    }

    private fun buildCells() {
        val gapPx = dp(CELL_GAP_DP)
        val boxPx = dp(CELL_SIZE_DP)

        repeat(length) { index ->
            val cell = FrameLayout(context)
            val cellParams = LinearLayout.LayoutParams(boxPx, LinearLayout.LayoutParams.MATCH_PARENT).apply {
                // The margin goes only before cells after the first, so gaps fall between cells
                // and not at the row's edges.
                if (index > 0) marginStart = gapPx
            }
            cell.layoutParams = cellParams

            val label = TextView(context).apply {
                gravity = Gravity.CENTER
                textSize = LABEL_TEXT_SIZE_SP
                setTextColor(ContextCompat.getColor(context, com.galnetra.android.app.R.color.accio_on_primary))
                typeface = unnamed.FontManager.getSemiBoldTypeface()
                includeFontPadding = false
            }
            cell.addView(
                label,
                FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                )
            )

            cellsRow.addView(cell)
            cellLabels.add(label)
            cellBoxes.add(cell)
        }

        // With an empty code this already marks the first cell active.
        renderCells()
    }

    private fun renderCells() {
        val enteredCount = currentCode.length
        // With code "12", labels 0 and 1 show the digits, boxes 0 to 2 get activeStroke and boxes
        // 3 to 5 get emptyStroke. With a full code, all six boxes are active.
        val activeStroke = ContextCompat.getColor(context, com.galnetra.android.app.R.color.work_action_primary_alt)
        val emptyStroke = ContextCompat.getColor(context, com.galnetra.android.app.R.color.work_outline_subtle)

        cellLabels.forEachIndexed { index, label ->
            label.text = if (index < enteredCount) currentCode[index].toString() else ""
        }
        // Filled cells and the next cell to be filled get the active stroke.
        cellBoxes.forEachIndexed { index, box ->
            val stroke = if (index <= enteredCount) activeStroke else emptyStroke
            // A fresh drawable is built per cell on every render.
            box.background = cellBackground(stroke)
        }
    }

    private fun cellBackground(strokeColor: Int): GradientDrawable {
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            setColor(Color.TRANSPARENT)
            cornerRadius = dp(CELL_CORNER_RADIUS_DP).toFloat()
            setStroke(dp(CELL_STROKE_WIDTH_DP), strokeColor)
        }
    }

    private fun syncFromInput(rawText: String) {
        val digitsOnly = rawText.filter(Char::isDigit)
        val normalized = digitsOnly.take(length)
        // For example, a pasted "12a" gives "12", which differs from the raw text and must be
        // written back to the field.
        if (normalized != rawText) {
            // Detach the watcher so rewriting the text does not re-enter this method.
            hiddenInput.removeTextChangedListener(inputWatcher)
            // Because the watcher is detached, this setText does not call afterTextChanged, and
            // the method carries on with the normalized value.
            hiddenInput.setText(normalized)
            hiddenInput.setSelection(normalized.length)
            hiddenInput.addTextChangedListener(inputWatcher)
        }

        val previousCode = currentCode
        currentCode = normalized
        renderCells()

        if (normalized != previousCode) {
            onCodeChanged?.invoke(normalized)
        }

        if (normalized.length == length && normalized != previousCode) {
            onCodeCompleted?.invoke(normalized)
        }
    }

    /**
     * Declaring text autofill lets the framework hand text values to autofill below.
     */
    @TargetApi(Build.VERSION_CODES.O)
    override fun getAutofillType(): Int = View.AUTOFILL_TYPE_TEXT

    companion object {
        private const val DEFAULT_LENGTH = 6
        private const val CELL_SIZE_DP = 40f
        private const val CELL_GAP_DP = 8f
        private const val CELL_CORNER_RADIUS_DP = 8f
        private const val CELL_STROKE_WIDTH_DP = 1f
        private const val LABEL_TEXT_SIZE_SP = 22f
        private const val AUTOFILL_HINT_SMS_OTP = "smsOTPCode"
    }

    @TargetApi(Build.VERSION_CODES.O)
    override fun getAutofillValue(): AutofillValue? = AutofillValue.forText(currentCode)

    @TargetApi(Build.VERSION_CODES.O)
    override fun autofill(value: AutofillValue?) {
        // Values that are not text go to the default FrameLayout handling.
        if (value == null || !value.isText) {
            super.autofill(value)
            return
        }
        // Uses the same cleanup as setCode but has no early return; the watcher then updates
        // currentCode and fires the callbacks.
        val rawText = value.textValue.toString().filter(Char::isDigit).take(length)
        hiddenInput.setText(rawText)
        hiddenInput.setSelection(rawText.length)
    }

    /**
     * Rounds to the nearest pixel, e.g. 1dp at density 2.75 gives 3.25, truncated to 3.
     */
    private fun dp(dp: Float): Int =
        (dp * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * Property initializers above run first, so inputWatcher and the cell lists exist before
     * buildCells uses them.
     */
    init {
        hiddenInput = EditText(context).apply {
            background = null
            setTextColor(Color.TRANSPARENT)
            setBackgroundColor(Color.TRANSPARENT)
            setTextIsSelectable(false)
            isCursorVisible = false
            inputType = InputType.TYPE_CLASS_NUMBER
            // Caps typed input at length before the watcher sees it.
            filters = arrayOf(InputFilter.LengthFilter(length))
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                setAutofillHints(AUTOFILL_HINT_SMS_OTP)
                importantForAutofill = View.IMPORTANT_FOR_AUTOFILL_YES
            }
        }

        cellsRow = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            isClickable = false
            isFocusable = false
        }

        isClickable = true
        isFocusable = true

        // hiddenInput is added first, so cellsRow is drawn over it and hides the field.
        addView(hiddenInput, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(cellsRow, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))

        buildCells()
        // The watcher is attached only after the cells exist, because renderCells indexes into
        // them.
        hiddenInput.addTextChangedListener(inputWatcher)
        setOnClickListener { requestInputFocus() }
    }
}
