/*
 * Runs the quote bar above the chat input, inflated from a ViewStub on first use, which shows
 * either a quoted message as "author name:" plus a content summary, or a FreeBlock card. reply()
 * resolves the quoted message, fills the text, sends an exposure track and tells the listener a
 * reference was added. updateCardUI() shows a card in the same bar instead. reset() hides both,
 * sends a send track if the bar was showing, drops the quoted message, notifies the listener and
 * resets the input hint. A separate map caches message info by message id.
 */
package com.alibaba.hermes.im.control.reply;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.galnetra.android.app.R;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.control.IInputPluginView;
import com.alibaba.hermes.im.util.HtmlUtil;
import com.alibaba.hermes.im.view.EmojiTextView;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.message.ImMsgInfo;
import com.alibaba.im.common.model.card.FbCardWrapper;
import com.alibaba.im.common.model.im.IcbuMessageExtraInfo;
import com.alibaba.im.common.presenter.PresenterBusinessCard;
import com.alibaba.im.common.utils.BusinessCardUtil;
import com.alibaba.im.common.utils.HermesAtmUtils;
import com.alibaba.im.common.utils.HermesUtils;
import com.alibaba.im.common.view.FreeBlockCardView;
import com.alibaba.intl.android.freeblock.engine.FreeBlockEngine;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImMessageElement.MessageType;

import java.util.HashMap;

public class ReplyControl {

    /**
     * Null until the first initView(); every other view field is filled at the same moment.
     */
    private View mView;

    private @NonNull ViewStub mViewStub;
    private TextView mReplyNameText;
    private TextView mReplyContentText;
    private OnReplyChangedListener mResetListener;

    /**
     * Created lazily by addToImMsgCache, so it stays null until the first add.
     */
    private HashMap<String, ImMsgInfo> imMsgInfoCache;
    public interface OnReplyChangedListener {
        void onChanged(boolean addReference);
    }

    //================ message =================
    private ImMessage mImMessage;

    //================ card =================
    private FreeBlockCardView mFloatCardView;
    /**
     * The card fields are set by updateCardUI, feed the non-message tracking branch, and are not
     * cleared by reset().
     */
    private String mCardMessage;
    private int mCardType;
    private String mCardId;

    private IInputPluginView.OnChildInputViewAction inputViewAction;

    public ReplyControl(@NonNull ViewStub stub) {
        this.mViewStub = stub;
    }

    /**
     * The send track fires only when the bar was actually visible.
     */
    public void reset() {
        if (mView != null && mView.getVisibility() != View.GONE) {
            mView.setVisibility(View.GONE);
            // 发送消息埋点
            trackReplySend();
        }

        if(mFloatCardView != null && mFloatCardView.getVisibility() != View.GONE){
            mFloatCardView.setVisibility(View.GONE);
        }

        // Cleared only after trackReplySend(), which reads it to choose the message branch.
        mImMessage = null;

        if (mResetListener != null) {
            mResetListener.onChanged(false);
        }
        if(inputViewAction != null){
            // 重置输入框hint
            inputViewAction.setHint(true,"");
        }
    }

