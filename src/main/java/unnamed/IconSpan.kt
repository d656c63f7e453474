package unnamed

import android.content.Context
import androidx.annotation.DrawableRes
import com.alibaba.intl.android.graphics.widget.VerticalImageSpan

/** A source icon (Alibaba.com / 1688.com) at its own size, centred on the text line. */
class IconSpan(context: Context, @DrawableRes resourceId: Int) : VerticalImageSpan(context, resourceId)
