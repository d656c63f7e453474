/*
 * Base behaviour for one message row in a chat list, which concrete message types extend through
 * onBindView. The constructor feeds each incoming message's send time into the presenter.
 * bindToView then reads the row holder from the view tag and lays out these parts in order: the
 * tag group, the read-status label, the time label, the avatar and sender name, the failed and
 * progress flags, and the content container. It then hands the content to the subclass. The holder
 * kept in mBaseHolder is reused later by the cancel flag, the time toggle and avatar lookup. The
 * row also handles clicks, recall, delete, read marking and a paired register/unregister of an
 * upload-state observer.
 */
package com.alibaba.hermes.im.model.impl;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.sdk.pojo.AccountInfo;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnetra.android.app.R;
import com.galnetra.android.dialog.AccioConfirmDialog;
import com.alibaba.android.intl.imbase.chat.pojo.ChatCoreParam;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.hermes.im.model.impl.cloud.CloudDriveFileChattingItem;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.hermes.im.presenter.PresenterChatImpl;
import com.alibaba.hermes.im.presenter.UploadStateChangeHandler;
import com.alibaba.hermes.im.service.ImBizProvider;
import com.alibaba.hermes.im.util.HermesBizUtil;
import com.alibaba.im.common.DeletedMsgHolder;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.utils.HermesAtmUtils;
import com.alibaba.im.common.utils.HermesUtils;
import com.alibaba.im.common.utils.ImTrace;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImMessageElement;
import com.alibaba.openatm.model.ImUserProfile;
import com.alibaba.openatm.util.ImUtils;

import java.util.Locale;
import java.util.Map;

import unnamed.DateUtil;
import unnamed.ColorHelper;
import unnamed.DensityUtil;
import unnamed.ToastHelper;

/**
 * Acts as the click listener for both the avatar and the send flag, so onClick tells them apart by
 * view id.
 */
public abstract class ContactsChattingItem extends AbstractChattingItem implements View.OnClickListener {
    /**
     * Stored as a tag under the cancel drawable id on the send flag; onClick compares against it
     * to choose between onClickSendCancel and the resend dialog.
     */
    private static final String TAG_CANCEL = "Cancel";

    /**
     * Pixel sizes are computed once, when the class loads, from the application context's density.
     * DP_8 and DP_20 are multiples of DP_4 rather than separate conversions.
     */
    public static final int DP_4 = DensityUtil.dip2px(SourcingBase.getInstance().getApplicationContext(), 4.0F);
    private static final int DP_8 = DP_4 * 2;
    private static final int DP_52 = DensityUtil.dip2px(SourcingBase.getInstance().getApplicationContext(), 52.0F);
    private static final int DP_20 = DP_4 * 5;
    /**
     * Full height of the time label when shown; layoutTimeView sets it directly and toggleTime
     * animates between 0 and this value.
     */
    private static final int timeHeight = DensityUtil.dip2px(SourcingBase.getInstance().getApplicationContext(), 14.0F);

    private boolean mShowAvatar;
    /**
     * Non-null only between registerUploadStateObserver and unregisterUploadStateObserver, which
     * stops the same item from registering twice.
     */
    private UploadStateChangeHandler.UploadStateObserver mUploadStateObserver;
    /**
     * Set on each bindToView; until the first bind it is null, and the methods that use it return
     * early.
     */
    @Nullable protected ContactChattingType.ContactsChattingItemViewHolder mBaseHolder;

    /**
     * The presenter keeps the largest send time among messages not shown as sent.
     * needShowMsgReadLocal later compares own unread messages against this value.
     */
    public ContactsChattingItem(Context context, ImMessage data, int position, PresenterChat presenterChat, PageTrackInfo pageInfo, boolean showAvatar) {
        super(context, data, position, presenterChat, pageInfo);
        mShowAvatar = showAvatar;
        // isSentMessage is called here, so it relies on the fields the superclass constructor has
        // already set.
        if (data.getSendTimeInMillisecond() > presenterChat.getLatestSellerSendTime()
                && !this.isSentMessage()) {
            presenterChat.setLatestSellerSendTime(data.getSendTimeInMillisecond());
        }
    }

    /**
     * Called at the end of layoutContentView, after margins, background and corner clipping are
     * applied; the side flag isMeSend is passed as limitWidth.
     */
    public abstract void onBindView(View nativeView, ImMessage wxMessage, boolean limitWidth);

    public boolean autoMarkReaded() {
        return true;
    }

