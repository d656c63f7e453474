package com.galnetra.work.home.promotions

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.alibaba.intl.android.picture.widget.LoadableImageView
import com.galnetra.android.image.RoundImageView
import com.galnetra.work.runtime.vo.AgentVO
import unnamed.HomeAgentEntry
import unnamed.HomeTaskCard
import unnamed.LanguageManager

/** A text view of the task sheet: [content] at [textSizeSp], bold when [isBold]. */
internal fun createTextView(context: Context, content: CharSequence, textSizeSp: Float, isBold: Boolean): TextView =
    TextView(context).apply {
        text = content
        includeFontPadding = false
        setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeSp)
        if (isBold) setTypeface(typeface, Typeface.BOLD)
    }

/** A regular-weight text view of the task sheet. */
internal fun buildTextViewWithDefaults(context: Context, content: CharSequence, textSizeSp: Float): TextView =
    createTextView(context, content, textSizeSp, false)

/** An image of the task sheet loaded from [url], with corners of [radiusDp]. */
internal fun loadRoundedImageWithDefaults(
    context: Context,
    url: String,
    radiusDp: Int,
    scaleType: ImageView.ScaleType,
): LoadableImageView = RoundImageView(context).apply {
    this.scaleType = scaleType
    setRadius(dp(context, radiusDp).toFloat())
    load(url)
}

/**
 * One task card: its image (in the app language), the displayed query, the agent that answers it
 * and its pricing ("free" cards say so). A card without a live agent is shown disabled.
 */
internal fun createCardView(
    context: Context,
    card: HomeTaskCard,
    isDismissible: Boolean,
    isCompact: Boolean,
    agent: AgentVO?,
    onClick: () -> Unit,
): View = LinearLayout(context).apply {
    orientation = if (isCompact) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
    gravity = Gravity.CENTER_VERTICAL
    val padding = dp(context, 12)
    setPadding(padding, padding, padding, padding)
    card.getLocalizedImageUrl(LanguageManager.currentLanguage())?.let { url ->
        val size = dp(context, if (isCompact) 48 else 96)
        addView(loadRoundedImageWithDefaults(context, url, 8, ImageView.ScaleType.CENTER_CROP), LinearLayout.LayoutParams(size, size))
    }
    val texts = LinearLayout(context).apply { orientation = LinearLayout.VERTICAL }
    texts.addView(createTextView(context, card.queryDisplay, 15f, true))
    texts.addView(buildTextViewWithDefaults(context, agent?.name ?: card.agentName, 13f))
    if (card.pricing.isNotEmpty()) texts.addView(buildTextViewWithDefaults(context, card.pricing, 12f))
    addView(texts, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
    isEnabled = agent != null
    setOnClickListener { onClick() }
}

/** The home agent entry pill: its first image and its title. */
fun createEntryView(context: Context, entry: HomeAgentEntry): View = LinearLayout(context).apply {
    orientation = LinearLayout.HORIZONTAL
    gravity = Gravity.CENTER_VERTICAL
    val padding = dp(context, 8)
    setPadding(padding, 0, padding, 0)
    entry.imageUrls.firstOrNull()?.let { url ->
        val size = dp(context, 20)
        addView(loadRoundedImageWithDefaults(context, url, 10, ImageView.ScaleType.CENTER_CROP), LinearLayout.LayoutParams(size, size))
    }
    addView(buildTextViewWithDefaults(context, entry.title, 14f))
}
