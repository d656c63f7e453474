package unnamed

import android.graphics.Typeface

/**
 * The faces the work screens name by role: headlines bold, emphasised text semibold and labels
 * medium, all taken from FontManager.
 */
object AppTypefaces {
    fun headline(): Typeface = FontManager.getBoldTypeface()

    fun emphasis(): Typeface = FontManager.getSemiBoldTypeface()

    fun label(): Typeface = FontManager.getMediumTypeface()
}