    @Override
    public void bindToView(View view) {
        ContactChattingType.ContactsChattingItemViewHolder holder = (ContactChattingType.ContactsChattingItemViewHolder) view.getTag();
        mBaseHolder = holder;
        // Marks the robot loading view with the item that bound it last, so the delayed swap below
        // can tell whether the row has since been reused for another message.
        holder.robotLoadingView.setTag(R.id.id_flag_item_hermes_chatting, this);
        boolean isMeSend = isSentMessage();
        boolean sendFailed = isNeedShowSendFailed();
        boolean needShowProgress = isNeedShowProgressBar();
        // The id set is static and shared by all items; the id is removed once shown, so only the
        // first bind of that message shows the loading view.
        boolean showRobotLoading = PresenterChatImpl.mRobotLoadingMessageIdSet != null && getData() != null && PresenterChatImpl.mRobotLoadingMessageIdSet.contains(getData().getId());

        // 当前的 view 替换为 robot robotLoadingView 的 view 再进行布局
        View currentParent = showRobotLoading ? holder.robotLoadingView : holder.mViewContainer;
        // The tag group is first anchored below whichever container will be visible; the delayed
        // swap re-anchors it to the content container.
        layoutTagGroup(currentParent, holder, isMeSend);

        // 判断是否需要显示 bot 标识
        boolean isShowBotTag = getExtraInfo() != null && getExtraInfo().getBasicMessageInfo().getExtParams().isAutoReception();
        holder.mTvBotTag.setVisibility(isShowBotTag ? View.VISIBLE : View.GONE);

        // The read-status label appears only outside chat history. For own, non-failed messages
        // the checks run in this order: local placeholder, read (real or inferred), sending, then
        // unread.
        if (isNeedSowSendReadStatusText()) {
            if (isMeSend && !sendFailed) {
                holder.mUnreadImg.setVisibility(View.VISIBLE);

                // This comes before the read check, so a local image or video placeholder always
                // reads as sending.
                if (isLocalSendingPlaceholder()) {
                    holder.mUnreadImg.setText(R.string.chat_text_sending);
                    holder.mUnreadImg.setTextColor(ColorHelper.resolveColor(view.getResources().getColor(R.color.accio_on_secondary)));
                } else if (mMessage.getReadStatus() == ImMessage.ReadStatus._READ || needShowMsgReadLocal(mMessage)) {
                    holder.mUnreadImg.setText(R.string.chat_text_read);
                    holder.mUnreadImg.setTextColor(ColorHelper.resolveColor(view.getResources().getColor(R.color.accio_on_secondary)));
                } else if (mMessage.getSendStatus() == ImMessage.SendStatus._SEND_ING) {
                    holder.mUnreadImg.setText(R.string.chat_text_sending);
                    holder.mUnreadImg.setTextColor(ColorHelper.resolveColor(view.getResources().getColor(R.color.accio_on_secondary)));
                } else {
                    holder.mUnreadImg.setText(R.string.chat_text_unread);
                    holder.mUnreadImg.setTextColor(getDefaultUnreadColor());
                }
            } else {
                // Own messages keep the label's space (INVISIBLE) while incoming ones collapse it
                // (GONE).
                holder.mUnreadImg.setVisibility(isMeSend ? View.INVISIBLE : View.GONE);
            }
        } else {
            holder.mUnreadImg.setVisibility(View.GONE);
        }

        // The bot tag gets a trailing " ·" separator only when the read-status label is visible
        // next to it.
        if (holder.mTvBotTag.getVisibility() == View.VISIBLE) {
            if (holder.mUnreadImg.getVisibility() == View.VISIBLE) {
                holder.mTvBotTag.setText(mContext.getResources().getString(R.string.atm_chat_from_assistant_bot) + " ·");
            } else {
                holder.mTvBotTag.setText(mContext.getResources().getString(R.string.atm_chat_from_assistant_bot));
            }
        }

        // 布局时间控件
        View targetView = holder.mLayoutTagGroup.getVisibility() == View.VISIBLE ? holder.mLayoutTagGroup :
                (showRobotLoading ? holder.robotLoadingView : holder.mViewContainer);
        layoutTimeView(targetView, holder, isMeSend);

        // In chat history the avatar can appear on both sides and author info is bound with the
        // real side. Outside history, own messages drop the avatar and name entirely.
        if (isChatHistory()) {
            if (this.isNeedShowAvatar()) {
                holder.avatar.setVisibility(View.VISIBLE);
                holder.avatar.setOnClickListener(this);
            } else {
                holder.avatar.setVisibility(View.INVISIBLE);
                holder.senderName.setVisibility(View.GONE);
            }
            bindAuthorInfo(holder, isMeSend);
        } else {
            if (isMeSend) {
                holder.avatar.setVisibility(View.GONE);
                holder.senderName.setVisibility(View.GONE);
            } else if (this.isNeedShowAvatar()) {
                holder.avatar.setVisibility(View.VISIBLE);
                holder.avatar.setOnClickListener(this);
                bindAuthorInfo(holder, false);
            } else {
                holder.avatar.setVisibility(View.INVISIBLE);
                holder.senderName.setVisibility(View.GONE);
                bindAuthorInfo(holder, false);
            }
        }

        if (sendFailed) {
            showSendFailed(holder);
        } else {
            hideSendFailed(holder);
        }

        if (needShowProgress) {
            showProgressBar(holder);
        } else {
            hideProgressBar(holder);
        }

        // Shows the loading view in place of the content for 2000 ms and then swaps back, redoing
        // content, tag group and time layout. The check on the tag skips the swap if the holder
        // has meanwhile been bound to a different item.
        if (showRobotLoading) {
            holder.robotLoadingView.setVisibility(View.VISIBLE);
            holder.mViewContainer.setVisibility(View.GONE);
            // Removing the id here means a rebind during the delay shows the content straight
            // away.
            PresenterChatImpl.mRobotLoadingMessageIdSet.remove(getData().getId());
            new Handler().postDelayed(() -> {
                if (holder.robotLoadingView.getTag(R.id.id_flag_item_hermes_chatting) != this) {
                    return;
                }
                holder.robotLoadingView.setVisibility(View.GONE);
                holder.mViewContainer.setVisibility(View.VISIBLE);
                layoutContentView(holder.mViewContainer, holder, isMeSend);
                layoutTagGroup(holder.mViewContainer, holder, isMeSend);
                layoutTimeView(holder.mLayoutTagGroup.getVisibility() == View.VISIBLE ? holder.mLayoutTagGroup : holder.mViewContainer, holder, isMeSend);
            }, 2000);
        } else {
            holder.robotLoadingView.setVisibility(View.GONE);
            holder.mViewContainer.setVisibility(View.VISIBLE);
        }

        // Content is laid out in the loading view while it shows, and in the normal container
        // otherwise.
        View containerView = showRobotLoading ? holder.robotLoadingView : holder.mViewContainer;
        layoutContentView(containerView, holder, isMeSend);

        // 上报 MC 消息展示
        trackMCMessageShow(view);
    }

