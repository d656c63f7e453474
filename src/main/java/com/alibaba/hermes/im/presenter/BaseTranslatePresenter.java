/*
 * Prepares chat input for translation before it is sent and returns a TranslateData result.
 * translate turns the Editable into plain text, swaps each @-mention span for a tagged
 * placeholder, wraps smileys through TranslateUtil, and then either returns a local result or
 * calls BizTranslation. A local result comes back, with no service call, when the text is blank,
 * made only of smileys, or empty after wrapping, or when the target language code is missing. The
 * empty and missing-code cases also report monitoring events through ImUtils.monitorUT. A separate
 * static overload builds the same kind of tagged text from the elements of a structured message.
 */
package com.alibaba.hermes.im.presenter;

import android.alibaba.track.base.model.TrackMap;
import android.text.Editable;
import android.text.TextUtils;

import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.alibaba.hermes.im.control.translate.utils.TranslateUtil;
import com.alibaba.hermes.im.sdk.biz.BizTranslation;
import com.alibaba.hermes.im.sdk.pojo.translate.TranslateData;
import com.alibaba.hermes.im.view.span.AtSpan;
import com.alibaba.im.common.model.translate.TranslateSmileyText;
import com.alibaba.openatm.model.ImMessageElement;
import com.alibaba.openatm.openim.model.AtmStructMessageElement;
import com.alibaba.openatm.openim.model.IMsgStructElement;
import com.alibaba.openatm.openim.model.MsgStructElementAt;
import com.alibaba.openatm.openim.model.MsgStructElementText;
import com.alibaba.openatm.util.ImAbUtils;
import com.alibaba.openatm.util.ImDebugUtils;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.util.List;

/**
 * 翻译通用presenter
 */
public class BaseTranslatePresenter {

    private static Boolean sUseTranslateForMessageSend;

    /**
     * 生成全表情类型的翻译结果
     *
     * @param translateStr 需要返回的全表情字符串
     * @return 翻译结果
     */
    private TranslateData generateAllSmilyResult(String translateStr) {
        // The result text is the already wrapped smiley string, so the caller receives it
        // unchanged and no translation request is made.
        TranslateData translateData = new TranslateData();
        translateData.result = new TranslateData.Result(translateStr);
        return translateData;
    }

    /**
     * 生成空文本类型的翻译结果
     *
     * @return 翻译结果
     */
    private TranslateData generateEmptyResult() {
        // A Result with an empty string signals that nothing was translated; it is never null.
        TranslateData translateData = new TranslateData();
        translateData.result = new TranslateData.Result("");
        return translateData;
    }

    /**
     * 说明：是否使用发送消息专用的翻译接口进行翻译，当前始终使用
     *
     * @param sourceLanguage source language
     * @param targetLanguage target language
     * @return boolean
     */
    @VisibleForTesting
    public static boolean useTranslateForMessageSend(String sourceLanguage, String targetLanguage) {
        return true;
    }

    private static boolean getUseTranslateForMessageSend() {
        if (sUseTranslateForMessageSend != null) {
            return sUseTranslateForMessageSend;
        }
        if (ImLog.debug()) {
            Boolean debugOpen = ImDebugUtils.isDebugOpen("im_useTranslateForMessageSend_debug");
            if (debugOpen != null) {
                sUseTranslateForMessageSend = debugOpen;
                return debugOpen;
            }
        }


        sUseTranslateForMessageSend = ImAbUtils.enableByOrangeConfigUnrelated("chatConfig", "useTranslateForMessageSend", true);
        return sUseTranslateForMessageSend;
    }

    /**
     * 翻译
     *
     * @param sourceLangCode 源语言
     * @param targetLangCode 目标语言
     * @param content        文本内容
     * @param targetAliId    对方aliId
     * @return 翻译结果
     */

    public TranslateData translate(String sourceLangCode, String targetLangCode, Editable content, String targetAliId) throws Exception {
        String allAtText = content.toString();
        // Input of only whitespace, such as three spaces, returns an empty result before any span
        // wrapping or monitoring runs.
        if (TextUtils.isEmpty(allAtText.trim())) {
            // 翻译结果为空
            return generateEmptyResult();
        }


        // Mentions are wrapped first, so the smiley wrapping below runs on text that already holds
        // the @ placeholders.
        allAtText = wrapAtForTranslate(content);
        // 包装表情的翻译文本
        TranslateSmileyText translateSmileyText = TranslateUtil.wrapSmileyForTranslate(allAtText, 0);
        allAtText = translateSmileyText.getContent();

        // 如果发送文本为全表情文本，那么发送不再请求翻译接口
        if (translateSmileyText.isAllSmiley()) {
            return generateAllSmilyResult(allAtText);
        }

        // 翻译文本为空
        if (TextUtils.isEmpty(allAtText)) {

            // The sourceText entry records whether the wrapped text was null or an empty string,
            // since TextUtils.isEmpty is true for both.
            ImUtils.monitorUT("ChatSendTranslateTextEmpty", new TrackMap().addMap("targetAliId", targetAliId)
                    .addMap("sourceLanguage", TextUtils.isEmpty(sourceLangCode) ? "srcLangEmpty" : sourceLangCode)
                    .addMap("targetLanguage", TextUtils.isEmpty(targetLangCode) ? "toLangEmpty" : targetLangCode)
                    .addMap("sourceText", allAtText != null ? "sourceTextEmpty" : "sourceTextNull"));

            // 翻译结果为空
            return generateEmptyResult();
        }

        // 翻译语种编码为空
        if (TextUtils.isEmpty(sourceLangCode) || TextUtils.isEmpty(targetLangCode)) {
            // A missing source code is only reported, and translation still goes ahead with it;
            // only a missing target code stops with an empty result below.
            ImUtils.monitorUT("ChatSendTranslateParamEmpty", new TrackMap("sourceContent", allAtText).addMap("targetAliId", targetAliId)
                    .addMap("sourceLanguage", !TextUtils.isEmpty(sourceLangCode) ? sourceLangCode : "srcLangEmpty")
                    .addMap("targetLanguage", !TextUtils.isEmpty(targetLangCode) ? targetLangCode : "toLangEmpty"));

            if (TextUtils.isEmpty(targetLangCode)) {
                // 目标语种编码缺失，返回空结果
                ImUtils.monitorUT("ChatSendTranslateToLangCodeEmpty", new TrackMap("sourceText", allAtText).addMap("targetAliId", targetAliId));
                return generateEmptyResult();
            }
        }


        // 翻译
        if (useTranslateForMessageSend(sourceLangCode, targetLangCode))
            return BizTranslation.getInstance().translateForMessageSend(sourceLangCode, targetLangCode, allAtText, targetAliId);
        else
            return BizTranslation.getInstance().translate(sourceLangCode, targetLangCode, allAtText, null);
    }

