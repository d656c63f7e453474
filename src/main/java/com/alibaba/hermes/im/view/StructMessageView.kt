/*
 * Renders a structured chat message as a vertical stack of child views, one element after another.
 * setMessage turns any message into a MsgStructContent, and setData clears all children and sends
 * each element to the builder for its type. Text and @ elements share a TextView whenever the last
 * child is already one, while image and video elements each add a LoadableImageView that reports
 * load timing through ImTrackUtils. All style, placeholder and callback setters are read only
 * while children are built, so call them before setMessage or setData. The view must be built from
 * an Activity, since mActivity is set only then.
 */
package com.alibaba.hermes.im.view

import android.alibaba.track.base.model.TrackMap
import android.app.Activity
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Typeface
import android.os.SystemClock
import android.text.Spannable
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.TextUtils
import android.text.style.StyleSpan
import android.util.AttributeSet
import android.util.TypedValue
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.ColorInt

import com.galnetra.android.app.R
import com.alibaba.hermes.im.conversation.ChatPerformanceManager
import com.alibaba.hermes.im.util.HtmlUtil
import com.alibaba.hermes.im.util.ImTrackUtils
import com.alibaba.hermes.im.util.ImageUtil
import com.alibaba.hermes.im.util.ktext.dp
import com.alibaba.hermes.im.view.span.LinkMovementClickMethod
import com.alibaba.hermes.im.view.span.LongClickableSpan
import com.alibaba.im.common.ImEngine
import com.alibaba.im.common.utils.HermesUtils
import com.alibaba.intl.android.picture.loader.IImageLoader
import com.alibaba.intl.android.picture.param.BasicImageLoaderParams
import com.alibaba.intl.android.picture.widget.LoadableImageView
import com.alibaba.openatm.model.ImMessage
import com.alibaba.openatm.openim.model.AtmStructMessageElement
import com.alibaba.openatm.openim.model.IMsgStructElement
import com.alibaba.openatm.openim.model.MsgStructContent
import com.alibaba.openatm.openim.model.MsgStructElementAt
import com.alibaba.openatm.openim.model.MsgStructElementImage
import com.alibaba.openatm.openim.model.MsgStructElementText
import com.alibaba.openatm.openim.model.MsgStructElementType
import com.alibaba.openatm.openim.model.MsgStructElementVideo
import com.alibaba.openatm.openim.service.AtDataParserManager
import com.alibaba.openatm.util.ImLog
import com.alibaba.openatm.util.ImUtils

