package unnamed

import android.content.Context

/** [dp] in pixels of [context]'s display, rounded to the nearest pixel. */
fun dipToPx(context: Context, dp: Int): Int = DensityUtil.dip2px(context, dp.toFloat())