    /**
     * 包装@人元素
     *
     * @param allAtText 含@人span的输入文本
     * @return 包装后的字符串
     */
    private static String wrapAtForTranslate(Editable allAtText) {
        String source = allAtText.toString();
        // Empty text has no spans to replace, so it is returned as is.
        if (TextUtils.isEmpty(source)) {
            return source;
        }
        try {
            StringBuilder data = new StringBuilder(source);
            // 遍历全部@人span
            AtSpan[] spans = allAtText.getSpans(0, allAtText.length(), AtSpan.class);
            // The running diff assumes the spans are visited in increasing position order, because
            // each offset is shifted by every replacement made before it.
            if (spans != null && spans.length > 0) {

                boolean atTranslateWrapperOpt = ImAbUtils.atTranslateWrapperOpt();
                // The two formats differ only in how the quotes around true are escaped, chosen by
                // an AB switch; %1s and %2s are filled by plain string replace, not String.format.
                String AT_FORMAT_WITH_ALIID = atTranslateWrapperOpt ? "<ALIMT srcout=\"true\">{{@%1s_%2s@}}</ALIMT>" : "<ALIMT srcout=\\\\\\\"true\\\\\\\">{{@%1s_%2s@}}</ALIMT>";

                // replace每一个AtSpan
                int diff = 0;
                for (AtSpan span : spans) {
                    // Example: in "hi @Tom ok" a span at 3 to 7 has length 4; after it is replaced
                    // by a string of length L, diff is L minus 4 and later span positions shift by
                    // that amount.
                    int targetStart = allAtText.getSpanStart(span) + diff;
                    int targetEnd = allAtText.getSpanEnd(span) + diff;
                    //@ 所有人
                    String aliId;
                    if (span.atAll) {
                        // A mention of everyone uses the literal id "all" instead of a user id.
                        aliId = "all";
                    } else {
                        aliId = span.getAtAliId();
                    }
                    String str = AT_FORMAT_WITH_ALIID.replace("%1s", aliId).replace("%2s", span.getDisplay());
                    data.replace(targetStart, targetEnd, str);
                    // diff grows by the replacement's length minus the length of the text it
                    // replaced.
                    diff += str.length() - (targetEnd - targetStart);
                }
            }

            return data.toString();
        } catch (Exception e) {
            // Any failure during replacement falls back to the unwrapped text, so translation
            // still runs without mention markup.
            return source;
        }
    }


    /**
     * 处理@人的翻译
     *
     * @param aliId       对方userId
     * @param imMsgEntity Im实体
     * @return 包装后的字符串，非结构化消息时为null
     */
    @Nullable
    public static String wrapAtForTranslate(String aliId, ImMessageElement imMsgEntity) {
        // Non-structured messages, and structured ones whose element list is null, return null.
        if (imMsgEntity instanceof AtmStructMessageElement) {
            List<IMsgStructElement> elements = ((AtmStructMessageElement) imMsgEntity).getElements();
            if (elements != null) {
                StringBuilder sbTranslateText = new StringBuilder();
                for (IMsgStructElement element : elements) {
                    // Mention elements become tagged display names and text elements are appended
                    // raw; any other element type is left out of the text.
                    if (element instanceof MsgStructElementAt) {
                        // The AB switch is read again for each mention element, and it picks
                        // between the same two quote escapings as above.
                        boolean b = ImAbUtils.translateWrapperOpt();
                        sbTranslateText.append(
                                (b ? "<ALIMT srcout=\"true\">%s</ALIMT>" : "<ALIMT srcout=\\\\\\\"true\\\\\\\">%s</ALIMT>")
                                        .replace("%s", TranslateUtil.getAtDisplayName(aliId, (MsgStructElementAt) element))
                        );
                    } else if (element instanceof MsgStructElementText) {
                        sbTranslateText.append(((MsgStructElementText) element).text);
                    }
                }
                return sbTranslateText.toString();
            }
        }
        return null;
    }

}