class StructMessageView @JvmOverloads constructor(
    context: Context?,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    companion object {
        private const val TAG = "StructMessageView"
    }

    /**
     * Assigned only when the constructor's context is an Activity. It is lateinit, so building any
     * child without it throws UninitializedPropertyAccessException.
     */
    private lateinit var mActivity: Activity

    /**
     * Used for the summary, for contact lookups in addAt, and to decide which @ mention is
     * highlighted as the reader's own.
     */
    private var mSelfAliId: String? = null

    /**
     * Holds the content from the last setData call, including null, so getSummary matches what is
     * shown.
     */
    private var mMsgStructContent: MsgStructContent? = null

    /**
     * Returns an empty string until setData has received non-null content.
     */
    fun getSummary(): String {
        val content = mMsgStructContent ?: return ""
        return AtDataParserManager.getSummary(content, mSelfAliId)
    }

    /**
     * Set only by setMessage. Load tracking and monitorError read it, so after a direct setData it
     * still refers to the previous message, or is null.
     */
    private var mMessage: ImMessage? = null

    init {
        orientation = VERTICAL
        if (context is Activity) {
            mActivity = context
        }
    }

    /**
     * Text colour and size are applied to each TextView as it is created. A later change does not
     * restyle existing children until setData runs again.
     */
    @ColorInt
    private var mTextColor = 0
    private var mTextSize = 0f
    private var mLineSpacing = 0f

    @ColorInt
    private var mActionColor = 0
    /**
     * Both highlight colours are used only for an @ mention of the reader's own id.
     */
    private var mHighlightBgColor = 0
    private var mHighlightTextColor = 0
    /**
     * Shown as the only child when the content or its element list is null.
     */
    private var mVersionNotSupportNote: String? = null

    private var mImageDefaultImage = 0
    private var mImageEmptyImage = 0
    private var mImageBrokenImage = 0

    private var mVideoDefaultImage = 0
    private var mVideoEmptyImage = 0
    private var mVideoBrokenImage = 0

    /**
     * Passed to every LoadableImageView built by getImageView.
     */
    private var mBizModule = ""
    private var mScaleType = ImageView.ScaleType.CENTER_CROP

    fun setTextColor(@ColorInt textColor: Int) {
        mTextColor = textColor
    }

    fun setTextSize(size: Float) {
        mTextSize = size
    }

    fun setLineSpacing(lineSpacing: Float) {
        mLineSpacing = lineSpacing
    }

    fun setActionColor(@ColorInt actionColor: Int) {
        mActionColor = actionColor
    }

    fun setHighlightBgColor(highlightBgColor: Int) {
        mHighlightBgColor = highlightBgColor
    }

    fun setHighlightTextColor(highlightTextColor: Int) {
        mHighlightTextColor = highlightTextColor
    }

    fun setVersionNotSupportNote(note: String?) {
        mVersionNotSupportNote = note
    }

    fun setImageDefaultImage(imageDefaultImage: Int) {
        mImageDefaultImage = imageDefaultImage
    }

    fun setImageEmptyImage(imageEmptyImage: Int) {
        mImageEmptyImage = imageEmptyImage
    }

    fun setImageBrokenImage(imageBrokenImage: Int) {
        mImageBrokenImage = imageBrokenImage
    }

    fun setVideoDefaultImage(videoDefaultImage: Int) {
        mVideoDefaultImage = videoDefaultImage
    }

    fun setVideoEmptyImage(videoEmptyImage: Int) {
        mVideoEmptyImage = videoEmptyImage
    }

    fun setVideoBrokenImage(videoBrokenImage: Int) {
        mVideoBrokenImage = videoBrokenImage
    }

    fun setBizModule(bizModule: String) {
        mBizModule = bizModule
    }

    fun setScaleType(scaleType: ImageView.ScaleType) {
        mScaleType = scaleType
    }

    fun setSelfAliId(selfAliId: String) {
        mSelfAliId = selfAliId
    }

    /**
     * A null message is ignored and the previous content stays on screen. A non-struct message is
     * wrapped as a single text element with version "1.0.0" and no extension, so it goes through
     * the same path as struct content.
     */
    fun setMessage(message: ImMessage?) {
        if (message == null) return
        mMessage = message
        val messageElement = message.messageElement
        if (messageElement is AtmStructMessageElement) {
            setData(messageElement.msgStructContent)
        } else {
            setData(
                MsgStructContent(
                    "1.0.0",
                    listOf(
                        MsgStructElementText(messageElement.content(), null)
                    )
                )
            )
        }
    }

    /**
     * Null content or a null element list shows the version note. An empty list leaves the view
     * with no children.
     */
    fun setData(msgStructContent: MsgStructContent?) {
        mMsgStructContent = msgStructContent
        removeAllViews()
        val elements = msgStructContent?.elements
        if (elements == null) {
            ImLog.w(TAG, "setData: data version not support")
            addView(TextView(mActivity).apply {
                setTextColor(mTextColor)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize)
                text = mVersionNotSupportNote
            })
        } else {
            for (element in elements) {
                // Element types that are not recognised are skipped. Each cast relies on
                // elementType agreeing with the element's class.
                when (MsgStructElementType.forValue(element.elementType)) {
                    MsgStructElementType.ELEMENT_TYPE_TEXT -> {
                        addText(element as MsgStructElementText)
                    }
                    MsgStructElementType.ELEMENT_TYPE_IMAGE -> {
                        addImage(element as MsgStructElementImage)
                    }
                    MsgStructElementType.ELEMENT_TYPE_VIDEO -> {
                        addVideo(element as MsgStructElementVideo)
                    }
                    MsgStructElementType.ELEMENT_TYPE_AT -> {
                        addAt(element as MsgStructElementAt)
                    }
                    else -> {
                    }
                }
            }
        }
    }

    /**
     * The added 0.5 rounds to the nearest pixel once the result is truncated with toInt. For
     * example, 8dp at density 2.75 gives 22.5, which becomes 22. Callers that keep the Float also
     * keep the extra 0.5.
     */
    private fun dp2Px(dp: Float): Float {
        val density = context.resources.displayMetrics.density
        return dp * density + 0.5f
    }

    private var mActionCallback: ActionCallback? = null

    /**
     * Receives taps on @ mentions, images and videos. isLongClick is true only for a long press on
     * an @ span.
     */
    interface ActionCallback {
        fun onAction(msgStructElement: IMsgStructElement, isLongClick: Boolean = false)
    }

    fun setActionCallback(actionCallback: ActionCallback?) {
        mActionCallback = actionCallback
    }

    /**
     * Builds "@" plus the at-all string, or "@" plus the contact's display name. If the contact
     * service returns no user, only "@" is shown. isAtSelf needs a non-null atAliId equal to
     * mSelfAliId, so an at-all mention is never highlighted.
     */
    private fun addAt(element: MsgStructElementAt?) {
        if (element == null) return
        val textView = getTextView()
        val contentAtSpan: String
        val isAtSelf: Boolean
        if (element.atAll) {
            contentAtSpan = "@" + resources.getString(R.string.im_tribe_at_all_users)
            isAtSelf = false
        } else {
            isAtSelf = element.atAliId != null && element.atAliId == mSelfAliId
            contentAtSpan = "@" + ImEngine.withAliId(mSelfAliId).imContactService.getUser(
                element.atAliId)?.displayName.orEmpty()
        }
        val spannableStringBuilder = SpannableStringBuilder(contentAtSpan)
        // The span sends taps and long presses to the callback. Its draw state uses the action
        // colour and removes the default link underline.
        spannableStringBuilder.setSpan(object : LongClickableSpan() {
            override fun onClick(widget: View) {
                mActionCallback?.onAction(element, false)
            }

            override fun onLongClick(widget: View) {
                mActionCallback?.onAction(element, true)
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = mActionColor
                ds.isUnderlineText = false
            }
        }, 0, contentAtSpan.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        // For the reader's own mention, a rounded background with a 4dp corner and 4dp by 1dp
        // padding is drawn over the same range as the click span.
        if (isAtSelf) {
            val rectBackgroundColorSpan = RectBackgroundColorSpan(
                mHighlightBgColor,
                mHighlightTextColor,
                dp2Px(4f)
            )
            rectBackgroundColorSpan.setPadding(
                dp2Px(4f),
                dp2Px(1f),
                dp2Px(4f),
                dp2Px(1f)
            )
            spannableStringBuilder.setSpan(
                rectBackgroundColorSpan,
                0,
                contentAtSpan.length,
                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE
            )
        }
        // A trailing space keeps the mention apart from any text appended after it in the same
        // TextView.
        spannableStringBuilder.append(" ")
        // A parent-less TextView was just created by getTextView and must be added. Otherwise the
        // mention is appended to the last child, so it stays on the same line flow as earlier
        // text.
        if (textView.parent == null) {
            textView.text = spannableStringBuilder;
            addView(textView)
        } else {
            textView.append(spannableStringBuilder)
        }
    }

    /**
     * Emoji are resolved and HTML tags removed, and a null result becomes an empty string. Bold
     * applies only when extension["bold"] is a Boolean true; the string "true" does not count.
     */
    private fun addText(msgStructElement: MsgStructElementText?) {
        if (msgStructElement == null) return
        val textView = getTextView()
        val content = HtmlUtil.getEmojiAndClearHtmlTag(
            mActivity,
            msgStructElement.text
        ) ?: ""
        val contentSpannable = SpannableString(content)
        val params: Map<String, Any>? = msgStructElement.extension
        if (params != null) {
            if (params["bold"] is Boolean && params["bold"] as Boolean) {
                contentSpannable.setSpan(
                    StyleSpan(Typeface.BOLD),
                    0,
                    contentSpannable.length,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )
            }
        }
        // Same reuse rule as addAt: a new TextView is added, and an existing last TextView is
        // appended to.
        if (textView.parent == null) {
            textView.text = contentSpannable
            addView(textView)
        } else {
            textView.append(contentSpannable)
        }
    }

    /**
     * An empty URL is only reported. The view is still built and the load still attempted.
     */
    private fun addImage(imageElement: MsgStructElementImage?) {
        if (imageElement == null) return
        if (TextUtils.isEmpty(imageElement.url)) {
            monitorError("ImageUrl is empty")
        }
        val imageView = getImageView(imageElement.width, imageElement.height)
        imageView.apply {
            setDefaultImage(mImageDefaultImage)
            setEmptyImage(mImageEmptyImage)
            setBrokenImage(mImageBrokenImage)
        }
        // The thumbnail URL comes from the original URL and byte size, and uses WebP when
        // ChatPerformanceManager enables it.
        val thumbUrl = HermesUtils.formatThumbnail(
            imageElement.url,
            imageElement.size,
            ChatPerformanceManager.getInstance().isEnableThumbnailWebp
        )
        // Captured before load so both callbacks report the elapsed load time. Failures are
        // tracked with code 2003.
        val start = SystemClock.elapsedRealtime()
        imageView.load(thumbUrl, object : IImageLoader.FetchedListener {
            override fun onFailed(
                key: BasicImageLoaderParams,
                errorCode: String,
                throwable: Throwable
            ) {
                ImTrackUtils.loadMsgResourceErrorTrack(
                    2003,
                    mMessage,
                    "thumbnail",
                    SystemClock.elapsedRealtime() - start,
                    imageElement.size.toDouble(),
                    thumbUrl,
                    key.locationUrl,
                    errorCode
                )
            }

            override fun onSuccess(key: BasicImageLoaderParams, bitmap: Bitmap) {
                ImTrackUtils.loadMsgResourceTrack(
                    true,
                    0,
                    mMessage,
                    "thumbnail",
                    SystemClock.elapsedRealtime() - start,
                    imageElement.size,
                    thumbUrl,
                    key.locationUrl
                )
            }
        })
        // A tap hands the image element to the callback. Images have no long-press action.
        imageView.setOnClickListener {
            mActionCallback?.onAction(imageElement, false)
        }
        addView(imageView)
    }

    /**
     * Empty URL and thumbnail are each reported separately, but building goes on. Only the
     * thumbnail is loaded here; the video URL is left to the callback's handler.
     */
    private fun addVideo(video: MsgStructElementVideo?) {
        if (video == null) return
        if (TextUtils.isEmpty(video.url)) {
            monitorError("videoUrl is empty")
        }
        if (TextUtils.isEmpty(video.thumbnail)) {
            monitorError("video thumbnail is empty")
        }
        val imageView = getImageView(video.width, video.height)
        imageView.apply {
            setDefaultImage(mVideoDefaultImage)
            setEmptyImage(mVideoEmptyImage)
            setBrokenImage(mVideoBrokenImage)
        }
        val start = SystemClock.elapsedRealtime()
        imageView.load(video.thumbnail, object : IImageLoader.FetchedListener {
            override fun onFailed(
                key: BasicImageLoaderParams,
                errorCode: String,
                throwable: Throwable
            ) {
                ImTrackUtils.loadMsgResourceErrorTrack(
                    2003,
                    mMessage,
                    "videoThumbnail",
                    SystemClock.elapsedRealtime() - start,
                    video.size.toDouble(),
                    video.thumbnail,
                    key.locationUrl,
                    errorCode
                )
            }

            override fun onSuccess(key: BasicImageLoaderParams, bitmap: Bitmap) {
                ImTrackUtils.loadMsgResourceTrack(
                    true,
                    0,
                    mMessage,
                    "videoThumbnail",
                    SystemClock.elapsedRealtime() - start,
                    video.size,
                    video.thumbnail,
                    key.locationUrl
                )
            }
        })
        // A tap passes the video element to the callback with isLongClick false.
        imageView.setOnClickListener {
            mActionCallback?.onAction(video, false)
        }
        addView(imageView)
    }

    /**
     * Each image gets 8dp of top and bottom padding. ImageUtil.resizeImage sizes the view from the
     * element's dimensions, and if that leaves layout params, their width and height become the
     * loader's maximum request size. The foreground is cleared.
     */
    private fun getImageView(width: Int, height: Int): LoadableImageView {
        val imageView = LoadableImageView(mActivity)
        imageView.setBizModule(mBizModule)
        imageView.scaleType = mScaleType
        imageView.setPadding(
            0,
            dp2Px(8f).toInt(),
            0,
            dp2Px(8f).toInt()
        )
        ImageUtil.resizeImage(
            mActivity,
            imageView,
            width,
            height
        )
        imageView.layoutParams?.let {
            imageView.setMaxRequiredWidth(it.width)
            imageView.setMaxRequiredHeight(it.height)
        }
        imageView.foreground = null
        return imageView
    }

    /**
     * Returns the most recently added child, or null when there are none.
     */
    private fun getLastView(): View? {
        return if (childCount > 0) getChildAt(childCount - 1) else null
    }

    /**
     * Reusing a trailing TextView is what merges consecutive text and @ elements into one view. An
     * image or video in between forces a new TextView. A new EmojiTextView is returned without
     * being added; callers detect this through its null parent.
     */
    private fun getTextView(): TextView {
        val lastView = getLastView()
        if (lastView is TextView)
            return lastView
        else {
            val emojiTextView = EmojiTextView(mActivity)
            // If this view has no layout params yet, wrap_content params are set on the
            // StructMessageView itself, and the same instance is then given to the child.
            if (layoutParams == null) {
                layoutParams = LayoutParams(
                    LayoutParams.WRAP_CONTENT,
                    LayoutParams.WRAP_CONTENT
                )
            }
            return emojiTextView.apply {
                this.layoutParams = this@StructMessageView.layoutParams
                // Left padding of 4dp and bottom padding of 4dp. The line spacing adds
                // mLineSpacing pixels with a multiplier of 1.
                setPadding(dp(4), 0, 0, dp(4))
                setLineSpacing(mLineSpacing, 1f)
                // The movement method lets the click and long-click spans from addAt receive touch
                // events.
                movementMethod = LinkMovementClickMethod.getInstance()
                setTextColor(mTextColor)
                setTextSize(TypedValue.COMPLEX_UNIT_PX, mTextSize)
                // Returning true marks every long press on the TextView itself as handled.
                setOnLongClickListener {
                    true
                }
            }
        }
    }

    /**
     * Sends the event name to monitoring. The message id and sender id are added only when
     * setMessage has provided a message.
     */
    private fun monitorError(event: String) {
        ImUtils.monitorUT(
            "StructMessageViewErr",
            TrackMap("event", event).apply {
                mMessage?.let {
                    addMap("mid", it.id).addMap("senderAliId", it.senderId)
                }
            }
        )
    }
}
