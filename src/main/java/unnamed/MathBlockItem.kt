package unnamed

import android.graphics.drawable.Drawable
import com.galnetra.work.aichat.model.ChatItem

/** A display-math block: its LaTeX and, once rendered, the formula image (null shows the LaTeX as text). */
class MathBlockItem(
    val latex: String,
    var drawable: Drawable? = null
) : ChatItem()
