/*
 * Chooses an avatar for an agent and shows it in a RoundImageView. The avatar can be a remote URL,
 * an inline data URI (SVG or raster), emoji text, or a locally drawn initial, with built-in
 * per-type images as the last resort. resolveSource classifies the raw fields. loadAvatar and
 * bindAvatar reset the view and then dispatch on that result, and bindAvatar sends emoji to a
 * separate TextView. SVG work runs in coroutines started by launchAvatarLoad, which keeps one job
 * per view in a keyed tag and cancels it on the next load, on resetView or on detach. The view's
 * plain tag holds the latest request key, so a stale result is dropped.
 */
package com.galnetra.work.home.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.lifecycle.findViewTreeLifecycleOwner
import androidx.lifecycle.lifecycleScope
import com.alibaba.intl.android.picture.loader.IImageLoader
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams
import com.galnetra.android.app.R
import com.galnetra.android.image.RoundImageView
import com.galnetra.work.runtime.vo.AgentVO
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.net.URL
import unnamed.SvgAvatarLoader

internal object AccioWorkAvatarLoader {
    private const val LOG_TAG = "AccioWork-AvatarLoader"
    private const val DEFAULT_AVATAR_URL =
        "https://gw.alicdn.com/imgextra/i2/O1CN01tbgLHK0Y8PG0R43C_!!6000000001346-2-tps-215-215.png"

    /**
     * Colors used only by renderTextBitmap: a light grey circle behind dark grey emoji text.
     */
    private const val DEFAULT_BACKGROUND_COLOR = 0xFFF0F0F0.toInt()
    private const val TEXT_COLOR = 0xFF555555.toInt()

    /**
     * Maps an agentType to its built-in avatar URL. resolveSource uses DEFAULT_AVATAR_URL for any
     * type not listed here.
     */
    private val AGENT_TYPE_AVATARS = mapOf(
        "accio" to DEFAULT_AVATAR_URL,
        "design_expert" to "https://gw.alicdn.com/imgextra/i2/O1CN01499bsHZpqTJ0RBr6_!!6000000002868-2-tps-216-216.png",
        "omni-ecommerce-manager" to "https://gw.alicdn.com/imgextra/i1/O1CN01vrIgFBCCa5E0PAye_!!6000000006566-2-tps-200-200.png",
    )

    /**
     * Bookkeeping for one in-flight load, stored under R.id.work_avatar_load_state. The completion
     * handler compares the whole object by reference, so a newer load's state is never cleared by
     * an older job.
     */
    private data class AvatarLoadState(
        val cacheKey: String,
        val job: Job,
        val detachListener: View.OnAttachStateChangeListener,
    )

