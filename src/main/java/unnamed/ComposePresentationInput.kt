/*
 * Groups six Boolean flags and a ComposeVoicePhase into one immutable value with field-based
 * equality and copy.
 */
package unnamed

import com.galnetra.work.widget.ComposeVoicePhase

internal data class ComposePresentationInput(
    val collapseEnabled: Boolean,
    val inputFocused: Boolean,
    val hasContent: Boolean,
    val keyboardVisible: Boolean,
    val extraBarEnabled: Boolean,
    val hasExtraControls: Boolean,
    val voicePhase: ComposeVoicePhase
)
