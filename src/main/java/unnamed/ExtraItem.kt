package unnamed

import com.galnetra.work.widget.ComposeExtraAction

/**
 * One entry of the composer's extra bar: the action it triggers, its label, icon and text colour,
 * whether it can be tapped, and whether a drop-down arrow follows the label.
 */
data class ExtraItem(
    val action: ComposeExtraAction,
    val label: String,
    val iconRes: Int,
    val color: Int,
    val enabled: Boolean = true,
    val showArrow: Boolean = false,
)