    /*
     * set reply info on edit text view
     */
    public void reply(ImMessage iMessage, String accountId, boolean needFetch) {
        // With needFetch, iMessage is a message that quotes another, and the quoted one is loaded
        // by its reply id from the same conversation through the account's message service;
        // otherwise iMessage is the quoted message itself.
        if (needFetch) {
            String replyAboutMsgId = ReplyUtils.getReplyInfoMsgId(iMessage);
            String cId = iMessage.getConversationId();
            mImMessage = ImEngine.withAliId(accountId).getImMessageService().getMessage(replyAboutMsgId, cId);
        } else {
            mImMessage = iMessage;
        }

        // A message that can't be resolved leaves the bar as it was and skips the listener.
        if (mImMessage == null || mImMessage.getMessageElement() == null) {
            return;
        }

        MessageType msgType = mImMessage.getMessageElement().getType();
        // bizType, the author name and the content all come from mImMessage, the quoted message.
        int bizType = getMessageBizType(mImMessage);
        // A recalled quote hides the bar, yet the listener below is still told a reference was
        // added.
        if (msgType == MessageType._TYPE_RECALL) {
            if (mView != null) {
                mView.setVisibility(View.GONE);
            }
        } else {
            // The first show inflates the stub, which also creates mFloatCardView used on the next
            // line.
            if (mView == null) {
                initView();
            } else {
                mView.setVisibility(View.VISIBLE);
            }
            // The card and the text quote share the bar, so the card is hidden for a message
            // quote.
            mFloatCardView.setVisibility(View.GONE);
            mReplyContentText.setVisibility(View.VISIBLE);
            mReplyNameText.setVisibility(View.VISIBLE);
            mReplyNameText.setText(mImMessage.getAuthor().getDisplayName());
            mReplyNameText.append(":");

            CharSequence replyContent = null;

            // 根据消息类型，将被回复消息的发送者和内容封装成文字
            if (msgType == MessageType._TYPE_TEXT) {
                // 61 comes from card type 12 in getMessageBizType; such text shows a default
                // string instead of its body.
                if (bizType == 61) {
                    replyContent = SourcingBase.getInstance().getApplicationContext().getString(R.string.messenger_chatlist_lastdefault);
                } else {
                    String mReplyMsg = HermesUtils.replaceNewLineCode(ReplyUtils.getReplyContent(mImMessage));

                    // The one-page check looks at iMessage, which differs from the quoted message
                    // when needFetch was true.
                    if (HermesUtils.isOnePageMessage(iMessage) || HtmlUtil.hasHtmlFlag(mReplyMsg)) {
                        // mView is non-null here because initView() or the visibility branch above
                        // has run.
                        replyContent = HtmlUtil.handleHtml(mReplyContentText, mReplyMsg, null,
                                ContextCompat.getColor(mView.getContext(), R.color.accio_on_primary));
                    } else {
                        replyContent = mReplyMsg;
                    }
                    // Emoji spans are applied to both the HTML and the plain result.
                    replyContent = EmojiTextView.getSmilySpan(getActivity(), replyContent);
                }

            } else if (msgType == MessageType._TYPE_IMAGE) {
                replyContent = SourcingBase.getInstance().getApplicationContext().getString(R.string.im_chat_refer_message_image);
            } else if (msgType == MessageType._TYPE_VIDEO) {
                replyContent = SourcingBase.getInstance().getApplicationContext().getString(R.string.im_chat_refer_message_video);
            } else if (msgType == MessageType._TYPE_STRUCT) {
                // Struct messages show their raw element content; any other type leaves
                // replyContent null and clears the text.
                replyContent = mImMessage.getMessageElement().content();
            }

            mReplyContentText.setText(replyContent);

            // 引用展示埋点
            if (iMessage.getMessageElement() != null) {
                TrackMap trackMap = new TrackMap("messageId", iMessage.getId());
                trackMap.addMap("messageType", bizType);
                BusinessTrackInterface.getInstance().trackExposure(getPageInfo(), "2020MC_InputBoxQuoteCard_Show", "600", trackMap);
            }

        }
        if (mResetListener != null) {
            mResetListener.onChanged(true);
        }
    }

    /**
     * A null wrapper returns before any card state is stored.
     */
    public void updateCardUI(int type, String uuid, String content, FbCardWrapper fbCardWrapper) {
        if (fbCardWrapper == null) {
            return;
        }
        mCardType = type;
        mCardId = uuid;
        mCardMessage = content;

        // initView() sets both mView and mFloatCardView, so testing either tells whether the stub
        // was inflated.
        if (mFloatCardView == null) {
            initView();
        } else {
            mView.setVisibility(View.VISIBLE);
        }

        mFloatCardView.setVisibility(View.VISIBLE);
        mReplyContentText.setVisibility(View.GONE);
        mReplyNameText.setVisibility(View.GONE);
        // Set before setTemplate so the card is laid out with the default size spec.
        fbCardWrapper.useDefaultWidthHeightSpec = true;
        // getActivity() can return null when no Activity context is found.
        FreeBlockEngine freeBlockEngine = PresenterBusinessCard.getInstance().getFreeBlockEngine(getActivity());
        mFloatCardView.setTemplate(freeBlockEngine, fbCardWrapper, null);

    }

    /**
     * Prefers the stub's context, falls back to the input action's context, else null.
     */
    @Nullable
    private Activity getActivity() {
        if (mViewStub != null && mViewStub.getContext() instanceof Activity) {
            return (Activity) mViewStub.getContext();
        } else if (inputViewAction != null && inputViewAction.getContext() instanceof Activity) {
            return (Activity) inputViewAction.getContext();
        }
        return null;
    }

