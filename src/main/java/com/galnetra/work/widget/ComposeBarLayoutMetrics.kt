/*
 * Holds the size, margin, line-limit and gravity values of a compose bar's editor, card and input
 * row as one immutable set. fromViews reads the values those three views currently have,
 * fromResources reads them from a collapsed style, and apply writes one set back onto the views. A
 * snapshot taken with fromViews can later be passed to apply to put the views back as they were,
 * while a set from fromResources lays them out in the collapsed form.
 */
package com.galnetra.work.widget

import android.content.Context
import android.view.ViewGroup
import android.widget.EditText
import android.widget.LinearLayout
import com.galnetra.android.app.R

internal data class ComposeBarLayoutMetrics(
    val editorMinHeight: Int,
    val cardMinHeight: Int,
    val inputTopMargin: Int,
    val cardBottomPadding: Int,
    val editorMaxLines: Int,
    val editorGravity: Int,
    val cardGravity: Int
) {
    /**
     * Writes every field onto the three views. On the card only the bottom padding changes,
     * because the current start, top and end padding are passed back unchanged. The input row's
     * layout params must be margin params, or the cast throws.
     */
    fun apply(editor: EditText, card: LinearLayout, inputRow: LinearLayout) {
        // Both the editor's own min height and the view-level minimum height are set, so the
        // larger of the two cannot keep the old height.
        editor.minHeight = editorMinHeight
        editor.minimumHeight = editorMinHeight
        editor.maxLines = editorMaxLines
        editor.gravity = editorGravity
        card.minimumHeight = cardMinHeight
        card.gravity = cardGravity
        card.setPaddingRelative(card.paddingStart, card.paddingTop, card.paddingEnd, cardBottomPadding)
        // The edited params are assigned back rather than only changed in place, so that the view
        // requests a new layout with the new top margin.
        inputRow.layoutParams = (inputRow.layoutParams as ViewGroup.MarginLayoutParams).apply {
            topMargin = inputTopMargin
        }
    }

    companion object {
        fun fromViews(editor: EditText, card: LinearLayout, inputRow: LinearLayout): ComposeBarLayoutMetrics {
            return ComposeBarLayoutMetrics(
                editorMinHeight = editor.minimumHeight,
                cardMinHeight = card.minimumHeight,
                inputTopMargin = (inputRow.layoutParams as ViewGroup.MarginLayoutParams).topMargin,
                cardBottomPadding = card.paddingBottom,
                editorMaxLines = editor.maxLines,
                editorGravity = editor.gravity,
                cardGravity = card.gravity
            )
        }

        fun fromResources(context: Context): ComposeBarLayoutMetrics {
            // Reads the collapsed values from a fixed style resource rather than from the theme,
            // so the result does not depend on the caller's theme.
            val typedArray = context.obtainStyledAttributes(
                R.style.Widget_AccioWork_Compose_Collapsed,
                R.styleable.ComposeBarCollapsedLayout
            )
            try {
                // Every attribute in the styleable must be defined by the style, or require throws
                // IllegalArgumentException. The zero defaults below are therefore never used.
                R.styleable.ComposeBarCollapsedLayout.indices.forEach { index ->
                    require(typedArray.hasValue(index)) {
                        "Missing ComposeBar collapsed layout attribute: $index"
                    }
                }
                // A single gravity attribute is used for both the editor and the card.
                val gravity = typedArray.getInt(
                    R.styleable.ComposeBarCollapsedLayout_composeContentGravity,
                    0
                )
                return ComposeBarLayoutMetrics(
                    editorMinHeight = typedArray.getDimensionPixelSize(
                        R.styleable.ComposeBarCollapsedLayout_composeEditorMinHeight,
                        0
                    ),
                    cardMinHeight = typedArray.getDimensionPixelSize(
                        R.styleable.ComposeBarCollapsedLayout_composeCardMinHeight,
                        0
                    ),
                    inputTopMargin = typedArray.getDimensionPixelSize(
                        R.styleable.ComposeBarCollapsedLayout_composeInputTopMargin,
                        0
                    ),
                    cardBottomPadding = typedArray.getDimensionPixelSize(
                        R.styleable.ComposeBarCollapsedLayout_composeCardBottomPadding,
                        0
                    ),
                    editorMaxLines = typedArray.getInt(R.styleable.ComposeBarCollapsedLayout_composeEditorMaxLines, 0),
                    editorGravity = gravity,
                    cardGravity = gravity
                )
            } finally {
                // Recycling happens in finally, so it also runs when a require check throws.
                typedArray.recycle()
            }
        }
    }
}