    /**
     * Cancels the view's pending load when the view leaves the window. Attaching again does
     * nothing, so a reattached view must be bound again to get its avatar.
     */
    private class ViewDetachListener(
        private val view: RoundImageView,
    ) : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) = Unit
        override fun onViewDetachedFromWindow(v: View) {
            cancelPendingLoad(view)
        }
    }

    /**
     * 统一入口：根据 [url] 判断是否为 SVG；非 SVG 交给 RoundImageView 自身加载，SVG 在后台解码为 Bitmap。
     *
     * @param onBitmap 加载完成后回调 Bitmap，可为 null。
     */
    fun loadAvatarUrl(
        view: RoundImageView,
        url: String,
        sizePx: Int,
        onBitmap: ((Bitmap) -> Unit)? = null,
        allowFallback: Boolean = true,
        guestFallbackRes: Int = 0,
    ) {
        // Non-SVG URLs go to the view's own loader. Only onSuccess with a non-null bitmap reaches
        // onBitmap, and failures leave whatever placeholder is already showing.
        if (!isSvgUrl(url)) {
            if (onBitmap == null) {
                view.load(url)
            } else {
                view.load(url, object : IImageLoader.FetchedListener {
                    override fun onSuccess(params: BasicImageLoaderParams?, bitmap: Bitmap?) {
                        bitmap?.let(onBitmap)
                    }

                    override fun onFailed(params: BasicImageLoaderParams?, reason: String?, exception: Throwable?) = Unit
                })
            }
            return
        }

        // The tag records which URL this view should show, so the coroutine can detect that the
        // view was rebound while decoding. The guest resource, or nothing, is shown until
        // rendering finishes.
        view.tag = url
        if (guestFallbackRes != 0) {
            view.setImageResource(guestFallbackRes)
        } else {
            view.setImageDrawable(null)
        }

        val size = sizePx

        // Decoding runs on the IO dispatcher, and the block then resumes on the launching scope's
        // main dispatcher before touching the view.
        launchAvatarLoad(view, url) {
            val bitmap = withContext(Dispatchers.IO) {
                SvgAvatarLoader.loadBitmap(url, size)
            }
            // The result is discarded if a later request retagged the view or the view has left
            // the window.
            if (view.tag != url || !view.isAttachedToWindow) return@launchAvatarLoad
            if (bitmap != null) {
                view.setImageBitmap(bitmap)
                onBitmap?.invoke(bitmap)
            } else if (allowFallback) {
                // DEFAULT_AVATAR_URL does not end in .svg, so this call takes the non-SVG branch
                // and cannot recurse again.
                loadAvatarUrl(view, DEFAULT_AVATAR_URL, size, onBitmap)
            }
        }
    }

    fun loadAgentAvatar(
        agent: AgentVO,
        imageView: RoundImageView,
        sizePx: Int,
        onBitmap: ((Bitmap) -> Unit)? = null,
        allowFallback: Boolean = true,
        guestFallbackRes: Int = 0,
        generatedBackground: Boolean = true,
        generateWhenMissing: Boolean = false,
    ) {
        // A generated initial is drawn only when the caller asks for it and the agent has an id
        // but no avatar fields. All placeholders are zeroed so the view's own loader cannot paint
        // over the bitmap.
        if (generateWhenMissing && isMissingAvatar(agent)) {
            resetView(imageView)
            imageView.setDefaultImage(0)
            imageView.setEmptyImage(0)
            imageView.setBrokenImage(0)
            // A radius of half the size makes the image a circle; for example, 96 px gives a 48 px
            // radius.
            imageView.setRadius(sizePx / 2f)
            val bitmap = renderInitialAvatar(agent, sizePx, generatedBackground)
            imageView.setImageBitmap(bitmap)
            onBitmap?.invoke(bitmap)
            return
        }

        loadAvatar(
            avatarUrl = agent.avatarUrl,
            avatar = agent.avatar,
            agentType = agent.agentType,
            imageView = imageView,
            sizePx = sizePx,
            onBitmap = onBitmap,
            allowFallback = allowFallback,
            guestFallbackRes = guestFallbackRes,
        )
    }

    fun loadAvatar(
        avatarUrl: String?,
        avatar: String?,
        agentType: String?,
        imageView: RoundImageView,
        sizePx: Int,
        onBitmap: ((Bitmap) -> Unit)? = null,
        allowFallback: Boolean = true,
        guestFallbackRes: Int = 0,
    ) {
        // resetView cancels any earlier load first. The guest resource then becomes the default,
        // empty and broken image, so loader failures also show it.
        resetView(imageView)
        val avatarSource = resolveSource(avatarUrl, avatar, agentType, allowFallback)
        imageView.setDefaultImage(guestFallbackRes)
        imageView.setEmptyImage(guestFallbackRes)
        imageView.setBrokenImage(guestFallbackRes)
        if (guestFallbackRes != 0) {
            imageView.setImageResource(guestFallbackRes)
        }
        imageView.setRadius(sizePx / 2f)

        // EmptySource only arises when allowFallback is false and no field was usable. In that
        // case the view keeps the guest image or stays blank.
        when (avatarSource) {
            AccioWorkAvatarSource.EmptySource -> Unit
            is AccioWorkAvatarSource.Remote -> {
                loadAvatarUrl(
                    view = imageView,
                    url = avatarSource.url,
                    sizePx = sizePx,
                    onBitmap = onBitmap,
                    allowFallback = allowFallback,
                    guestFallbackRes = guestFallbackRes,
                )
            }
            is AccioWorkAvatarSource.Inline -> {
                imageView.setImageBitmap(avatarSource.bitmap)
                onBitmap?.invoke(avatarSource.bitmap)
            }
            is AccioWorkAvatarSource.SvgInline -> {
                loadSvgInline(
                    view = imageView,
                    svgText = avatarSource.svgText,
                    sizePx = sizePx,
                    onBitmap = onBitmap,
                    allowFallback = allowFallback,
                    guestFallbackRes = guestFallbackRes,
                )
            }
            is AccioWorkAvatarSource.Text -> {
                val bitmap = renderTextBitmap(avatarSource.text, sizePx)
                imageView.setImageBitmap(bitmap)
                onBitmap?.invoke(bitmap)
            }
        }
    }

    /** 带 emoji 文本视图的绑定：emoji 头像显示在 [emojiView]，其余显示在 [imageView]。 */
    fun bindAgentAvatar(
        agent: AgentVO,
        imageView: RoundImageView,
        emojiView: TextView,
        sizePx: Int,
        generateWhenMissing: Boolean = false,
    ) {
        // Mirrors the generated path in loadAgentAvatar, but always draws the tinted background
        // and hides the emoji view.
        if (generateWhenMissing && isMissingAvatar(agent)) {
            resetView(imageView)
            imageView.setDefaultImage(0)
            imageView.setEmptyImage(0)
            imageView.setBrokenImage(0)
            emojiView.visibility = View.GONE
            imageView.visibility = View.VISIBLE
            imageView.setRadius(sizePx / 2f)
            imageView.setImageBitmap(renderInitialAvatar(agent, sizePx))
            return
        }

        bindAvatar(agent.avatarUrl, agent.avatar, agent.agentType, imageView, emojiView, sizePx)
    }

    fun bindAvatar(
        avatarUrl: String?,
        avatar: String?,
        agentType: String?,
        imageView: RoundImageView,
        emojiView: TextView,
        sizePx: Int,
    ) {
        resetView(imageView)
        // allowFallback is left true here, and resolveSource only returns EmptySource when it is
        // false. So the EmptySource branch only sets visibility.
        when (val avatarSource = resolveSource(avatarUrl, avatar, agentType)) {
            AccioWorkAvatarSource.EmptySource -> {
                emojiView.visibility = View.GONE
                imageView.visibility = View.VISIBLE
            }
            is AccioWorkAvatarSource.Remote -> {
                emojiView.visibility = View.GONE
                imageView.visibility = View.VISIBLE
                imageView.setRadius(sizePx / 2f)
                loadAvatarUrl(imageView, avatarSource.url, sizePx)
            }
            is AccioWorkAvatarSource.Inline -> {
                emojiView.visibility = View.GONE
                imageView.visibility = View.VISIBLE
                imageView.setRadius(sizePx / 2f)
                imageView.setImageBitmap(avatarSource.bitmap)
            }
            is AccioWorkAvatarSource.SvgInline -> {
                emojiView.visibility = View.GONE
                imageView.visibility = View.VISIBLE
                imageView.setRadius(sizePx / 2f)
                loadSvgInline(imageView, avatarSource.svgText, sizePx)
            }
            is AccioWorkAvatarSource.Text -> {
                // Emoji is shown as real text in emojiView instead of being rendered to a bitmap
                // as loadAvatar does.
                imageView.visibility = View.GONE
                emojiView.visibility = View.VISIBLE
                emojiView.text = avatarSource.text
            }
        }
    }

    /** 依次尝试 avatarUrl、avatar（URL / data URI / emoji），最后按 agentType 回退到内置头像。 */
    fun resolveSource(
        avatarUrl: String?,
        avatar: String?,
        agentType: String?,
        allowFallback: Boolean = true,
    ): AccioWorkAvatarSource {
        // avatarUrl wins if it parses as any URL java.net.URL accepts. Otherwise avatar is tried,
        // and an emoji-looking avatarUrl is reused when avatar is empty. Example: avatarUrl "🎨"
        // with a null avatar fails URL parsing because it has no protocol, so value becomes "🎨"
        // and a Text source is returned.
        val trimmedUrl = avatarUrl?.trim()
        if (!trimmedUrl.isNullOrEmpty() && isValidUrl(trimmedUrl)) {
            return AccioWorkAvatarSource.Remote(trimmedUrl)
        }

        var value = avatar?.trim() ?: ""
        if (value.isEmpty()) {
            value = trimmedUrl?.takeIf { isEmojiText(it) } ?: ""
        }

        if (value.isNotEmpty()) {
            // Unlike avatarUrl, avatar must use http or https and also parse before it counts as
            // remote.
            if ((value.startsWith("http://") || value.startsWith("https://")) && isValidUrl(value)) {
                return AccioWorkAvatarSource.Remote(value)
            }
            // A base64 SVG data URI is tried first, then a base64 raster one. A data URI that
            // fails both still goes on to the emoji check.
            if (value.startsWith("data:")) {
                val svgText = decodeSvgDataUri(value)
                if (svgText != null) {
                    return AccioWorkAvatarSource.SvgInline(svgText)
                }
                val bitmap = decodeBase64Bitmap(value)
                if (bitmap != null) {
                    return AccioWorkAvatarSource.Inline(bitmap)
                }
            }
            if (isEmojiText(value)) {
                return AccioWorkAvatarSource.Text(value)
            }
        }

        // Callers that pass false get an empty result instead of a built-in image.
        if (!allowFallback) {
            return AccioWorkAvatarSource.EmptySource
        }
        // An unknown or null agentType ends at DEFAULT_AVATAR_URL, so with fallback allowed a
        // Remote source is always returned.
        val typeAvatar = agentType?.let { AGENT_TYPE_AVATARS[it] }
        return AccioWorkAvatarSource.Remote(typeAvatar ?: DEFAULT_AVATAR_URL)
    }

    fun clearView(imageView: RoundImageView) {
        resetView(imageView)
    }

    fun loadSvgInline(
        view: RoundImageView,
        svgText: String,
        sizePx: Int,
        onBitmap: ((Bitmap) -> Unit)? = null,
        allowFallback: Boolean = true,
        guestFallbackRes: Int = 0,
    ) {
        // The key combines the text's hash and the size, for example "svg_inline_<hash>#48". It
        // guards against stale results in the same way the URL tag does in loadAvatarUrl.
        val cacheKey = "svg_inline_${svgText.hashCode()}#$sizePx"
        view.tag = cacheKey
        if (guestFallbackRes != 0) {
            view.setImageResource(guestFallbackRes)
        } else {
            view.setImageDrawable(null)
        }
        val size = sizePx

        // DEFAULT_AVATAR_URL is used as the fallback when inline rendering fails, through the same
        // non-SVG branch.
        launchAvatarLoad(view, cacheKey) {
            val bitmap = withContext(Dispatchers.IO) {
                SvgAvatarLoader.renderInlineSvg(svgText, size)
            }
            if (view.tag != cacheKey || !view.isAttachedToWindow) return@launchAvatarLoad
            if (bitmap != null) {
                view.setImageBitmap(bitmap)
                onBitmap?.invoke(bitmap)
            } else if (allowFallback) {
                loadAvatarUrl(view, DEFAULT_AVATAR_URL, size, onBitmap)
            }
        }
    }

    /**
     * Runs block with the view as receiver and records the job so a later call, resetView or
     * detach can cancel it.
     */
    private fun launchAvatarLoad(
        view: RoundImageView,
        cacheKey: String,
        block: suspend RoundImageView.() -> Unit,
    ) {
        // Only one load per view is active at a time; the previous load's listener and tag are
        // removed here.
        cancelPendingLoad(view)

        // The view tree's lifecycle scope ties the job to the owner's lifetime. Without an owner,
        // a fresh main-thread scope is created, and only cancelPendingLoad then stops the job.
        val scope = view.findViewTreeLifecycleOwner()?.lifecycleScope
            ?: CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
        val job = scope.launch { block(view) }
        val listener = ViewDetachListener(view)
        val state = AvatarLoadState(
            cacheKey = cacheKey,
            job = job,
            detachListener = listener,
        )

        view.setTag(R.id.work_avatar_load_state, state)
        view.addOnAttachStateChangeListener(listener)
        // invokeOnCompletion may run on any thread, so cleanup is posted to the view. The identity
        // check leaves a newer load's state in place.
        job.invokeOnCompletion {
            view.post {
                val current = view.getTag(R.id.work_avatar_load_state) as? AvatarLoadState
                if (current === state) {
                    view.removeOnAttachStateChangeListener(listener)
                    view.setTag(R.id.work_avatar_load_state, null)
                }
            }
        }
    }

    /**
     * The tag and listener are removed before cancelling. The completion handler then finds no
     * matching state and does nothing.
     */
    fun cancelPendingLoad(view: RoundImageView) {
        val state = view.getTag(R.id.work_avatar_load_state) as? AvatarLoadState ?: return
        view.removeOnAttachStateChangeListener(state.detachListener)
        view.setTag(R.id.work_avatar_load_state, null)
        state.job.cancel()
    }

    /**
     * load(null) stops the view's own loader, and clearing the tag makes any pending tag
     * comparison fail.
     */
    private fun resetView(view: RoundImageView) {
        cancelPendingLoad(view)
        view.setDefaultImage(0)
        view.setEmptyImage(0)
        view.setBrokenImage(0)
        view.load(null)
        view.setImageDrawable(null)
        view.tag = null
    }

    private fun isSvgUrl(url: String): Boolean {
        // Query and fragment are stripped first, so "a.svg?x=1#y" still counts as SVG.
        val clean = url.substringBefore('?').substringBefore('#')
        return clean.endsWith(".svg", ignoreCase = true)
    }

    /** 判断字符串是否为 emoji 字符（情感 / 物件 / 符号 / 国旗 / Keycap 等）。
     *  现代 emoji（如 🎨）是单个字符（UTF-16 surrogate pair），长度可能 ≤ 2。
     *  排除以 "/" 开头的字符串，因为那是 URL 路径，不是 emoji。 */
    private fun isEmojiText(value: String): Boolean {
        // The string is walked by code point. Symbol ranges mark it as emoji, and joiners,
        // variation selectors, the keycap mark and spaces are allowed but prove nothing alone.
        // Digits, '#' and '*' are allowed only alongside a keycap mark, and any other code point
        // rejects the whole string.
        if (value.isEmpty() || value.startsWith("/")) return false
        if (value.length <= 2) return true
        var hasMeaningful = false
        var i = 0
        while (i < value.length) {
            val cp = Character.codePointAt(value, i)
            when {
                cp in 0x1F000..0x1FAFF ||   // Miscellaneous Symbols and Pictographs, Emoticons, 等
                cp in 0x2300..0x23FF   ||   // Misc Technical ⌚ ⏰ 等
                cp in 0x2600..0x26FF   ||   // Misc Symbols
                cp in 0x2700..0x27BF   ||   // Dingbats ✂ ✏ 等
                cp in 0x2B00..0x2BFF   ||   // Misc Symbols and Arrows ⭐ 等
                cp in 0x2190..0x21FF        // Arrows ← → ↑ ↓
                -> hasMeaningful = true

                cp == 0x200D                ||   // Zero Width Joiner（emoji 组合连接符）
                cp in 0xFE0E..0xFE0F       ||   // Variation Selectors 15/16
                cp == 0x20E3               ||   // Combining Enclosing Keycap
                cp == 0x20                      // space
                -> { /* allowed, don't set hasMeaningful */ }

                value.contains('\u20E3') && (cp in 0x30..0x39 || cp == 0x23 || cp == 0x2a)
                -> { /* keycap base */ }

                else -> return false
            }
            // charCount steps over both halves of a surrogate pair, so supplementary code points
            // such as U+1F3A8 are checked once.
            i += Character.charCount(cp)
        }
        // Example: "1️⃣" is '1', U+FE0F and U+20E3, three chars long. '1' passes as a keycap base,
        // none of them sets hasMeaningful, and the keycap check returns true.
        return hasMeaningful || value.contains('\u20E3')
    }

    private fun isValidUrl(url: String): Boolean {
        // Only checks that java.net.URL can parse the string with a known protocol; the host is
        // never contacted.
        return try {
            URL(url)
            true
        } catch (_: Exception) {
            false
        }
    }

    fun isMissingAvatar(agent: AgentVO): Boolean {
        // A blank id never counts as missing, so the generated initial always gets a real id to
        // choose its color.
        return agent.id.isNotBlank() && agent.avatarUrl.isNullOrBlank() && agent.avatar.isNullOrBlank()
    }

    private val AVATAR_PALETTE = intArrayOf(
        0xFFF43F68.toInt(), // 玫红色
        0xFF7C3AED.toInt(), // 紫色
        0xFF2563EB.toInt(), // 蓝色
        0xFF0D9488.toInt(), // 青绿色
        0xFF16A34A.toInt(), // 绿色
        0xFFEA580C.toInt(), // 橙色
        0xFFDB2777.toInt(), // 粉红色
        0xFF6366F1.toInt(), // 靛蓝色
    )
    /**
     * Java-style 31-multiplier hash over the UTF-8 bytes, wrapping on overflow. It is then read as
     * an unsigned 32-bit value so the modulo is never negative. Example: "a" is byte 97, giving
     * hash 97 and index 97 % 8 = 1.
     */
    private fun pickPaletteColor(agentId: String): Int {
        var hash = 0
        agentId.toByteArray(Charsets.UTF_8).forEach { b ->
            hash = hash * 31 + (b.toInt() and 0xFF)
        }
        val positive = hash.toLong() and 0xFFFFFFFFL
        return AVATAR_PALETTE[(positive % AVATAR_PALETTE.size).toInt()]
    }

    fun backgroundColorFor(id: String): Int {
        val base = pickPaletteColor(id)
        // Same hue as the letter color at alpha 0x29, about 16% opacity, so the initial stands out
        // against its own tint.
        return Color.argb(0x29, Color.red(base), Color.green(base), Color.blue(base))
    }

    private fun renderInitialAvatar(agent: AgentVO, requestedSizePx: Int, drawBackground: Boolean = true): Bitmap {
        // Sizes below one are raised to one because createBitmap rejects a zero width.
        val size = requestedSizePx.coerceAtLeast(1)
        val textColor = pickPaletteColor(agent.id)
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        val center = size / 2f

        if (drawBackground) {
            val backgroundPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                color = backgroundColorFor(agent.id)
            }
            canvas.drawCircle(center, center, center, backgroundPaint)
        }

        // Uses the first code point of the trimmed name, so a name starting with a surrogate-pair
        // character keeps both halves. An empty name draws "?".
        val name = agent.name.trim()
        val firstGrapheme = if (name.isEmpty()) {
            "?"
        } else {
            String(Character.toChars(name.codePointAt(0)))
        }

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.SUBPIXEL_TEXT_FLAG).apply {
            color = textColor
            textSize = size * 0.50f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            textAlign = Paint.Align.CENTER
        }
        // ascent is negative, so this shifts the baseline until the text's vertical middle sits at
        // the center.
        val textY = center - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(firstGrapheme, center, textY, textPaint)
        return bitmap
    }

    /**
     * Unlike renderInitialAvatar, sizePx is not coerced here, so callers must pass a positive
     * size.
     */
    fun renderTextBitmap(text: String, sizePx: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)

        val bgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = DEFAULT_BACKGROUND_COLOR }
        canvas.drawCircle(sizePx / 2f, sizePx / 2f, sizePx / 2f, bgPaint)

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = TEXT_COLOR
            textSize = sizePx * 0.60f
            typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            textAlign = Paint.Align.CENTER
        }

        val textWidth = textPaint.measureText(text)
        val maxWidth = sizePx * 0.80f
        // Wide text is scaled down to fit 80% of the width. Example: size 100 gives 60 px text; if
        // it measures 120 px, the size becomes 60 × 80/120 = 40 px.
        if (textWidth > maxWidth) {
            textPaint.textSize = textPaint.textSize * (maxWidth / textWidth)
        }

        val textY = sizePx / 2f - (textPaint.descent() + textPaint.ascent()) / 2f
        canvas.drawText(text, sizePx / 2f, textY, textPaint)
        return bitmap
    }

    /**
     * Needs a comma and "base64" in the header before the comma. Any decoding error, and any bytes
     * BitmapFactory cannot read, yield null.
     */
    private fun decodeBase64Bitmap(dataUri: String): Bitmap? {
        return try {
            val idx = dataUri.indexOf(',')
            if (idx < 0) return null
            val meta = dataUri.substring(0, idx)
            if (meta.contains("base64").not()) return null
            val base64 = dataUri.substring(idx + 1)
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
        } catch (_: Exception) {
            null
        }
    }

    private fun decodeSvgDataUri(dataUri: String): String? {
        try {
            val idx = dataUri.indexOf(',')
            if (idx < 0) return null
            val meta = dataUri.substring(0, idx)
            // Only base64 SVG payloads are accepted. A percent-encoded SVG data URI returns null
            // here and is then rejected by decodeBase64Bitmap for lacking the base64 marker.
            if (!meta.contains("image/svg") || !meta.contains("base64")) return null
            val base64 = dataUri.substring(idx + 1)
            val bytes = Base64.decode(base64, Base64.DEFAULT)
            return String(bytes, Charsets.UTF_8)
        } catch (_: Exception) {
            return null
        }
    }

}