    /**
     * Maps a message to a tracking type: text with card type 12, 13, 14 gives 61, 60, 62; other
     * text gives 1, or the business card's own bizType from extra info when the card type is
     * non-zero; image 2, video 5; anything else 0. For example, plain text with card type 0 gives
     * 1. The message element must be non-null.
     */
    private int getMessageBizType(ImMessage iMessage) {
        int bizType = 0;
        // 获取消息类型：文本、or 图片？
        MessageType messageType = iMessage.getMessageElement().getType();
        if (messageType == MessageType._TYPE_TEXT) {
            int cardType = BusinessCardUtil.getBusinessCardType(iMessage);
            if (cardType == 12) {
                bizType = 61;
            } else if (cardType == 13) {
                bizType = 60;
            } else if (cardType == 14) {
                bizType = 62;
            } else {
                bizType = 1;
                if (cardType != 0 && BusinessCardUtil.isBusinessCard(iMessage)) {
                    IcbuMessageExtraInfo messageExtraInfo = HermesAtmUtils.getExtraInfo(iMessage);
                    if (messageExtraInfo != null) {
                        // The extra info's bizType is narrowed to int.
                        bizType = (int) messageExtraInfo.getBasicMessageInfo().getBizType();
                    }
                }
            }

        } else if (messageType == MessageType._TYPE_IMAGE) {
            bizType = 2;
        } else if (messageType == MessageType._TYPE_VIDEO) {
            bizType = 5;
        }

        return bizType;
    }

    public void setBaseInfo(IInputPluginView.OnChildInputViewAction inputViewAction) {
        this.inputViewAction = inputViewAction;
    }

    public void setResetListener(OnReplyChangedListener resetListener) {
        this.mResetListener = resetListener;
    }

    /** 初始化添加引用View */
    private void initView() {
        // A ViewStub can be inflated only once, which is why callers inflate only while the view
        // fields are null.
        mView = mViewStub.inflate();
        mReplyNameText = mView.findViewById(R.id.id_layout_reply_name_in_input_view);
        mReplyContentText = mView.findViewById(R.id.id_layout_reply_content_in_input_view);
        ImageView closeView = mView.findViewById(R.id.id_layout_reply_close_in_input_view);
        mFloatCardView = mView.findViewById(R.id.id_layout_reply_content_free_block_view);

        // Closing runs reset() first, so its send track fires before the close track.
        closeView.setOnClickListener(v -> {
            reset();
            // 设置关闭埋点
            trackReplyClose("2020MC_InputBoxQuoteCard_Close");
        });
    }

    /**
     * Without setBaseInfo(), tracking falls back to a page named "Chat".
     */
    private PageTrackInfo getPageInfo() {
        if (inputViewAction != null) {
            return inputViewAction.getPageInfo();
        }
        return new PageTrackInfo("Chat");
    }

    public ImMessage getImMessage() {
        return mImMessage;
    }

    /* 回复消息 发送消息埋点*/
    private void trackReplySend() {
        // With no quoted message the event carries the card fields, which are null and 0 if no
        // card was ever shown.
        if (mImMessage != null && mImMessage.getMessageElement() != null) {
            trackReplyMsg("2020MC_InputBoxQuoteCard_Send");
        } else {
            TrackMap trackMap = new TrackMap("bizId", mCardId);
            trackMap.addMap("cardType", mCardType);
            BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "2020MC_InputBoxQuoteCard_Send", trackMap);
        }
    }

    /* 关闭新增引用消息 关闭埋点 */
    private void trackReplyClose(String spm) {
        // Same branching as trackReplySend, under the given spm.
        if (mImMessage != null && mImMessage.getMessageElement() != null) {
            trackReplyMsg(spm);
        } else {
            TrackMap trackMap = new TrackMap("bizId", mCardId);
            trackMap.addMap("cardType", mCardType);
            BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), spm, trackMap);
        }
    }

    private void trackReplyMsg(String spm) {
        // Callers make sure mImMessage and its element are non-null before this runs.
        TrackMap trackMap = new TrackMap("messageId", mImMessage.getId());
        trackMap.addMap("messageType", getMessageBizType(mImMessage));
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), spm, trackMap);
    }

    public String getCardMessage() {
        return mCardMessage;
    }

    /**
     * False after reset() even though mCardMessage is kept, because reset() hides the card view.
     */
    public boolean hasFloatCard() {
        return mFloatCardView != null && mFloatCardView.getVisibility() == View.VISIBLE && !TextUtils.isEmpty(mCardMessage);
    }

    @Nullable
    public ImMsgInfo getImMsgInfo(String messageId) {
        // Returns null when nothing was ever cached or the id is empty.
        if (imMsgInfoCache != null && !TextUtils.isEmpty(messageId)) {
            return imMsgInfoCache.get(messageId);
        }
        return null;
    }

    public void addToImMsgCache(String messageId, ImMsgInfo imMsgInfo) {
        // The map is created even when the id turns out empty and nothing is stored.
        if (imMsgInfoCache == null) {
            imMsgInfoCache = new HashMap<>();
        }
        if (!TextUtils.isEmpty(messageId)) {
            // A null value can be stored, and getImMsgInfo returns it the same as a missing entry.
            imMsgInfoCache.put(messageId, imMsgInfo);
        }
    }

    public void clearImMsgCache() {
        // Empties the map but keeps it allocated.
        if (imMsgInfoCache != null) {
            imMsgInfoCache.clear();
        }
    }
}
