package unnamed

import androidx.annotation.ColorInt
import androidx.annotation.DrawableRes

import com.galnetra.android.app.R

/**
 * Maps event option IDs to their icon drawables.
 * Falls back to null for unknown event IDs.
 */
object WorkEventAssets {

    /**
     * IDs must match exactly, case included; any other ID, empty too, gives null.
     */
    @DrawableRes
    fun getEventIconRes(optionId: String): Int? = when (optionId) {
        "lbs-2026" -> R.drawable.work_event_tbs
        "ispo-2026" -> R.drawable.work_event_ispo
        "wls-2026" -> R.drawable.work_event_wpl
        "cocreate-2026" -> R.drawable.work_event_cocreate
        else -> null
    }

    /** Accent color shared by all events. */
    @ColorInt
    const val ACCENT_COLOR: Int = 0xFFF4F4F4.toInt()

    /** Span for the given event option; [DEFAULT_SPAN] for unknown IDs. */
    fun getEventSpan(optionId: String): Int = when (optionId) {
        "lbs-2026" -> 32
        "ispo-2026" -> 40
        "wls-2026" -> 35
        "cocreate-2026" -> 132
        else -> DEFAULT_SPAN
    }

    /** Small padding. */
    const val PADDING_SMALL: Int = 4

    /** Large padding. */
    const val PADDING_LARGE: Int = 4

    /**
     * Fallback span from getEventSpan for unmatched IDs; every listed event has a larger span.
     */
    const val DEFAULT_SPAN = 16
}
