package unnamed

import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.alibaba.intl.android.picture.ScrawlerManager
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams
import com.galnetra.android.app.R
import com.galnetra.work.sdk.aichat.model.Attachment

/**
 * Shows the attachments of a user query: an image attachment as a thumbnail, any other file as
 * its name. The container is rebuilt on every bind and hidden when there is nothing to show.
 */
class AttachmentBinder(private val container: LinearLayout) {

    fun bind(attachments: List<Attachment>) {
        container.removeAllViews()
        container.visibility = if (attachments.isEmpty()) View.GONE else View.VISIBLE
        val context = container.context
        val size = 64.dpToPx.toInt()
        for (attachment in attachments) {
            val url = attachment.url
            val view = if (isImage(attachment) && !url.isNullOrBlank()) {
                ImageView(context).apply {
                    scaleType = ImageView.ScaleType.CENTER_CROP
                    layoutParams = LinearLayout.LayoutParams(size, size)
                    val params = BasicImageLoaderParams(url)
                    params.setMaxRequiredWidth(size)
                    params.setMaxRequiredHeight(size)
                    ScrawlerManager.load(params, this)
                }
            } else {
                TextView(context).apply {
                    text = attachment.name ?: url.orEmpty().substringAfterLast('/')
                    textSize = 12f
                    setTextColor(ContextCompat.getColor(context, R.color.work_on_secondary))
                }
            }
            container.addView(view)
        }
    }

    private fun isImage(attachment: Attachment): Boolean =
        attachment.type == "image" || attachment.mimeType?.startsWith("image/") == true
}
