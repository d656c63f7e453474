package unnamed

import android.text.SpannableStringBuilder
import android.text.Spanned
import com.galnetra.work.aichat.model.ChatItem

/**
 * LocationItem - displays location information.
 *
 * 使用 lazy 缓存 SpannableStringBuilder
 */
data class LocationItem(
    val result: String
) : ChatItem() {

    override val cardType = "location"
    override val cardSource = "cot"

    /** 标签文本 (缓存) */
    val label: Spanned by lazy { SpannableStringBuilder("GetLocation") }
}
