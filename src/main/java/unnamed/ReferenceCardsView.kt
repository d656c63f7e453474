/*
 * Shows a list of reference cards in a LinearLayout, keeping one inflated holder per position.
 * bindCards first trims holders and child views beyond the new count, then reuses or appends a
 * holder for each card and binds it. The trimming relies on the container's children matching
 * cardViews in count and order. Each holder remembers its card's link for clicks, and whether an
 * image was shown so the old image is cleared only when one existed.
 */
package unnamed

import android.content.Intent
import android.graphics.Outline
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.view.isVisible

import com.galnetra.android.app.R
import com.alibaba.intl.android.picture.ScrawlerManager
import com.alibaba.intl.android.picture.loader.ImageLoaderFactory
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams

/**
 * 用户提问引用卡片列表。
 *
 * container 常驻，container.visibility 随卡片是否为空切换；
 * 卡片视图保存在 cardViews 中按位置复用，多余的从 container 移除。
 */
class ReferenceCardsView(private val container: LinearLayout) {

    private val cardViews = mutableListOf<ReferenceCardViewHolder>()

    /**
     * A null list is handled like an empty one, which hides the container and removes every card
     * view.
     */
    fun bindCards(cards: List<ReferenceCard>?) {
        val safeCards = cards ?: emptyList()
        container.isVisible = safeCards.isNotEmpty()
        // 卡片数量减少时，移除多余的卡片视图
        if (cardViews.size > safeCards.size) {
            // For example, 5 holders and 3 cards removes 2 children starting at index 3, then
            // drops the same two entries from cardViews so both stay aligned.
            container.removeViews(safeCards.size, cardViews.size - safeCards.size)
            cardViews.subList(safeCards.size, cardViews.size).clear()
        }
        safeCards.forEachIndexed { index, card ->
            val holder = cardViews.getOrNull(index) ?: ReferenceCardViewHolder(container).also {
                cardViews.add(it)
                container.addView(it.view)
            }
            holder.bind(card)
        }
    }

    private class ReferenceCardViewHolder(parent: LinearLayout) {
        val view: View = LayoutInflater.from(parent.context)
            .inflate(R.layout.layout_user_query_ref_card, parent, false)
        val imageView: ImageView = view.findViewById(R.id.user_query_ref_card_image)
        val titleView: TextView = view.findViewById(R.id.user_query_ref_card_title)

        private val imageSize: Int = dp(36)
        private val imageTitleMaxWidth: Int =
            dp(260) - dp(6) - imageSize - dp(8) - dp(10)
        private val titleMaxWidth: Int = dp(260) - dp(6) - dp(10)
        // 绑定状态
        private var link: String? = null
        /**
         * Records whether the previous bind loaded an image, so the clearing branch runs only when
         * a holder goes from image to no image.
         */
        private var imageShown: Boolean = false

        init {
            val radius = dp(6).toFloat()
            imageView.outlineProvider = object : ViewOutlineProvider() {
                override fun getOutline(view: View, outline: Outline) {
                    outline.setRoundRect(0, 0, view.width, view.height, radius)
                }
            }
            view.setOnClickListener { openLink() }
        }

        fun bind(card: ReferenceCard) {
            link = card.link
            // Cards without a link leave the view non-clickable, and openLink also returns early
            // when the link is null or empty.
            view.isClickable = !link.isNullOrEmpty()

            val newTitle = card.title
            // Comparing the text first means rebinding the same title skips setText.
            if (titleView.text.toString() != newTitle) titleView.text = newTitle

            val hasImage = !card.image.isNullOrEmpty()
            imageView.isVisible = hasImage
            // 有封面时标题最大宽度需让出图片与间距 (44dp)
            val targetMax = if (hasImage) imageTitleMaxWidth else titleMaxWidth
            if (titleView.maxWidth != targetMax) titleView.maxWidth = targetMax

            if (hasImage) {
                val params = BasicImageLoaderParams(card.image)
                params.forceUseMaxRequiredDimension()
                params.setMaxRequiredHeight(imageSize)
                params.setMaxRequiredWidth(imageSize)
                // 请求封面图
                ScrawlerManager.load(params, imageView)
            } else if (imageShown) {
                // Cancels the earlier load and drops the drawable so a reused holder does not keep
                // the previous card's cover.
                ImageLoaderFactory.getInstance().cleanLoad(imageView)
                imageView.setImageDrawable(null)
            }
            imageShown = hasImage
        }

        private fun openLink() {
            val raw = link?.takeIf { it.isNotEmpty() } ?: return
            // 以 "//" 开头的协议相对链接补全为 https
            val href = if (raw.startsWith("//")) "https:$raw" else raw
            // Any Exception from starting the activity, such as no app handling the URI, is
            // swallowed.
            try {
                view.context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(href)))
            } catch (e: Exception) {
            }
        }

        /**
         * Rounds to the nearest pixel: 6dp at density 2.75 is 16.5, plus 0.5 gives 17px. This
         * needs view, which is declared above the dp-based fields.
         */
        private fun dp(value: Int): Int =
            (value * view.resources.displayMetrics.density + 0.5f).toInt()
    }
}
