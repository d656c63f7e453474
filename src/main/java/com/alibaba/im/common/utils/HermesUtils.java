/*
 * Static helpers for the chat screens, in four groups: keyword highlighting and ellipsizing for
 * search results, image URL builders, message and conversation checks, and timing rules for
 * resend, re-edit and time separators. The image helpers only change URLs that contain
 * "redirectFileUrl" (some also accept "videoThumb.htm"), appending processing parameters picked by
 * file size, pixel size and the image-format A/B switch. The message checks mostly read the
 * message element's extra info or local extras, and return false, -1 or 0 when any link in that
 * chain is null. The only mutable shared state is the cached user language code:
 * getUserLanguageCodeWithCache fills it, resetUserLanguageCodeCache clears it, and
 * toInputTranslateInfo reads it.
 */
package com.alibaba.im.common.utils;

import android.alibaba.track.base.model.TrackMap;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.ClipboardManager;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Pair;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.alibaba.dingpaas.aim.AIMConversation;
import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.dingpaas.aim.AIMMsgContentType;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.im.common.message.ImMsgInfo;
import com.alibaba.im.common.model.im.IcbuMessageExtraInfo;
import com.alibaba.im.common.model.search.SearchKeySpan;
import com.alibaba.im.common.model.translate.TranslateMessageExtra;
import com.alibaba.intl.android.i18n.base.LanguageInterface;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImMessageElement;
import com.alibaba.openatm.openim.model.PaasImMessage;
import com.alibaba.openatm.util.ImAbUtils;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class HermesUtils {

    public static final String ICBU_SOURCE = "icbuSource";
    /**
     * Entrance source value compared by isOnePageMessage and getOnePageMessageType.
     */
    public static final String ONEPAGE = "onepage";
    // 撤回时长2分钟
    public static final int RECALL_TIME_MILLIS = 2 * 60 * 1000;
    public static final String SCENE_AUTO_REPLY = "1000051";
    public static final String SCENE_AUTO_REPLY_END = "1000055";
    /**
     * Two minutes; checkMessageSendStatus marks a message that is still sending after this long as
     * failed.
     */
    private static final int IM_SENT_TIMEOUT = 120000;
    /**
     * Five minutes, the age limit canReeditRecall applies to the send time.
     */
    private static final int REEDIT_TIME_MILLIS = 300000;

    // 翻译内容的包装格式
    public static final String TRANSLATE_WRAP_FORMAT = "<ALIMT srcout=\\\\\\\"true\\\\\\\">%s</ALIMT>";
    /**
     * The same wrapper with nothing between the tags; at runtime each quote here is preceded by
     * three backslashes, while the V2 constants use bare quotes.
     */
    public static final String TRANSLATE_WRAP_OFFSET = "<ALIMT srcout=\\\\\\\"true\\\\\\\"></ALIMT>";
    // v2
    public static final String TRANSLATE_WRAP_FORMAT_V2 = "<ALIMT srcout=\"true\">%s</ALIMT>";
    public static final String TRANSLATE_WRAP_OFFSET_V2 = "<ALIMT srcout=\"true\"></ALIMT>";
    /**
     * Milliseconds per second, used by needInsertTime to build the millisecond length of a day.
     */
    public static final int TIME_SECOND = 1000;
    /**
     * Five minutes; needInsertTime shows no new time label when two messages on the same day are
     * at most this far apart.
     */
    private static final int INSERT_TIME_GAP = 1000 * 60 * 5;

    public static final String SCENE_RFQ_AUTO_AI = "1649238808900";
    public static final String SOURCE_SA_NEGOTIATION = "sa_negotiation";

    /**
     * Biz type codes that isVideoControlMsg compares with getExtraBizType;
     * ICBU_MSG_MULTI_MEETING_CALL is also compared with the numeric message scene in
     * isMultiMeetingMsg.
     */
    public final static int ICBU_MSG_CALL_ARRIVE = 9508;
    public final static int ICBU_MSG_CALL_RECEIVE = 9509;
    public final static int ICBU_MSG_SCHEDULE_NOTE = 9512;
    public final static int ICBU_MSG_MEETING_END = 9513;
    public final static int ICBU_MSG_MULTI_MEETING_CALL = 100011;
    public final static String ENTRANCE_AI_AUTO_RECEPTION = "AIAutoReception";
    /**
     * isRateSupplierCardMessage compares this with the element's card type.
     */
    public static final int ICBU_MSG_RATE_SUPPLIER_CARD = 9601;
    public static final int ICBU_MSG_NEW_RATE_SUPPLIER_CARD = 100014;
    /**
     * A single ellipsis character; alwaysShowHighlightKey measures its width as room for the
     * ellipsis the TextView will draw.
     */
    private static final String ELLIPSIZE = "…";
    /**
     * getOnePageMessageType returns OP_TYPE_OP for one-page messages and 0 for everything else.
     */
    public static final int OP_TYPE_OP = 1;
    public static final int OP_TYPE_MESSENGER = 2;

    /**
     * Cache for getUserLanguageCodeWithCache; null or empty means it has not been filled yet.
     */
    private static String mUserLanguageCode;

    /**
     * The private constructor keeps this class to static use only.
     */
    private HermesUtils() {
    }

    /**
     * Picks the text to show so the first keyword match stays visible in a single line of maxWidth
     * pixels, and sets the TextView's ellipsize mode as a side effect. Text that fits is returned
     * unchanged. When the text up to the end of the keyword fits, the end is ellipsized. Otherwise
     * the start is ellipsized, and if the keyword plus everything after it is still too wide, the
     * tail is cut by hand. The returned string always begins with the original text up to the end
     * of the keyword, so keyIndex stays valid for the caller's span.
     */
    private static String alwaysShowHighlightKey(TextView textView, int maxWidth, String originalFullText, String keyword, int keyIndex) {
        if (maxWidth <= 0) {
            return originalFullText;
        }
        // Guards the substring calls below; a keyword that would run past the end of the text
        // leaves it untouched.
        if (keyIndex > originalFullText.length() || (keyIndex + keyword.length()) > originalFullText.length()) {
            return originalFullText;
        }
        Paint paint = textView.getPaint();
        float originalMeasureWidth = paint.measureText(originalFullText); // 以当前字体size measure 原始文本的所需宽度

        float maxWidthF = maxWidth; // 文本最大的宽度
        if (originalMeasureWidth <= maxWidthF) {//如果原始文本所需宽度小于最大的宽度直接显示，不做后续处理
            return originalFullText;
        }

        // headText ends right after the keyword, so it holds everything that must not be lost on
        // the left.
        String headText = originalFullText.substring(0, keyIndex + keyword.length()); // 获取头部的内容
        float headOfTheTextWidth = paint.measureText(headText); // 获取头部的所需宽度

        if (headOfTheTextWidth <= maxWidthF) {//如果头文本所需宽度小于文本最大宽度，正常显示，效果为尾部省略号
            textView.setEllipsize(TextUtils.TruncateAt.END);
            return originalFullText;
        }

        // From here on the head is too wide, so leading characters are dropped by the TextView and
        // the keyword moves toward the left edge.
        textView.setEllipsize(TextUtils.TruncateAt.START);
        String followupText = originalFullText.substring(keyIndex); // 获取关键字及其之后的文本
        float tailOfTheTextWidth = paint.measureText(followupText) + paint.measureText(ELLIPSIZE); // 关键字及其之后的文本（加省略号）所需宽度

        // Example: maxWidth 300 and keyword width 60 leave restWidth 240; half is 120, and with an
        // ellipsis width of 10 about 110 pixels of trailing text are kept. The loop adds one
        // character at a time until the total reaches 110, so the last character can go a little
        // past that.
        if (tailOfTheTextWidth > maxWidthF) { // 关键字及其之后所需宽度大于textview最大宽度
            // 截取关键字及前后内容

            String tailText = followupText.substring(keyword.length());
            // 可容纳的尾部内容的宽度
            float restWidth = maxWidthF - paint.measureText(keyword);
            float tailRestWidth = restWidth / 2 - paint.measureText(ELLIPSIZE);
            StringBuilder tailSubStr = new StringBuilder();
            float currentLength = 0;
            for (int index = 0; index < tailText.length(); index++) {
                if (currentLength >= tailRestWidth) {
                    break;
                }
                String currentText = String.valueOf(tailText.charAt(index));
                float currentTextWidth = paint.measureText(currentText);
                currentLength += currentTextWidth;
                tailSubStr.append(currentText);
            }
            // The full head stays in the result; START ellipsizing then trims its front, so the
            // keyword sits roughly in the middle with some trailing text after it.
            return headText + tailSubStr.toString() + ELLIPSIZE;
        } else {
            // The keyword and the rest of the text fit, so the START ellipsize set above is
            // enough.
            return originalFullText;
        }
    }

    public static void blinkMsgView(View view) {
        // The first and last colors have a zero alpha byte and the middle one is fully opaque, so
        // the background fades in and out again. ArgbEvaluator makes this blend per channel rather
        // than as plain integers.
        final ValueAnimator valueAnimator = ObjectAnimator.ofInt(view, "backgroundColor", 0xE0EDF6, 0xFFE0EDF6, 0xE0EDF6);
        // Each pass runs 2000 ms; REVERSE mode with a repeat count of 2 gives three passes in all,
        // about six seconds.
        valueAnimator.setDuration(2000);
        valueAnimator.setEvaluator(new ArgbEvaluator());
        valueAnimator.setRepeatMode(ValueAnimator.REVERSE);
        valueAnimator.setRepeatCount(2);
        valueAnimator.start();
    }

    // 内存消息编辑撤回判断
    // 1、消息类型为支持撤回编辑的类型
    // 2、时间。消息发送时间在有效期内
    // 3、显示文本必须存在
    // 4、消息为非名片消息。
    public static boolean canReeditRecall(ImMessage imMessage) {
        if (!(imMessage instanceof PaasImMessage)) {
            return false;
        }
        int msgType = ((PaasImMessage)imMessage).getMsgType();
        if (msgType != 101 && msgType != 1 && msgType != 10011) {
            return false;
        }
        ImMessageElement messageElement = imMessage.getMessageElement();
        if (messageElement == null) {
            return false;
        }
        // The limit is REEDIT_TIME_MILLIS, 300,000 ms: a message sent 299 s ago passes and one
        // sent 301 s ago fails.
        if (System.currentTimeMillis() - imMessage.getSendTimeInMillisecond() > REEDIT_TIME_MILLIS) {
            return false;
        }
        if (TextUtils.isEmpty(messageElement.content())) {
            return false;
        }
        if (BusinessCardUtil.isBusinessCard(imMessage)) {
            return false;
        }
        return true;
    }

    /**
     * Changes the message status in place; only messages still in the sending state more than
     * 120,000 ms after their send time become failed, and null is ignored.
     */
    public static void checkMessageSendStatus(ImMessage imMessage) {
        if (imMessage != null &&
            imMessage.getSendStatus() == ImMessage.SendStatus._SEND_ING &&
            (System.currentTimeMillis() - imMessage.getSendTimeInMillisecond()) > IM_SENT_TIMEOUT) {

            imMessage.setSendStatus(ImMessage.SendStatus._SEND_FAILED);
        }
    }

    /**
     * Copies only when the element exists and its content is non-empty, so the clipboard is left
     * alone for content-less messages.
     */
    public static void copyMsgText(Context context, ImMessage imMessage) {
        if (imMessage != null && imMessage.getMessageElement() != null) {
            String localMsgContent = imMessage.getMessageElement().content();
            if (!TextUtils.isEmpty(localMsgContent)) {
                copyText(context, localMsgContent);
            }
        }
    }

    /**
     * Uses the legacy text ClipboardManager; any exception is swallowed, so a failed copy leaves
     * no trace.
     */
    public static void copyText(Context context, CharSequence text) {
        try {
            ClipboardManager clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            clipboardManager.setText(text);
        } catch (Exception ignore) {

        }
    }

    /**
     * A matching URL gets an 80% resize at full quality, plus "format,avif/" when the image-format
     * switch is on, which continues the same "&format=" chain.
     */
    public static String formatCloudOriginalImageUrl(String originalUrl, long content_length) {
        String url = originalUrl;
        if (url != null && (url.contains("redirectFileUrl") ||
            url.contains("videoThumb.htm"))) {
            url += "&format=resize,p_80/quality,q_100/";
            if (ImAbUtils.getImageFormatAb()) {
                url += "format,avif/";
            }
        }
        return url;
    }

    /**
     * Adds compression by byte size: above 100 KiB (102,400 bytes) up to 200 KiB quality 80; up to
     * 1 MiB also an 80% resize; above 1 MiB a resize to the maxSize box at quality 50. At 100 KiB
     * or less nothing is added.
     */
    public static String formatCloudPreviewImageUrl(String originalUrl, long content_length, Pair<Integer, Integer> maxSize) {
        String url = originalUrl;
        if (url != null && (url.contains("redirectFileUrl") ||
            url.contains("videoThumb.htm"))) {
            long fixWidth = maxSize.first;
            long fixHeight = maxSize.second;
            if (content_length > 1024 * 100 && content_length <= 1024 * 200) {
                url += "&format=quality,q_80/";
            } else if (content_length > 1024 * 200 && content_length <= 1024 * 1024) {
                url += "&format=resize,p_80/quality,q_80/";
            } else if (content_length > 1024 * 1024) {
                url += "&format=resize,w_" + fixWidth + ",h_" + fixHeight + "/quality,q_50/";
            }
            if (ImAbUtils.getImageFormatAb()) {
                // The avif prefix depends on whether a "&format=" segment was appended above.
                // Example: 150,000 bytes already has one, so "format,avif/" extends it; 50,000
                // bytes has none, so "&format,avif/" starts a new parameter.
                url += content_length > 1024 * 100 ? "format,avif/" : "&format,avif/";
            }
        }
        return url;
    }

    @Deprecated
    public static String formatFullImageUrl(String originalUrl, long content_length) {
        // Only "redirectFileUrl" URLs change; images over 1 MiB are also resized to 80%, and all
        // of them keep full quality.
        String url = originalUrl;
        if (url != null && url.contains("redirectFileUrl")) {
            if (content_length > 1024 * 1024) {
                url += "&format=resize,p_80/quality,q_100/";
            } else {
                url += "&format=quality,q_100/";
            }
        }
        return url;
    }

    /**
     * Pixel count decides the result: only images larger than the maxSize box and above 25,000,000
     * pixels get an 80% resize, e.g. 6000x5000 = 30,000,000. All others get full quality with no
     * resize, since both remaining branches append the same segment.
     */
    public static String formatOriginalImageUrl(String originalUrl, long content_length, long width, long height, Pair<Integer, Integer> maxSize) {
        String content = originalUrl;
        if (content != null && content.contains("redirectFileUrl")) {
            if (width * height > maxSize.first * maxSize.second) {
                if (width * height > 25000000) {
                    // 像素数超过25000000时缩放尺寸
                    content += "&format=resize,p_80/quality,q_100/";
                } else {
                    content += "&format=quality,q_100/";
                }
            } else {
                content += "&format=quality,q_100/";
            }
            // Each branch above has already appended "&format=", so the avif step is chained
            // without its own "&".
            if (ImAbUtils.getImageFormatAb()) {
                content += "format,avif/";
            }
        }
        return content;
    }

    /**
     * 根据期望的显示尺寸、原始图尺寸、以及是否自动兼容webp处理图地址
     */
    public static String formatPreviewImageUrl(String originalUrl, long content_length, long width, long height, boolean autoCompatibleWeb, Pair<Integer, Integer> maxSize) {
        String content = originalUrl;
        if (content != null && content.contains("redirectFileUrl")) {
            long fixWidth = maxSize.first;
            long fixHeight = maxSize.second;
            boolean addImageFormat = true;
            // Images larger than the maxSize area are scaled to fit the box while keeping their
            // aspect ratio. Example: box 400x400 and a 1200x800 image (ratio 1.5) keeps width 400
            // and gets height 400/1200*800 = 266 after the int cast. A portrait 800x1200 gets
            // width 266 and height 400. A square image takes the else branch and keeps the box
            // height.
            if (width * height > fixWidth * fixHeight) {
                if ((width * (1.0f)) / height > 1) {
                    fixHeight = (int) (fixWidth * 1.0 / width * height);
                } else {
                    fixWidth = (int) (fixHeight * 1.0 / height * width);
                }
                content += "&format=resize,w_" + fixWidth + ",h_" + fixHeight + "/quality,q_100/";
            } else {
                // Images within the box are compressed by byte size instead, with the same 100
                // KiB, 200 KiB and 1 MiB thresholds as the cloud preview.
                if (content_length > 1024 * 100 && content_length <= 1024 * 200) {
                    content += "&format=quality,q_80/";
                } else if (content_length > 1024 * 200 && content_length <= 1024 * 1024) {
                    content += "&format=resize,p_80/quality,q_80/";
                } else if (content_length > 1024 * 1024) {
                    content += "&format=resize,p_50/quality,q_80/";
                } else {
                    // A small file with known size and dimensions is left as is. If the size or
                    // either dimension is zero or negative, a 50% resize at quality 80 is added.
                    if (content_length > 0 && width > 0 && height > 0) {
                        addImageFormat = false;
                    } else {
                        content += "&format=resize,p_50/quality,q_80/";
                    }
                }
            }
            // addImageFormat tracks whether a "&format=" segment exists: avif either chains onto
            // it or starts a new "&" parameter, while webp is added only when a segment exists and
            // the caller asked for it.
            if (ImAbUtils.getImageFormatAb()) {
                if (addImageFormat) {
                    content += "format,avif/";
                } else {
                    content += "&format,avif/";
                }
            } else {
                if (autoCompatibleWeb && addImageFormat) {
                    content += "format,webp/";
                }
            }
        }
        return content;
    }

    /**
     * The same byte-size ladder as formatPreviewImageUrl without the pixel check; files of 100 KiB
     * or less get no processing segment, and then only the avif switch can still add a parameter.
     */
    public static String formatThumbnail(String originalUrl, long content_length, boolean autoCompatibleWeb) {
        String content = originalUrl;
        if (content != null && content.contains("redirectFileUrl")) {
            boolean addImageFormat = true;
            if (content_length > 1024 * 100 && content_length <= 1024 * 200) {
                content += "&format=quality,q_80/";
            } else if (content_length > 1024 * 200 && content_length <= 1024 * 1024) {
                content += "&format=resize,p_80/quality,q_80/";
            } else if (content_length > 1024 * 1024) {
                content += "&format=resize,p_50/quality,q_80/";
            } else {
                addImageFormat = false;
            }
            if (ImAbUtils.getImageFormatAb()) {
                if (addImageFormat) {
                    content += "format,avif/";
                } else {
                    content += "&format,avif/";
                }
            } else {
                if (autoCompatibleWeb && addImageFormat) {
                    content += "format,webp";
                }
            }
        }
        return content;
    }

    /**
     * Always resizes to the caller's fixWidth x fixHeight once the file is over 100 KiB, lowering
     * quality as size grows: 50 up to 200 KiB, 30 up to 1 MiB, 20 above that. Video thumbnail URLs
     * are handled too.
     */
    public static String formatThumbnailNew(String originalUrl, long fixWidth, long fixHeight, long content_length, boolean autoCompatibleWeb) {
        String content = originalUrl;
        if (content != null && (content.contains("redirectFileUrl") ||
            content.contains("videoThumb.htm"))) {
            boolean addImageFormat = true;
            if (content_length > 1024 * 100 && content_length <= 1024 * 200) {
                content += "&format=resize,w_" + fixWidth + ",h_" + fixHeight + "/quality,q_50/";
            } else if (content_length > 1024 * 200 && content_length <= 1024 * 1024) {
                content += "&format=resize,w_" + fixWidth + ",h_" + fixHeight + "/quality,q_30/";
            } else if (content_length > 1024 * 1024) {
                content += "&format=resize,w_" + fixWidth + ",h_" + fixHeight + "/quality,q_20/";
            } else {
                addImageFormat = false;
            }
            if (ImAbUtils.getImageFormatAb()) {
                if (addImageFormat) {
                    content += "format,avif/";
                } else {
                    content += "&format,avif/";
                }
            } else {
                if (autoCompatibleWeb && addImageFormat) {
                    content += "format,webp";
                }
            }
        }
        return content;
    }

    /**
     * Returns -1 when the message or its element is null, so callers compare against a real card
     * type without a null check.
     */
    public static int getCardType(ImMessage imMessage) {
        int cardType = -1;
        if (imMessage != null && imMessage.getMessageElement() != null) {
            cardType = imMessage.getMessageElement().getCardType();
        }
        return cardType;
    }

    /**
     * Null-safe wrapper that reads the conversation's user extension and parses its "custom"
     * entry.
     */
    @Nullable
    public static HashMap<String, String> getConvUserExtensionCustom(@Nullable ImConversation conversation) {
        if (conversation == null) {
            return null;
        }
        return getConvUserExtensionCustom(conversation.getUserExtension());
    }

    /**
     * The same as the ImConversation overload, for the AIM conversation type.
     */
    @Nullable
    public static HashMap<String, String> getConvUserExtensionCustomByAIM(@Nullable AIMConversation conversation) {
        if (conversation == null) {
            return null;
        }
        return getConvUserExtensionCustom(conversation.getUserExtension());
    }

    /**
     * Looks up the "custom" key and parses it into a string map only when it starts with "{" and
     * ends with "}". A missing value, a non-object value or a parse failure gives null, and
     * failures are logged only in debug builds.
     */
    @Nullable
    @VisibleForTesting
    public static HashMap<String, String> getConvUserExtensionCustom(Map<String, String> userExtension) {
        if (userExtension == null) {
            return null;
        }
        String customStr = userExtension.get("custom");
        if (!TextUtils.isEmpty(customStr) && customStr.startsWith("{") && customStr.endsWith("}")) {
            try {
                return JsonMapper.json2HashMap(customStr, String.class, String.class);
            } catch (Exception e) {
                if (ImLog.debug()) {
                    ImLog.eConv("HermesUtils", "getConvUserExtensionCustom error=" + e.getMessage());
                }
                return null;
            }
        }
        return null;
    }

    /**
     * -1 means the message, element or extra info is missing; otherwise the biz type comes from
     * the basic message info.
     */
    public static long getExtraBizType(ImMessage imMessage) {
        long bizType = -1;
        if (imMessage != null && imMessage.getMessageElement() != null && imMessage.getMessageElement().getExtraInfo() != null) {
            bizType = imMessage.getMessageElement().getExtraInfo().getBasicMessageInfo().getBizType();
        }
        return bizType;
    }

    /**
     * Returns OP_TYPE_OP only when the entrance source equals ONEPAGE, and 0 in every other case
     * including null input.
     */
    public static int getOnePageMessageType(ImMessage imMessage) {
        if (imMessage == null || imMessage.getMessageElement() == null || imMessage.getMessageElement().getExtraInfo() == null) {
            return 0;
        }
        String entranceSource = imMessage.getMessageElement().getExtraInfo().getBasicMessageInfo().getEntranceSource();
        if (!ONEPAGE.equals(entranceSource)) {
            return 0;
        }
        return OP_TYPE_OP;
    }

    /**
     * Reads the locale of the system-wide Resources, which can differ from the language set inside
     * the app.
     */
    public static String getSystemLanguage() {
        return Resources.getSystem().getConfiguration().locale.getLanguage();
    }

    @Nullable
    public static String getUserLanguageCode() {
        // The app's own language setting comes first; the system language is used only when that
        // result is null or empty.
        String userLanguageCode = null;
        try {
            userLanguageCode = LanguageInterface.getInstance().getAppLanguageSetting().getLocale().getLanguage();
        } catch (Exception e) {
            // Errors are rethrown in debug builds so they show up, and swallowed in release
            // builds, where the method falls through to the system language.
            if (ImLog.debug()) {
                throw e;
            }
        }
        if (TextUtils.isEmpty(userLanguageCode)) {
            try {
                userLanguageCode = getSystemLanguage();
            } catch (Exception e) {
                if (ImLog.debug()) {
                    throw e;
                }
            }
        }
        return userLanguageCode;
    }

    @Nullable
    public static String getUserLanguageCodeWithCache() {
        // An empty or null result is not cached, so the lookup runs again on the next call until a
        // code is found; resetUserLanguageCodeCache forces a fresh lookup.
        if (TextUtils.isEmpty(mUserLanguageCode)) {
            mUserLanguageCode = getUserLanguageCode();
        }
        return mUserLanguageCode;
    }

    /**
     * Hides the keyboard using the view's window token with flags 0; a null view or context does
     * nothing.
     */
    public static void hideSoftInputAlways(View view) {
        if (view != null && view.getContext() != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        }
    }

    /**
     * Returns null for empty text and an unstyled builder when the keyword is empty or absent.
     * Otherwise the displayed string comes from alwaysShowHighlightKey and only the first match is
     * colored.
     */
    public static SpannableStringBuilder highlightMsg(TextView msgBody, int maxWidth, String originalFullText, String keyword, ForegroundColorSpan foregroundColorSpan) {
        if (TextUtils.isEmpty(originalFullText)) {
            return null;
        }
        SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder(originalFullText);
        if (TextUtils.isEmpty(keyword)) {
            return spannableStringBuilder;
        }
        String text;
        String key;
        // The match ignores case by upper-casing both strings with Locale.US, so the result is the
        // same whatever the device locale is; the index is then used on the original text.
        int index = originalFullText.toUpperCase(Locale.US).indexOf(keyword.toUpperCase(Locale.US));
        if (index < 0) {
            return spannableStringBuilder;
        }
        key = keyword;

        text = alwaysShowHighlightKey(msgBody, maxWidth, originalFullText, keyword, index);

        spannableStringBuilder = new SpannableStringBuilder(text);
        // The span is set only if the keyword lies inside the string that will be shown; the
        // returned string keeps the full head, so in practice it does.
        if ((index + key.length()) <= spannableStringBuilder.length()) {
            spannableStringBuilder.setSpan(foregroundColorSpan, index, (index + key.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableStringBuilder;
    }

    /**
     * Highlights the first occurrence of each space-separated word, ignoring case. Span objects
     * are taken from the caller's list by word position; when the list is too short, a new #FF6600
     * span is created and appended, so the caller's list grows and can be reused.
     */
    public static SpannableStringBuilder highlightText(String text, String keyWords, List<ForegroundColorSpan> foregroundColorSpanList) {
        if (TextUtils.isEmpty(text)) {
            return null;
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        if (!TextUtils.isEmpty(keyWords)) {
            String textStr = text.toUpperCase(Locale.US);
            // Split on a single space, so two spaces in a row produce empty words; the length
            // check below skips them.
            String[] arr = keyWords.split(" ");
            for (int i = 0; i < arr.length; i++) {
                String wordString = arr[i];
                int indexStart = textStr.indexOf(wordString.toUpperCase(Locale.US));
                if (indexStart >= 0 && wordString.length() > 0) {
                    ForegroundColorSpan addColorSpan;
                    if (foregroundColorSpanList.size() > i) {
                        addColorSpan = foregroundColorSpanList.get(i);
                    } else {
                        addColorSpan = new ForegroundColorSpan(Color.parseColor("#FF6600"));
                        foregroundColorSpanList.add(addColorSpan);
                    }
                    ssb.setSpan(addColorSpan, indexStart, indexStart + wordString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return ssb;
    }

    /**
     * The same matching as highlightText, but never returns null: empty text gives an empty
     * builder, and the result records whether any word matched.
     */
    @NonNull
    public static SearchKeySpan highlightTextResult(String text, String keyWords, List<ForegroundColorSpan> foregroundColorSpanList) {
        if (TextUtils.isEmpty(text)) {
            return new SearchKeySpan(new SpannableStringBuilder());
        }
        SpannableStringBuilder ssb = new SpannableStringBuilder(text);
        SearchKeySpan searchKeySpan = new SearchKeySpan(ssb);
        if (!TextUtils.isEmpty(keyWords)) {
            String textStr = text.toUpperCase(Locale.US);
            String[] arr = keyWords.split(" ");
            for (int i = 0; i < arr.length; i++) {
                String wordString = arr[i];
                int indexStart = textStr.indexOf(wordString.toUpperCase(Locale.US));
                if (indexStart >= 0 && wordString.length() > 0) {
                    ForegroundColorSpan addColorSpan;
                    if (foregroundColorSpanList.size() > i) {
                        addColorSpan = foregroundColorSpanList.get(i);
                    } else {
                        addColorSpan = new ForegroundColorSpan(Color.parseColor("#FF6600"));
                        foregroundColorSpanList.add(addColorSpan);
                    }
                    // Set for any matching word, so hasMatch stays false only when no word was
                    // found.
                    searchKeySpan.hasMatch = true;
                    ssb.setSpan(addColorSpan, indexStart, indexStart + wordString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return searchKeySpan;
    }

    /**
     * True when the message scene equals either auto-reply scene constant; a missing extra info
     * gives false.
     */
    public static boolean isAIAutoReception(ImMessage imMessage) {
        IcbuMessageExtraInfo info = HermesAtmUtils.getExtraInfo(imMessage);
        if (info == null) {
            return false;
        }
        String messageScene = info.getBasicMessageInfo().getMessageScene();
        return SCENE_AUTO_REPLY.equals(messageScene) || SCENE_AUTO_REPLY_END.equals(messageScene);
    }

    /**
     * True only for the single RFQ auto-AI scene id.
     */
    public static boolean isAIRfqMsg(ImMessage imMessage) {
        IcbuMessageExtraInfo info = HermesAtmUtils.getExtraInfo(imMessage);
        if (info == null) {
            return false;
        }
        String messageScene = info.getBasicMessageInfo().getMessageScene();
        return SCENE_RFQ_AUTO_AI.equals(messageScene);
    }

    /**
     * Only local messages count. When the message-level local ext map exists, only its
     * "local_file_msg" value is read and parsed as an integer, so "01" also counts; otherwise the
     * element's local extra must hold exactly "1".
     */
    public static boolean isLocalFileMessage(ImMessage imMessage) {
        if (imMessage == null) {
            return false;
        }
        if (imMessage.isLocalMsg()) {
            Map<String, String> map = imMessage.getLocalExt();
            if (map != null) {
                String local_file_msg = map.get("local_file_msg");
                if (TextUtils.isEmpty(local_file_msg)) {
                    return false;
                } else {
                    try {
                        return Integer.parseInt(local_file_msg) == 1;
                    } catch (NumberFormatException exception) {
                        return false;
                    }
                }
            } else {
                if (imMessage.getMessageElement() == null) {
                    return false;
                }
                Map<String, String> localExtra = imMessage.getMessageElement().getLocalExtra();
                if (localExtra == null) {
                    return false;
                }
                return "1".equals(localExtra.get("local_file_msg"));
            }
        }
        return false;
    }

    /**
     * True for local messages whose element is an image or a video.
     */
    public static boolean isLocalImageVideoPlaceholder(ImMessage imMessage) {
        if (imMessage.isLocalMsg()) {
            return imMessage.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_IMAGE ||
                imMessage.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_VIDEO;
        }
        return false;
    }

    public static boolean isMultiMeetingMsg(ImMessage imMessage) {
        if (imMessage == null || imMessage.getMessageElement() == null || imMessage.getMessageElement().getExtraInfo() == null) {
            return false;
        }
        IcbuMessageExtraInfo.BasicInfoGetter basicMessageInfo = imMessage.getMessageElement().getExtraInfo().getBasicMessageInfo();
        String messageScene = basicMessageInfo.getMessageScene();
        // The scene is parsed only when it is all digits; non-numeric scenes give false instead of
        // a parse exception.
        return ImUtils.isDigitsOnly(messageScene) && ICBU_MSG_MULTI_MEETING_CALL == Long.parseLong(messageScene);
    }

    public static boolean isOnePageMessage(ImMessage imMessage) {
        if (imMessage == null || imMessage.getMessageElement() == null || imMessage.getMessageElement().getExtraInfo() == null) {
            return false;
        }
        String entranceSource = imMessage.getMessageElement().getExtraInfo().getBasicMessageInfo().getEntranceSource();
        // TextUtils.equals handles a null entrance source, so a missing value simply gives false.
        return TextUtils.equals(ONEPAGE, entranceSource);
    }

    public static boolean isRateSupplierCardMessage(ImMessage imMessage) {
        return getCardType(imMessage) == ICBU_MSG_RATE_SUPPLIER_CARD;
    }

    /**
     * Reads a JSON status from the conversation's user extension under
     * "buyAgentSaSupplierChatStatusUpdate". Missing, unparsable or time-less values give false.
     */
    public static boolean isSANegotiating(ImConversation imConversation) {
        if (imConversation == null) {
            return false;
        }
        Map<String, String> userExtension = imConversation.getUserExtension();
        if (userExtension == null) {
            return false;
        }
        String statusUpdate = userExtension.get("buyAgentSaSupplierChatStatusUpdate");
        if (TextUtils.isEmpty(statusUpdate)) {
            return false;
        }
        JSONObject jsonObject = null;
        try {
            jsonObject = JSON.parseObject(statusUpdate);
        } catch (Exception ignore) {
            jsonObject = null;
        }
        if (jsonObject == null) {
            return false;
        }
        Long time = jsonObject.getLong("time");
        if (time == null) {
            return false;
        }
        // 状态仅在24小时内有效
        if (System.currentTimeMillis() - time >= (1000 * 60 * 60 * 24)) {
            return false;
        }
        // Example: a status with "time" 25 hours ago fails the 86,400,000 ms check above before
        // the status string is read.
        boolean isNegotiating = "negotiating".equals(jsonObject.getString("supplierChatStatus"));
        if (isNegotiating) {
            // A monitoring event is sent every time this returns true, so each call on a
            // negotiating conversation is counted.
            ImUtils.monitorUT("ChatInSANegotiatingV866", new TrackMap("cId", imConversation.getId()));
        }
        return isNegotiating;
    }

    /**
     * True when the entrance source is SOURCE_SA_NEGOTIATION; as in isSANegotiating, every
     * positive result also sends a monitoring event.
     */
    public static boolean isSANegotiationMsg(ImMessage imMessage) {
        if (imMessage == null) {
            return false;
        }
        IcbuMessageExtraInfo extraInfo = HermesAtmUtils.getExtraInfo(imMessage);
        if (extraInfo == null) {
            return false;
        }
        boolean isSA = SOURCE_SA_NEGOTIATION.equals(extraInfo.getBasicMessageInfo().getEntranceSource());
        if (isSA) {
            ImUtils.monitorUT("ChatSANegotiationMsgV866", new TrackMap("msgId", imMessage.getId()));
        }
        return isSA;
    }

    /**
     * Builds the extra info from the raw AIM extension to read the system flag; null gives false.
     */
    public static boolean isSystemMsg(AIMMessage aimMessage) {
        return aimMessage != null && IcbuMessageExtraInfo.newInstance(aimMessage.getExtension()).getBasicMessageInfo().isSystemMessage();
    }

    public static boolean isSystemStyle(ImMessage imMessage) {
        IcbuMessageExtraInfo info = HermesAtmUtils.getExtraInfo(imMessage);
        if (info == null) {
            return false;
        }
        return info.getBasicMessageInfo().isSystemMessage();
    }

    public static boolean isUnSupportSearchTextMsg(AIMMessage aimMessage) {
        // Non-text content returns false straight away, so only text messages can be flagged as
        // unsupported for search.
        if (aimMessage != null && aimMessage.getContent() != null && aimMessage.getContent().getContentType() != AIMMsgContentType.CONTENT_TYPE_TEXT) {
            //非文本
            return false;
        }
        // System notices, and texts that are a business card URL or match the URL card pattern,
        // are excluded from text search. A null message reaches the last branch and gives false.
        if (isSystemMsg(aimMessage)) {
            //系统通知
            return true;
        } else if (aimMessage != null && aimMessage.getBizInfo() != null) {
            //名片、url
            final String text = aimMessage.getBizInfo().getBizText();
            return BusinessCardUtil.isBusinessCardUrl(text) || UrlCardUtil.matchUrl(text);
        } else {
            return false;
        }
    }

    /**
     * A multi-meeting scene is checked first; otherwise the extra biz type must be one of four
     * call or meeting codes, and a missing extra info gives -1, which matches none of them.
     */
    public static boolean isVideoControlMsg(ImMessage imMessage) {
        if (isMultiMeetingMsg(imMessage)) {
            return true;
        }
        long extraBizType = getExtraBizType(imMessage);
        return extraBizType == ICBU_MSG_CALL_ARRIVE || extraBizType == ICBU_MSG_CALL_RECEIVE ||
            extraBizType == ICBU_MSG_MEETING_END || extraBizType == ICBU_MSG_MULTI_MEETING_CALL;
    }

    public static boolean needInsertTime(ImMessage beforeMessage, ImMessage afterMessage) {
        boolean needInsert = true;
        if (afterMessage == null) {
            return false;
        }
        if (beforeMessage == null) {
            return true;
        }
        // The day check divides epoch millis by 86,400,000, which compares UTC days. Example:
        // 86,399,000 and 86,401,000 are two seconds apart but on days 0 and 1, so a label is
        // inserted.
        long beforeTime = beforeMessage.getSendTimeInMillisecond();
        long afterTime = afterMessage.getSendTimeInMillisecond();
        // 跨天
        if (afterTime / (24 * 60 * 60 * TIME_SECOND) != beforeTime / (24 * 60 * 60 * TIME_SECOND)) {
            return true;
        }
        // On the same UTC day a gap of at most 300,000 ms means no label, and so does a negative
        // gap when the later message has the earlier time.
        if ((afterTime - beforeTime) <= INSERT_TIME_GAP) {
            needInsert = false;
        }
        return needInsert;
    }

    /**
     * Defaults to true; only the exact string "false" under "needTime" in the element's local
     * extra turns the time display off.
     */
    public static boolean needTime(ImMessage imMessage) {
        if (imMessage == null) {
            return true;
        }
        ImMessageElement messageElement = imMessage.getMessageElement();
        if (messageElement == null) {
            return true;
        }
        Map<String, String> localExtra = messageElement.getLocalExtra();
        if (localExtra == null) {
            return true;
        }
        return !TextUtils.equals("false", localExtra.get("needTime"));
    }

    public static String replaceNewLineCode(String netMessageText) {
        if (TextUtils.isEmpty(netMessageText)) {
            return "";
        }
        // "\r\n" must be replaced before a lone "\r", or each Windows line end would turn into two
        // newlines. Example: "a\r\nb\rc" becomes "a\nb\nc".
        return netMessageText.replace("\r\n", "\n").replace("\r", "\n");
    }

    /**
     * Clears the cached language so the next getUserLanguageCodeWithCache call looks it up again.
     */
    public static void resetUserLanguageCodeCache() {
        mUserLanguageCode = null;
    }

    @Nullable
    public static String toInputTranslateInfo(ImMsgInfo transMsgInfo) {
        if (transMsgInfo == null) {
            return null;
        }
        TranslateMessageExtra transMessageExtra = transMsgInfo.getTransMessageExtra();
        if (transMessageExtra == null) {
            return null;
        }
        // When the switch is on, this writes the app language into the caller's extra object in
        // place before it is serialized.
        if (ImAbUtils.translateInfoAddAppLangCode()) {
            transMessageExtra.appLang = getUserLanguageCodeWithCache();
        }
        try {
            // Returns the extra as a JSON string, or null after logging if serialization throws.
            return JsonMapper.getJsonString(transMessageExtra);
        } catch (Exception e) {
            ImLog.eMsg("HermesUtils", "getInputTranslateInfo error=" + e.getMessage());
            return null;
        }
    }

    // 从url的suffix参数中取出文件类型
    public static String truncateFileType(String url) {
        if (!TextUtils.isEmpty(url) && url.contains("suffix")) {
            String[] temp = url.split("suffix=");
            // Takes the value after the first "suffix=" up to the next "&". Example:
            // "a?suffix=pdf&b=1" gives "pdf".
            if (temp.length > 1 && temp[1].indexOf("&") > 0) {
                String str = temp[1].substring(0, temp[1].indexOf("&"));
                return str;

            }
            // With no "&" after it, the whole rest is the type, e.g. "a?suffix=mp4" gives "mp4".
            if (temp.length > 1 && temp[1].length() > 0 && temp[1].indexOf("&") < 0) {
                return temp[1];
            }
        }
        // Also returned when "suffix" appears without "=", or when the value is empty as in
        // "suffix=&b".
        return "png"; // 取不到后缀时的默认类型

    }
}
