package unnamed

import android.graphics.Typeface
import com.alibaba.intl.android.font.FontCompat
import com.alibaba.intl.android.font.TypefaceReader

/**
 * The app's heavier text faces, derived once from the default face: medium (500), semibold (600)
 * and bold. Kotlin callers read them as properties or getters, Java callers through INSTANCE.
 */
object FontManager {

    private val medium: Typeface by lazy { FontCompat.createTypeface(Typeface.DEFAULT, 500, false, Typeface.DEFAULT) }
    private val semiBold: Typeface by lazy { TypefaceReader.createSemiboldTypeface(Typeface.DEFAULT, false, Typeface.DEFAULT_BOLD) }

    @get:JvmName("mediumTypefaceValue")
    val mediumTypeface: Typeface get() = getMediumTypeface()

    @get:JvmName("semiBoldTypefaceValue")
    val semiBoldTypeface: Typeface get() = getSemiBoldTypeface()

    fun getMediumTypeface(): Typeface = medium

    fun getSemiBoldTypeface(): Typeface = semiBold

    fun getBoldTypeface(): Typeface = Typeface.DEFAULT_BOLD

    fun boldTypeface(): Typeface = getBoldTypeface()
}