    /**
     * Whether the time shows is kept in the message element's local extra under "time", not in the
     * view, so it survives row reuse. Passing 0 to addRule clears the opposite alignment rule left
     * over from a reused holder. Rows that cannot toggle time get height 0 and skip the rules.
     */
    private void layoutTimeView(View parent, ContactChattingType.ContactsChattingItemViewHolder holder, boolean isSelfSend) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.time.getLayoutParams();
        if (!canTapShowTime()) {
            layoutParams.height = 0;
            return;
        }
        if (isSelfSend) {
            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, parent.getId());
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, parent.getId());
        }
        layoutParams.addRule(RelativeLayout.BELOW, parent.getId());
        Map<String, String> localExtra = mMessage.getMessageElement().getLocalExtra();
        if ("show".equals(localExtra.get("time"))) {
            layoutParams.height = timeHeight;
            holder.time.setText(DateUtil.formatRelativeWithTime(this.mMessage.getSendTimeInMillisecond(), mContext));

        } else {
            layoutParams.height = 0;
        }
    }

    /**
     * Off by default; subclasses that allow tapping to show the time override this, and
     * layoutTimeView then honours the stored flag.
     */
    public boolean canTapShowTime() {
        return false;
    }

    public boolean needHideProgressbarStart() {
        return false;
    }


    public boolean isNeedShowAvatar() {
        return mShowAvatar;
    }

    /**
     * Treats an own unread message as read when it was sent before the latest incoming message.
     * Example: own message at 1000 ms, unread, and latest incoming at 2000 ms gives 1000 < 2000,
     * so it shows "read". The read status is taken from this item's message, while the time comes
     * from the argument.
     */
    public boolean needShowMsgReadLocal(ImMessage message) {
        return mPresenterChat != null && message != null && mMessage.getReadStatus() == ImMessage.ReadStatus._UNREAD &&
                message.getSendTimeInMillisecond() < mPresenterChat.getLatestSellerSendTime() && isSentMessage();
    }


    /**
     * Checks in order: the subclass opt-out, then chat history, then a sent message still in the
     * sending state.
     */
    public boolean isNeedShowProgressBar() {
        if (needHideProgressbarStart()) {
            return false;
        }
        if (isChatHistory()) {
            return false;
        }
        return this.mMessage.getSendStatus() == ImMessage.SendStatus._SEND_ING && isSentMessage();
    }

    public boolean isNeedShowSendFailed() {
        return this.mMessage.getSendStatus() == ImMessage.SendStatus._SEND_FAILED && isSentMessage();
    }

    /**
     * Clears the image and the holder tag so a reused row keeps no stale click target.
     */
    public void hideSendFailed(ContactChattingType.ContactsChattingItemViewHolder holder) {
        holder.sendFailed.setVisibility(View.GONE);
        holder.sendFailed.setImageBitmap(null);
        holder.sendFailed.setTag(null);
    }

    private void hideProgressBar(ContactChattingType.ContactsChattingItemViewHolder holder) {
        holder.progressBar.setVisibility(View.GONE);
    }

    /**
     * Clears the cancel marker left by showSendFlagCancel, so a click on the failure icon opens
     * the resend dialog instead.
     */
    private void showSendFailed(ContactChattingType.ContactsChattingItemViewHolder holder) {
        showSendFlag(holder, R.drawable.ic_sent_failure);
        holder.sendFailed.setTag(R.drawable.ic_hermes_chat_item_send_cancel,null);
    }

    /**
     * RelativeLayout places a LEFT_OF child's right edge at the anchor's left minus the anchor's
     * left margin and the child's right margin. Own content has a 52 dp left margin, so 52 + (8 −
     * 52) = 8 dp: the flag ends 8 dp left of the visible container edge.
     */
    private void showSendFlag(ContactChattingType.ContactsChattingItemViewHolder holder, @DrawableRes int resId) {
        holder.sendFailed.setVisibility(View.VISIBLE);
        holder.sendFailed.setImageResource(resId);
        holder.sendFailed.setTag(holder);
        holder.sendFailed.setOnClickListener(this);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.sendFailed.getLayoutParams();
        layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
        layoutParams.addRule(RelativeLayout.LEFT_OF, holder.mViewContainer.getId());
        layoutParams.rightMargin = DP_8 - DP_52;
        holder.sendFailed.setLayoutParams(layoutParams);
    }

    /**
     * Works only after a bind; the cancel marker set after showSendFlag makes the next tap call
     * onClickSendCancel.
     */
    public void showSendFlagCancel() {
        if (mBaseHolder == null) {
            return;
        }
        showSendFlag(mBaseHolder, R.drawable.ic_hermes_chat_item_send_cancel);
        mBaseHolder.sendFailed.setTag(R.drawable.ic_hermes_chat_item_send_cancel, TAG_CANCEL);
    }

    /**
     * Recall needs all of these: an own message, chat type 0, send time still inside the recall
     * window, a status that is neither failed nor sending, and an author id equal to the self id.
     */
    public boolean supportRecall() {
        if (!selfMessage()) {
            return false;
        }
        if (mMessage == null || mPresenterChat.getChatType() != 0) {
            return false;
        }
        // 消息是否过期
        if (HermesBizUtil.isOutOfRecallTime(mMessage.getSendTimeInMillisecond())) {
            return false;
        }
        ImMessage.SendStatus sendStatus = mMessage.getSendStatus();
        if (sendStatus == ImMessage.SendStatus._SEND_FAILED || sendStatus == ImMessage.SendStatus._SEND_ING) {
            return false;
        }
        return ImUtils.messageSentByMySelf(mMessage, mSelfAliId);
    }

    @Override
    public boolean supportDelete() {
        mPresenterChat.getChatType();
        return false;
    }

    /**
     * Tests the passed item, not this one. Reply is allowed only in chat type 0 and only for the
     * listed message kinds.
     */
    public boolean supportReply(ContactsChattingItem item) {
        return mPresenterChat.getChatType() == 0
                && (item instanceof TextChattingItem
                || item instanceof ReplyChattingItem
                || item instanceof ImageChattingItem
                || item instanceof VideoChattingItem
                || item instanceof StructChattingItem
                || item instanceof CloudDriveFileChattingItem);
    }

    /**
     * Forward is allowed for every chat type except 1, which isChatHistory treats as history; it
     * is false when there is no presenter.
     */
    public boolean supportForward() {
        return mPresenterChat != null &&
                mPresenterChat.getChatType() != 1;
    }

    // 是否支持举报
    public boolean supportRiskReport() {
        return false;
    }

    public boolean isChatHistory() {
        return mPresenterChat.getChatType() == 1;
    }

    public boolean isChatEvidence() {
        return mPresenterChat.getChatType() == 2;
    }


    /**
     * Only own messages can be local image or video placeholders.
     */
    public boolean isLocalSendingPlaceholder() {
        return mSelfMessage && HermesUtils.isLocalImageVideoPlaceholder(mMessage);
    }

    /**
     * The sender name needs a visible avatar and either history (type 1) or evidence (type 2)
     * mode.
     */
    public boolean isNeedShowSenderName() {
        return this.isNeedShowAvatar() && (this.isChatHistory() || this.isChatEvidence());
    }

    public boolean isNeedSowSendReadStatusText() {
        return !isChatHistory();
    }

    public final boolean selfMessage() {
        return this.mSelfMessage;
    }

    /**
     * In history viewed from the seller's account, any message not authored by the buyer counts as
     * sent, so it renders on the right even if another account wrote it. Example: self id equals
     * seller id and author differs from buyer id gives true. Otherwise it falls back to
     * mSelfMessage.
     */
    public boolean isSentMessage() {
        if (mChatContext != null && isChatHistory()) {
            String sellerId = mChatContext.getSellerAliId();
            boolean isSeller = mSelfAliId.equals(sellerId);
            if (isSeller) {
                String buyerId = mChatContext.getBuyerAliId();
                String senderId = mMessage.getAuthor().getAliId();
                return !TextUtils.equals(buyerId, senderId);
            }
        }
        return this.mSelfMessage;
    }

    public void setNeedShowAvatar(boolean needShowAvatar) {
        mShowAvatar = needShowAvatar;
    }

    /**
     * Puts the tag group below the given view, aligned to its right edge for own messages and its
     * left edge otherwise; 0 clears the other rule on reused params.
     */
    private void layoutTagGroup(View view, ContactChattingType.ContactsChattingItemViewHolder holder, boolean isMeSend) {
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.mLayoutTagGroup.getLayoutParams();
        layoutParams.addRule(RelativeLayout.BELOW, view.getId());
        if (isMeSend) {
            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, view.getId());
        } else {
            layoutParams.addRule(RelativeLayout.ALIGN_RIGHT, 0);
            layoutParams.addRule(RelativeLayout.ALIGN_LEFT, view.getId());
        }
    }

    /**
     * Missing params default to MATCH_PARENT width and WRAP_CONTENT height (-1, -2). Own content
     * aligns to the parent's right when the avatar is GONE, else left of the avatar, and keeps 52
     * dp on the left for the send flags. Incoming content sits right of the avatar with an 8 dp
     * left margin and a 24 dp (20 + 4) right margin.
     */
    private void layoutContentView(View contentView, ContactChattingType.ContactsChattingItemViewHolder holder, boolean isMeSend) {
        if (contentView == null) {
            return;
        }

        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentView.getLayoutParams();
        if (layoutParams == null) {
            layoutParams = new RelativeLayout.LayoutParams(-1, -2);
        }
        layoutParams.addRule(RelativeLayout.BELOW, R.id.id_sender_name_item_hermes_chatting);
        if (isMeSend) {
            layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            if (holder.avatar.getVisibility() == View.GONE) {
                layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            } else {
                layoutParams.addRule(RelativeLayout.LEFT_OF, R.id.id_avator_item_hermes_chatting);
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            }
            layoutParams.rightMargin = 0;
            layoutParams.leftMargin = DP_52;

        } else {
            layoutParams.addRule(RelativeLayout.LEFT_OF, 0);
            layoutParams.addRule(RelativeLayout.RIGHT_OF, R.id.id_avator_item_hermes_chatting);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            layoutParams.rightMargin = DP_20 + DP_4;
            layoutParams.leftMargin = DP_8;

        }

        contentView.setLayoutParams(layoutParams);
        // A negative resource id keeps the existing background.
        int res = getContentBg(isMeSend);
        if (res >= 0) {
            holder.view.setBackgroundResource(res);
        }
        clipCornersIfNeed(holder, isMeSend);
        onBindView(holder.view, this.mMessage, isMeSend);
    }

    /**
     * Corner clipping is opt-in through needClipCorners; own and incoming bubbles put the single
     * zero radius on different corners.
     */
    public void clipCornersIfNeed(ContactChattingType.ContactsChattingItemViewHolder holder, boolean isMeSend) {
        if (needClipCorners()) {
            float r = getDefaultCardRadius();
            if (isMeSend) {
                holder.mViewContainer.setRadius(r, r, 0.0f, r);
            } else {
                holder.mViewContainer.setRadius(0.0f, r, r, r);
            }
        }
    }

    public int getContentBg(boolean isSelf) {
        return isSelf ? getDefaultSendBgRes() : getDefaultRecBgRes();
    }

    public boolean needClipCorners() {
        return false;
    }

    /**
     * Resets the avatar margins and pins it to the parent's right or left edge. It then positions
     * or hides the sender name beside the avatar. The profile comes from the account info only for
     * a true own message. A right-side message from another author (history case) uses the message
     * author.
     */
    private void bindAuthorInfo(ContactChattingType.ContactsChattingItemViewHolder holder, boolean isMeSend) {
        RelativeLayout.LayoutParams avatarParams = (RelativeLayout.LayoutParams) holder.avatar.getLayoutParams();
        avatarParams.setMargins(0, 0, 0, 0);
        if (isMeSend) {
            avatarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
            avatarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        } else {
            avatarParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            avatarParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        }
        if (this.isNeedShowSenderName()) {
            RelativeLayout.LayoutParams nameParams = (RelativeLayout.LayoutParams) holder.senderName.getLayoutParams();
            nameParams.addRule(RelativeLayout.ALIGN_TOP, holder.avatar.getId());
            nameParams.bottomMargin = DP_4;
            if (isMeSend) {
                nameParams.addRule(RelativeLayout.LEFT_OF, R.id.id_avator_item_hermes_chatting);
                nameParams.addRule(RelativeLayout.RIGHT_OF, 0);
                nameParams.leftMargin = DP_52;
                nameParams.rightMargin = DP_8;
            } else {
                nameParams.addRule(RelativeLayout.LEFT_OF, 0);
                nameParams.addRule(RelativeLayout.RIGHT_OF, R.id.id_avator_item_hermes_chatting);
                nameParams.leftMargin = DP_8;
                nameParams.rightMargin = DP_52;
            }
            holder.senderName.setVisibility(View.VISIBLE);
        } else {
            holder.senderName.setVisibility(View.GONE);
        }
        if (isMeSend) {
            if (this.mSelfMessage) {
                setMyselfProfile(holder);
            } else {
                setOthersProfile(holder, isMeSend);
            }
        } else {
            setOthersProfile(holder, isMeSend);
        }
    }

    /**
     * Does nothing when the avatar is hidden. Right-side messages from others show the author's
     * origin name, while incoming ones show the display name.
     */
    public void setOthersProfile(ContactChattingType.ContactsChattingItemViewHolder holder, boolean isMeSend) {
        if (holder.avatar.getVisibility() != View.VISIBLE) {
            return;
        }

        if (this.mMessage.getAuthor() == null) {
            holder.avatar.loadAvatar(null, null);
            if (holder.senderName.getVisibility() == View.VISIBLE) {
                holder.senderName.setText("");
            }
        } else {
            String userAliasName = isMeSend ? mMessage.getAuthor().getOriginName() : mMessage.getAuthor().getDisplayName();
            ImUserProfile userProfile = mMessage.getAuthor().getUserProfile();
            holder.avatar.loadAvatar(userProfile.getAvatar(), userAliasName);
            if (holder.senderName.getVisibility() == View.VISIBLE) {
                holder.senderName.setText(userAliasName);
            }
        }
    }

    /**
     * The name is "first last" only when the first name is non-empty; for example "Ann" with an
     * empty last name gives "Ann ", and an empty first name gives "".
     */
    private void setMyselfProfile(ContactChattingType.ContactsChattingItemViewHolder holder) {
        if (holder.avatar.getVisibility() != View.VISIBLE) {
            return;
        }
        AccountInfo accountInfo = MemberInterface.getInstance().getAccountInfo();
        if (accountInfo == null) {
            holder.avatar.loadAvatar(null, null);
            if (holder.senderName.getVisibility() == View.VISIBLE) {
                holder.senderName.setText(null);
            }
        } else {
            holder.avatar.loadAvatar(accountInfo.portraitPath, accountInfo.firstName);
            if (holder.senderName.getVisibility() == View.VISIBLE) {
                holder.senderName.setText(TextUtils.isEmpty(accountInfo.firstName) ? "" : (accountInfo.firstName + " " + (TextUtils.isEmpty(accountInfo.lastName) ? "" : accountInfo.lastName)));
            }
        }
    }

    @Override
    public void deleteMessage() {
        if (!supportDelete()) {
            return;
        }
        AccioConfirmDialog dialog = new AccioConfirmDialog(mContext);
        dialog.setDialogTitle(mContext.getString(R.string.aliwx_del_message));
        dialog.setPositiveText(mContext.getString(R.string.common_ok));
        dialog.setNegativeText(mContext.getString(R.string.common_cancel));
        dialog.setOnDialogClickListener(which -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                ImEngine.withAliId(mSelfAliId)
                        .getImMessageService()
                        .deleteMessage(mMessage, new ImCallback() {

                            @Override
                            public void onError(Throwable throwable, String s) {
                            }

                            @Override
                            public void onSuccess(@Nullable Object obj) {
                                DeletedMsgHolder.getInstance().pushMsg(mMessage);
                                TrackMap trackMap = new TrackMap("msgId", mMessage.getId())
                                        .addMap("content", mMessage.getMessageElement().content());
                                BusinessTrackInterface.getInstance().trackEventWithParams(mPageTrackInfo, "DeleteMessage", trackMap);
                                ImUtils.monitorUT("ImChatDeleteMsgMonitor", trackMap);
                            }
                        });
            }
        });
        dialog.show();
    }

    /**
     * Outside the recall window it shows a toast and returns before tracking. Otherwise the recall
     * is sent with no callback and tracked at once, whatever its outcome.
     */
    public void recall() {
        if (mMessage == null) {
            return;
        }
        long sendTimeInMillisecond = mMessage.getSendTimeInMillisecond();
        if (HermesBizUtil.isOutOfRecallTime(sendTimeInMillisecond)) {
            ToastHelper.showToast(SourcingBase.getInstance().getApplicationContext(), R.string.atm_recall_msg_limit);
            return;
        } else {
            ImEngine.withAliId(mSelfAliId)
                    .getImMessageService()
                    .recallMessage(mMessage, null);
        }
        trackRecallEvent();
    }

    /**
     * Hides the failure flag first, then resends the same message object through the presenter
     * with a trace marked "onClickResend".
     */
    public void onClickResend(ContactChattingType.ContactsChattingItemViewHolder holder) {
        this.hideSendFailed(holder);
        this.mPresenterChat.sendMessage(
                this.mMessage,
                null,
                ImTrace.createFullTrackFrom("onClickResend"));
    }

    /**
     * 点击取消发送，默认不处理
     */
    public void onClickSendCancel(ContactChattingType.ContactsChattingItemViewHolder holder) {

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.id_flag_item_hermes_chatting) {
            ContactChattingType.ContactsChattingItemViewHolder holder = (ContactChattingType.ContactsChattingItemViewHolder) v.getTag();
            if (TAG_CANCEL.equals(v.getTag(R.drawable.ic_hermes_chat_item_send_cancel))) {
                onClickSendCancel(holder);
            } else {
                showReSendDialog(holder);
            }
        } else if (id == R.id.id_avator_item_hermes_chatting) {
            if (this.isSentMessage()) {
                getBusinessTrackInterface().trackEvent(mPageTrackInfo, "Selfface");
                return;
            }
            if (ImBizProvider.getInstance().getChatActionService() != null) {
                ImBizProvider.getInstance().getChatActionService().onChatProfileAction(mContext, buildOpenProfileParam());
            } else if (HermesAtmUtils.isSelfLocalCardSendAsTarget(mMessage)) {
                new ChatCoreParam.Builder()
                        .targetAliId(mPresenterChat.getTargetAliId())
                        .chatToken(mPresenterChat.getChatToken())
                        .targetLoginId(mPresenterChat.getTargetLoginId())
                        .conversationId(mPresenterChat.getConversationId())
                        .fromPage(getFromPageForNextFromChatting())
                        .fromBizType("chatAvatar")
                        .build();
            }

            getBusinessTrackInterface().trackEvent(mPageTrackInfo, "Face");
        }
    }

    /**
     * Reads the message author without a null check, so it expects the author to be set.
     */
    @NonNull
    public ChatCoreParam buildOpenProfileParam() {
        return new ChatCoreParam.Builder()
                .selfAliId(mPresenterChat.getSelfAliId())
                .targetAliId(mMessage.getAuthor().getAliId())
                .targetLoginId(mMessage.getAuthor().getLoginId())
                .conversationId(mPresenterChat.getConversationId())
                .chatToken(mPresenterChat.getChatToken())
                .fromPage(getFromPageForNextFromChatting())
                .fromBizType("chatAvatar")
                .build();
    }

    @NonNull
    public String getFromPageForNextFromChatting() {
        int chatType = mPresenterChat.getChatType();
        switch (chatType) {
            case 0:
                return "Chat";
            case 1:
                return "chatHistory";
            case 2:
                return "chatEvidence";
            case 4:
                return "chatEva";
            default:
                return "Chat";
        }
    }

    /**
     * The progress bar is shown before the resend only if isNeedShowProgressBar already holds at
     * the moment of confirmation.
     */
    private void showReSendDialog(ContactChattingType.ContactsChattingItemViewHolder holder) {
        AccioConfirmDialog mReSendDialog = new AccioConfirmDialog(mContext);
        mReSendDialog.setContent(mContext.getString(R.string.messenger_chat_Resend));
        mReSendDialog.setPositiveText(mContext.getString(R.string.messenger_chat_option_Resend));
        mReSendDialog.setNegativeText(mContext.getString(R.string.messenger_chat_option_Cancel));
        mReSendDialog.setOnDialogClickListener(which -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (isNeedShowProgressBar()) {
                    showProgressBar(holder);
                }
                onClickResend(holder);
            }
        });
        mReSendDialog.show();
    }

    /**
     * Waits 1000 ms and re-checks the status, so sends that finish quickly never flash the bar.
     * Own local image messages show it even when not in the sending state. It uses the same
     * negative margin as the send flag, so the bar also ends 8 dp left of own content.
     */
    private void showProgressBar(ContactChattingType.ContactsChattingItemViewHolder holder) {
        holder.progressBar.postDelayed(() -> {
            if (this.mMessage.getSendStatus() != ImMessage.SendStatus._SEND_ING &&
                    !(mSelfMessage &&
                            mMessage.isLocalMsg() &&
                            mMessage.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_IMAGE)
            ) {
                return;
            }
            holder.progressBar.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) holder.progressBar.getLayoutParams();
            layoutParams.addRule(RelativeLayout.RIGHT_OF, 0);
            layoutParams.addRule(RelativeLayout.LEFT_OF, holder.mViewContainer.getId());
            layoutParams.rightMargin = DP_8 - DP_52;
            holder.progressBar.setLayoutParams(layoutParams);
        }, 1000);
    }

    /**
     * The action name is the lowercased type name after "_type_". For example _TYPE_IMAGE becomes
     * "_type_image", which splits into ["", "image"] and gives "image". Any exception leaves it as
     * "".
     */
    private void trackRecallEvent() {
        if (mPageTrackInfo != null && mMessage.getMessageElement() != null && mMessage.getMessageElement().getType() != null) {
            String typeName = mMessage.getMessageElement().getType().name();
            String actionName = "";
            if (!TextUtils.isEmpty(typeName)) {
                try {
                    String[] split = typeName.toLowerCase(Locale.ENGLISH).split("_type_");
                    if (split.length > 0) {
                        actionName = split[1];
                    }
                } catch (Exception ignored) {
                }
            }
            TrackMap trackMap = new TrackMap("type", actionName);
            getBusinessTrackInterface().trackEventWithParams(mPageTrackInfo, "Recall", trackMap);
        }
    }

    /**
     * A no-op hook that the upload observer calls for matching events; subclasses with uploads
     * override it.
     */
    public void handleUploadStateChanged(Intent intent, String msgId, String tempId, int progress, int status) {
    }

    // 注册上传状态监听
    public void registerUploadStateObserver() {
        // The observer matches on either the server id or the client temp id, so events that
        // arrive before the message gets its final id still reach this item.
        if (mPresenterChat != null && mUploadStateObserver == null) {
            mUploadStateObserver = (intent, messageId, tempId, progress, status) -> {
                if (mMessage == null) {
                    return;
                }
                String originMessageId = mMessage.getId();
                String origTempId = mMessage.getClientId();
                if (TextUtils.equals(originMessageId, messageId) ||
                        TextUtils.equals(origTempId, tempId)
                ) {
                    handleUploadStateChanged(intent, messageId, tempId, progress, status);
                }
            };
            mPresenterChat.addUploadStateObserver(mUploadStateObserver);
        }
    }

    /**
     * Must pair with registerUploadStateObserver; clearing the field lets a later register add a
     * fresh observer.
     */
    public void unregisterUploadStateObserver() {
        if (mPresenterChat != null && mUploadStateObserver != null) {
            mPresenterChat.removeUploadStateObserver(mUploadStateObserver);
            mUploadStateObserver = null;
        }
    }

    @Nullable
    public View getAvatar() {
        if (mBaseHolder != null) {
            return mBaseHolder.avatar;
        }
        return null;
    }

    /**
     * Flips the stored "time" flag and animates the label height over 300 ms. The text is filled
     * only when showing, because hiding animates the existing text away.
     */
    public void toggleTime() {
        if (mBaseHolder == null) {
            return;
        }
        final ValueAnimator animator;
        Map<String, String> localExtra = mMessage.getMessageElement().getLocalExtra();
        if ("show".equals(localExtra.get("time"))) {
            localExtra.put("time", "hide");
            animator = ValueAnimator.ofInt(timeHeight, 0);
        } else {
            localExtra.put("time", "show");
            animator = ValueAnimator.ofInt(0, timeHeight);
            mBaseHolder.time.setText(DateUtil.formatRelativeWithTime(this.mMessage.getSendTimeInMillisecond(), mContext));
        }
        final ViewGroup.LayoutParams layoutParams = mBaseHolder.time.getLayoutParams();
        animator.setDuration(300);
        animator.addUpdateListener(animation -> {
            layoutParams.height = (int) animation.getAnimatedValue();
            mBaseHolder.time.requestLayout();
        });
        animator.start();
    }

    /**
     * Marks the given message read in the presenter's current conversation with no callback, so
     * failures are not reported here.
     */
    public void markMsgReadStatus(ImMessage message) {
        ImEngine.withAliId(mSelfAliId)
                .getImMessageService()
                .markMessageRead(mPresenterChat.getConversationId(), message, null);
    }

    public void markMsgReadStatus() {
        markMsgReadStatus(this.mMessage);
    }
}
