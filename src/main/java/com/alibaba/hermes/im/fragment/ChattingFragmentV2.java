package com.alibaba.hermes.im.fragment;

import android.alibaba.hermesbase.pojo.IMFeedbackChatMsg;
import android.alibaba.hermesbase.pojo.IMFeedbackMessageInfo;
import android.alibaba.image.base.ImageRouteInterface;
import android.alibaba.image.sdk.pojo.ImageVideoItem;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.member.sdk.pojo.ContactInfo;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.fragment.MaterialParentBaseFragment;
import android.alibaba.support.base.model.IMTAOrderMessage;
import android.alibaba.support.base.model.IMTAOrderMessageInfo;
import android.alibaba.support.base.model.IMWholesaleMessage;
import android.alibaba.support.base.model.ImQuoteMessage;
import android.alibaba.support.base.model.ImWholesaleMessageInfo;
import android.alibaba.support.func.AFunc;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.bus.route.annotation.Param;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galnetra.android.app.R;
import com.alibaba.android.intl.imbase.chat.ChatDelegate;
import com.alibaba.android.intl.imbase.chat.event.IMEventCenter;
import com.alibaba.android.intl.teldrassil.base.FlutterInterface;
import com.alibaba.android.intl.teldrassil.base.inter.FlutterRouterResponse;
import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.AliSourcingHermesRouteImpl;
import com.alibaba.hermes.im.ChattingActivityV2;
import com.alibaba.hermes.im.adapter.ChatAdapter;
import com.alibaba.hermes.im.businesssupport.ChatLifecycleEventManager;
import com.alibaba.hermes.im.control.IInputPluginView;
import com.alibaba.hermes.im.control.InputView;
import com.alibaba.hermes.im.control.InputView3;
import com.alibaba.hermes.im.control.reply.ReplyControl;
import com.alibaba.hermes.im.control.translate.TranslateManagerFactory;
import com.alibaba.hermes.im.control.translate.dialog.TranslateOpenGuideDialog;
import com.alibaba.hermes.im.control.translate.utils.TranslateCacheManager;
import com.alibaba.hermes.im.control.translate.utils.TranslateUtil;
import com.alibaba.hermes.im.conversation.ChatPerformanceManager;
import com.alibaba.hermes.im.conversation.ConversationRelationManager;
import com.alibaba.hermes.im.login.ImLoginFailedTipsView;
import com.alibaba.hermes.im.model.ChattingMultiItem;
import com.alibaba.hermes.im.model.HermesCustomMessage;
import com.alibaba.hermes.im.model.IMFeedbackFloatChatMsg;
import com.alibaba.hermes.im.model.LatestChatRelation;
import com.alibaba.hermes.im.model.impl.ContactsChattingItem;
import com.alibaba.hermes.im.model.impl.ImageWithReplyChattingItem;
import com.alibaba.hermes.im.model.impl.ImageWithReplyWithTranslateChattingItem;
import com.alibaba.hermes.im.model.impl.StructChattingItem;
import com.alibaba.hermes.im.model.impl.TextChattingItem;
import com.alibaba.hermes.im.model.impl.TextSendTranslateChatItem;
import com.alibaba.hermes.im.model.impl.TextWithReplyChattingItem;
import com.alibaba.hermes.im.model.impl.TextWithReplyWithTranslateChattingItem;
import com.alibaba.hermes.im.model.impl.TextWithTranslateChattingItem;
import com.alibaba.hermes.im.model.impl.TimeChattingItem;
import com.alibaba.hermes.im.model.impl.VideoWithReplyChattingItem;
import com.alibaba.hermes.im.model.impl.VideoWithReplyWithTranslateChattingItem;
import com.alibaba.hermes.im.model.impl.dynamic.DynamicCardDefaultChatItem;
import com.alibaba.hermes.im.model.impl.dynamic.DynamicCardMiddleChatItem;
import com.alibaba.hermes.im.model.impl.dynamic.event.DxCardBusinessEventFactory;
import com.alibaba.hermes.im.presenter.AbsChatViewer;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.hermes.im.presenter.PresenterChatImpl;
import com.alibaba.hermes.im.presenter.PresenterTranslate;
import com.alibaba.hermes.im.presenter.PresenterTranslateImpl;
import com.alibaba.hermes.im.sdk.biz.BizChat;
import com.alibaba.hermes.im.sdk.pojo.TradeProcess;
import com.alibaba.hermes.im.service.FloatCardService;
import com.alibaba.hermes.im.service.ImBizProvider;
import com.alibaba.hermes.im.util.AudioHelper;
import com.alibaba.hermes.im.util.ChattingPerformanceTrack;
import com.alibaba.hermes.im.util.ForwardUtil;
import com.alibaba.hermes.im.util.HermesBizUtil;
import com.alibaba.hermes.im.util.ImBizAbUtils;
import com.alibaba.hermes.im.util.ImSettingsUtils;
import com.alibaba.hermes.im.util.LocalizationStyleManager;
import com.alibaba.hermes.im.util.ScreenShotUtil;
import com.alibaba.hermes.im.view.ChattingRecyclerView;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.api.BizBusinessCard;
import com.alibaba.im.common.api.pojo.ApiTokenParam;
import com.alibaba.im.common.card.CardParseManager;
import com.alibaba.im.common.message.ChatContext;
import com.alibaba.im.common.message.ForwardMessage;
import com.alibaba.im.common.message.ImMsgInfo;
import com.alibaba.im.common.message.ImSendCallback;
import com.alibaba.im.common.message.MediaAsset;
import com.alibaba.im.common.message.MessageSendCallback;
import com.alibaba.im.common.model.card.CardParam;
import com.alibaba.im.common.model.card.DynamicBizCardPreview;
import com.alibaba.im.common.model.card.FbBizCard;
import com.alibaba.im.common.model.card.FbCardWrapper;
import com.alibaba.im.common.model.im.ChatSearchArgs;
import com.alibaba.im.common.model.im.IcbuMessageExtraInfo;
import com.alibaba.im.common.model.im.MsgSceneInfo;
import com.alibaba.im.common.model.media.FileChooserItem;
import com.alibaba.im.common.model.translate.TranslateInfo;
import com.alibaba.im.common.model.translate.TranslateResultWrapper;
import com.alibaba.im.common.presenter.Forward;
import com.alibaba.im.common.presenter.PresenterBusinessCard;
import com.alibaba.im.common.utils.AtmFileUtils;
import com.alibaba.im.common.utils.BusinessCardUtil;
import com.alibaba.im.common.utils.HermesAtmUtils;
import com.alibaba.im.common.utils.HermesUtils;
import com.alibaba.im.common.utils.ImIdHelper;
import com.alibaba.im.common.utils.ImTrace;
import com.alibaba.im.common.utils.UrlCardUtil;
import com.alibaba.im.common.view.FreeBlockCardView;
import com.alibaba.intl.android.graphics.resizelayout.ResizeLinearLayout;
import com.alibaba.intl.android.kpswitch.widget.KPSwitchPanelFrameLayout;
import com.alibaba.intl.android.material.recyclerview.listener.OnItemClickListener;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.newcontact.NewContactManager;
import com.alibaba.openatm.ImConstants;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.callback.ImConnectionListener;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImMessageElement;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.openim.model.IMsgStructElement;
import com.alibaba.openatm.openim.model.InputContent;
import com.alibaba.openatm.util.ImAbUtils;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;
import com.alibaba.openatm.util.MessageUtils;
import com.taobao.android.dinamicx.widget.DXWidgetNode;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;

import unnamed.ColorHelper;
import unnamed.DateUtil;
import unnamed.DisplayMetricsUtil;
import unnamed.ExecutorRegistry;
import unnamed.PreferenceHelper;
import unnamed.ToastHelper;
import unnamed.TranslateGuideHelper;
import unnamed.ViewLoadStateHelper;

/**
 * Implements many listener interfaces so the fragment can register itself directly: with the
 * translate presenter, business card presenter and card parse manager (removed again in
 * onDestroyView), with the login service's connection listeners (removed in destroyChatContext),
 * and as the input view's send, resize, translate and keyboard callbacks.
 */
public class ChattingFragmentV2 extends MaterialParentBaseFragment implements SwipeRefreshLayout.OnRefreshListener, OnItemClickListener, ImSendCallback,
        InputView.OnResizeChangeListener, InputView.OnInputTranslateListener, PresenterTranslate.OnTranslateUpdateListener, PresenterTranslate.OnTranslateConfigChangeListener,
        PresenterBusinessCard.BusinessCardViewer, ImConnectionListener, KPSwitchPanelFrameLayout.OnKeyboardChangeListener, Forward, ChatDelegate {

    private final static String TAG = "ChattingFragment";

    /**
     * Extra key looked up in shouldHideAiAutoReplyBar, first among the intent extras and then as a
     * query parameter of the intent's data URI.
     */
    private static final String KEY_HIDE_AI_AUTO_REPLY_BAR = "hideAiAutoReplyBar";

    @Param(name = "_default_msg")
    /* package */ String mDefaultMsg;

    /**
     * Accepts either of two keys. The value is copied onto every outgoing message info and into
     * the input view; "exhibition" opens the business card panel after the first load, and
     * "logisticsSolution" together with from-page "buyer_logistics" selects the logistics reply
     * card.
     */
    @Param(name = {"bizType", "fromBizType"})
    /* package */String mBizType;

    /**
     * Scopes every conversation-service call made here. An id that fails ImUtils.paasConversation
     * is only reported in onCreate and not rejected, but it stops the reload that otherwise
     * happens when the keyboard opens.
     */
    @Param(name = "_conversationId")
    /* package */String mConversationId;

    /**
     * When set, it selects the product reply card in requestReplyBizCard, enables
     * autoSendProductCard, and is copied as "productId" into the local extra of text and
     * float-card sends.
     */
    @Param(name = "_product_id")
    /* package */ String mProductId;

    /**
     * Stored by newInstance only when ChatSearchArgs.isValid accepts it, so an invalid value
     * leaves the page out of locate mode. In locate mode the list is not scrolled to the bottom,
     * the first load highlights the target message, and scrolling toward the end pages in newer
     * messages.
     */
    @Param(name = "searchArgs")
    /* package */ ChatSearchArgs mSearchArgs;

    /**
     * Shows the not-logged-in tips bar and is also used to start an IM login from onRefresh and
     * checkLoginFailedBeforeSendMsg.
     */
    private ImLoginFailedTipsView mImLoginTipsView;

    /**
     * When either self id is missing, onCreate derives it from the other one through
     * MemberInterface and falls back to the current account.
     */
    @Param(name = "_self_id")
    /* package */ String mSelfLoginId;
    /**
     * Selects the ImEngine instance for every service call; if it is still empty after the
     * fallbacks, onCreate finishes the activity and returns before any presenter is created.
     */
    @Param(name = "_self_aliId")
    /* package */ String mSelfAliId;
    /**
     * The inner ChatMessageViewer handed to the chat presenter; the fragment also uses it to
     * rebuild single items after translation or rate-card updates.
     */
    private AbsChatViewer mAbsChatViewer;
    private View mFragmentView;
    private OnLoadCallback mOnLoadCallback;
    /**
     * Main-looper handler for every posted and delayed task here; onDestroy removes all of its
     * callbacks, so work that has not yet run is dropped.
     */
    final Handler mUiHandler = new Handler(Looper.getMainLooper());
    /**
     * When true, updateFloatMainLayoutVisible and updateFloatCard return without touching the
     * float card views.
     */
    boolean mShowFloatMeetingEntrance = false;
    /**
     * Makes destroyChatContext run its teardown at most once.
     */
    private boolean mDestroyCalled = false;
    /**
     * Set from the activity's keyboard listener; when true, updateFloatMainLayoutVisible hides the
     * float card layout.
     */
    public boolean mImeActive = false;
    /**
     * Set through onResizeChatCard; like mImeActive, it hides the float card layout while true.
     */
    public boolean mCardActive = false;
    /**
     * Set when the resize listener sees the layout shrink by more than a quarter of the screen
     * height; the next drag of the list hides the input controls and clears it.
     */
    private boolean mContentCollapsed;
    /**
     * True from a drag that started while the content was collapsed until the next idle state;
     * only then are chat images resumed, matching the pause done at drag start.
     */
    private boolean IsScrolling;
    /**
     * Holds the single translate guide dialog; any previous instance is dismissed before a new one
     * is created, so two guides are never stacked.
     */
    private TranslateOpenGuideDialog mOpenGuideDialog;
    /**
     * Blocks a second loadNewMessages call from the scroll listener until showChatItems clears it.
     */
    private boolean isNewMsgLoading = false;
    /**
     * Cleared when a load of newer messages returns as many items as before or when a load returns
     * nothing; the scroll listener then stops asking for newer messages.
     */
    private boolean hasMoreNewMsg = true;
    /**
     * Reset to true on each pull-to-refresh and cleared when a load leaves the item count
     * unchanged; addNoMoreHistoryHint does nothing while it is true.
     */
    private boolean hasMoreOldMsg = true;
    /**
     * Set when a pull-to-refresh happens while logged out; onReConnected then runs the postponed
     * loadMoreMessage instead of a plain reload.
     */
    private boolean mLoadMoreActionHold;
    /**
     * Set by addLocalWelcomeMessage so the delayed welcome check does not add a second welcome
     * message.
     */
    private boolean mHasAddLocalWelcomeMessage;
    /**
     * Makes addLocalWelcomeMessageIfFirstChat run its check only once per fragment.
     */
    private boolean mEnteredAddLocalWelcomeMessage;

    /**
     * Lazily built scene info; it is cached only when the RFQ builder returns non-null, otherwise
     * getMsgExtraScene recomputes the fallbacks on every call.
     */
    private MsgSceneInfo mMsgExtraScene;
    /**
     * Source of the company id and the fallback for the target ali id.
     */
    private ContactInfo mTargetContactInfo;
    private boolean mIsAutoFillPostOrderDraft;
    /**
     * Written from the background job in getLatestChatRelationEvent, so it stays null until that
     * job has run.
     */
    private LatestChatRelation mLatestChatRelation;
    /**
     * Limits autoSendProductCard to one product card per fragment.
     */
    private boolean mSendHookMessageByNewChannel;
    /**
     * One-shot flag: updateTmPassCacheIfNeeded calls the callback only the first time a reason
     * arrives.
     */
    private boolean needUpdateTmPassCache = true;
    private TmPassCacheUpdateCallBack mTmPassCacheUpdateCallBack;
    /**
     * Starts false, so new messages are not counted until checkIfNeedSendRateSupplierCard has
     * counted the history; checkABNum keeps it true only while the threshold is still unreached.
     */
    private boolean mNeedCheckABNum = false;
    /**
     * Counts of non-system messages from self and from the other side, first taken from up to 100
     * previous messages and then incremented per new message while mNeedCheckABNum is true.
     */
    int mSelfMsgCount = 0;
    int mSupplierMsgCount = 0;

    /**
     * When empty, getChatToken falls back to the chat presenter's token.
     */
    @Param(name = "chatToken")
    /* package */ String mChatToken;

    /**
     * Filled lazily from the contact info by getTargetAliId. registerLocalBroadcastReceiver,
     * addLocalWelcomeMessage and the trade-process code read this field directly, so they see
     * whatever it holds at that moment, possibly null.
     */
    @Param(name = "_target_aliId")
    /* package */String mTargetAliId;

    /**
     * When true and an ext message is present, initFloatLayoutAfterCheckBlock sends the ext card
     * at once instead of showing it as a float card.
     */
    @Param(name = "_auto_ext")
    /* package  */boolean mAutoSendCard;

    // 会话进来来源弹窗类型
    private static final int FLOAT_CARD_TYPE_KEY = R.id.id_float_card_type;

    /**
     * Copied into every outgoing message info and the input view; "feedback_success", "detail",
     * "buyer_logistics" and "product_detail" each change behavior elsewhere in this fragment.
     */
    @Param(name = "_from_page")
    /* package */String mFromPage;

    /**
     * JSON describing a card to send or show. It is parsed by initFloatLayoutAfterCheckBlock and
     * sendExtMessageByNewChannel, cleared after a successful send, and replaced by a result string
     * in onActivityResult.
     */
    @Param(name = "_ext_msg")
    /* package */String mExtMsg;

    /**
     * Filled lazily from the hosting ChattingActivityV2 by getTargetLoginId.
     */
    @Param(name = "_target_loginId")
    /* package */ String mTargetLoginId;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ChattingRecyclerView mRecyclerView;
    private BroadcastReceiver mLocalBroadcastReceiver;
    /* package */ InputView mInputView;
    private PresenterChat mPresenterChat;
    /* package */ PresenterTranslate mPresenterTranslate;
    private ChatAdapter mAdapter;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * Inflated at most once through inflateFloatCardViewStub, which also fills mFloatMainLayout
     * and mFloatCardView.
     */
    private ViewStub mFloatCardViewStub;
    private ViewGroup mFloatMainLayout;
    private FreeBlockCardView mFloatCardView;

    /**
     * Public no-argument constructor needed by the fragment framework when it recreates the
     * fragment; values arrive only through the argument bundle.
     */
    public ChattingFragmentV2() {

    }

    /**
     * Prefers the routed token and asks the presenter only when the route gave none; before
     * onCreate has created the presenter this can return null.
     */
    public String getChatToken() {
        if (TextUtils.isEmpty(mChatToken) && mPresenterChat != null) {
            return mPresenterChat.getChatToken();
        }

        return mChatToken;
    }


    /**
     * Returns the company id as a decimal string, or null while no contact info has been set.
     */
    @Nullable
    public String getCompanyId() {
        if (mTargetContactInfo != null) {
            return Long.toString(mTargetContactInfo.companyId);
        }
        return null;
    }
    /**
     * Builds a new target on each call, so sends pick up target ids resolved lazily after
     * onCreate.
     */
    @NonNull
    @Override
    public ImTarget getImTarget() {
        ImTarget imTarget = ImTarget.create(mSelfAliId, getTargetAliId(), mConversationId, getChatToken());
        imTarget.setSelfLoginId(mSelfLoginId).setTargetLoginId(getTargetLoginId());
        return imTarget;
    }

    public InputView getInputView() {
        return mInputView;
    }

    public LatestChatRelation getLatestChatRelation() {
        return mLatestChatRelation;
    }

    /**
     * Also pushes the new company id into the input view if it already exists; before that,
     * onCreateView picks the id up through getCompanyId in initBaseInfo.
     */
    public void setTargetContactInfo(ContactInfo targetContactInfo) {
        mTargetContactInfo = targetContactInfo;
        if (mInputView != null) {
            mInputView.setCompanyId(getCompanyId());
        }
    }

    public void setOnLoadCallback(OnLoadCallback callback) {
        this.mOnLoadCallback = callback;
    }

    public static ChattingFragmentV2 newInstance(String selfLoginId, String selfAliId, String conversationId, String defaultMsg, String productId, String extMsg, boolean autoSendCard, String fromPage, boolean sendBusinessCard, ChatSearchArgs searchArgs, String targetLoginId, String targetAliId, String chatToken) {
        ChattingFragmentV2 f = new ChattingFragmentV2();
        Bundle bundle = new Bundle();
        bundle.putString("_self_id", selfLoginId);
        bundle.putString("_self_aliId", selfAliId);
        bundle.putBoolean("_name_business_card_send", sendBusinessCard);
        bundle.putString("_conversationId", conversationId);
        bundle.putString("_target_loginId", targetLoginId);
        bundle.putString("_target_aliId", targetAliId);

        bundle.putString("_default_msg", defaultMsg);
        bundle.putString("_product_id", productId);
        bundle.putString("_ext_msg", extMsg);
        if (ChatSearchArgs.isValid(searchArgs)) {
            bundle.putParcelable("searchArgs", searchArgs);
        }

        // With the business-card flag and no ext message, a custom message of type "8" is written
        // as the ext message; sendExtMessageByNewChannel later turns that type into a business
        // card send. If serialization throws, the error is swallowed and the ext message stays as
        // passed.
        if (sendBusinessCard && TextUtils.isEmpty(extMsg)) {
            HermesCustomMessage chatMessage = new HermesCustomMessage();
            chatMessage.customInfoType = "8";
            try {
                bundle.putString("_ext_msg", JsonMapper.getJsonString(chatMessage));
            } catch (Exception e) {
            }
        }
        bundle.putBoolean("_auto_ext", autoSendCard);
        bundle.putString("_from_page", fromPage);
        bundle.putString("chatToken", chatToken);

        f.setArguments(bundle);
        return f;
    }

    public LinearLayoutManager getLayoutManager() {
        return mLinearLayoutManager;
    }

    /**
     * Created on first use and then shared by the viewer, the input view, dialogs and click
     * tracking.
     */
    @Override
    public PageTrackInfo getPageInfo() {
        if (mPageTrackInfo == null) {
            mPageTrackInfo = new PageTrackInfo("Chat", "");
        }
        return mPageTrackInfo;
    }

    @Nullable
    public String getProductId() {
        return mProductId;
    }

    /**
     * Caches the value taken from the contact info; while the contact info is absent it returns
     * null and tries again on the next call.
     */
    public String getTargetAliId() {
        if (!TextUtils.isEmpty(mTargetAliId)) {
            return mTargetAliId;
        }
        mTargetAliId = mTargetContactInfo != null ? mTargetContactInfo.aliId : null;
        return mTargetAliId;
    }

    /**
     * Works through the input view's default edit text; nothing happens when either is absent.
     */
    public void hideKeyboard() {
        IInputPluginView.OnChildInputViewAction inputViewAction = mInputView;
        if (inputViewAction != null) {
            EditText editText = inputViewAction.getDefaultEditText();
            if (editText != null) {
                HermesUtils.hideSoftInputAlways(editText);
            }
        }
    }

    /**
     * Looks up the conversation by id and asks HermesUtils whether it is in negotiation.
     */
    @Override
    public boolean isNegotiating() {
        return HermesUtils.isSANegotiating(ImEngine.withAliId(mSelfAliId).getImConversationService().findConversationById(mConversationId));
    }

    /**
     * On RESULT_OK, requests 9925, 9934 and 1001 are handled here alone and return early; 9935
     * first asks the presenter to modify the message and then, like every other code, falls
     * through to the input view. Any other result clears the "need_auto_send_card" preference,
     * which stops requestMyBusinessCardOnActivityResult from auto-sending a card, and still
     * forwards to the input view.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 9925) {
                String sendMsg = data.getStringExtra("");
                if (!TextUtils.isEmpty(sendMsg)) {
                    // The returned text replaces the ext message and the float layout is built
                    // again from it.
                    mExtMsg = sendMsg;
                    initFloatLayout();
                }
                return;
            }
            if (requestCode == 9934) {
                requestMyBusinessCardOnActivityResult(data);
                return;
            }
            if (requestCode == 1001) {
                ForwardUtil.forwardMsg(data);
                return;
            }
            if (requestCode == 9935 && mPresenterChat != null) {
                mPresenterChat.modifyMessage();
            }
            if (mInputView != null) {
                mInputView.onActivityResult(requestCode, resultCode, data);
            }
        } else {
            PreferenceHelper.putBoolean(getContext(), "need_auto_send_card", false);
            if (mInputView != null) {
                mInputView.onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Opens the forward page for the selected message.
     */
    @Override
    public void onCheckUser(ForwardMessage forwardMessage) {
        AliSourcingHermesRouteImpl.jumpToPageForward(getActivity(), forwardMessage);
    }

    /**
     * Binds to the event center, finishes the activity when there are no arguments, injects
     * parameters, resolves ids, registers listeners, builds the presenters, viewer and adapter,
     * and starts the first message load. The adapter is created here, before any view exists, so
     * onCreateView only has to attach it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        IMEventCenter.bindChat(this);

        if (getArguments() == null) {
            getActivity().finish();
            return;
        }

        // The white-screen probes are scheduled only when this flag returns false.
        if (!ImAbUtils.getChatLoadWhiteV2()) {
            // 监测白屏，1s触发
            trackContentWhite(1000);
            // 监测白屏，2s触发
            trackContentWhite(2 * 1000);
        }

        // Runs before the id fallbacks below, so routed values win over derived ones.
        ChattingFragmentV2ParamWorker.init(this);

        if (TextUtils.isEmpty(mSelfLoginId)) {
            mSelfLoginId = MemberInterface.getInstance().getLoginIdByAliId(mSelfAliId);
            if (TextUtils.isEmpty(mSelfLoginId)) {
                mSelfLoginId = MemberInterface.getInstance().getCurrentAccountLoginId();
            }
        }
        if (TextUtils.isEmpty(mSelfAliId)) {
            mSelfAliId = MemberInterface.getInstance().getAliIdByLoginId(mSelfLoginId);
            if (TextUtils.isEmpty(mSelfAliId)) {
                mSelfAliId = MemberInterface.getInstance().getCurrentAccountAliId();
            }

        }

        // Without a self ali id no IM service can be reached; the activity is finished and
        // onCreate returns before any presenter or adapter is created.
        if (TextUtils.isEmpty(mSelfAliId)) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            ImUtils.monitorUT("ChattingFragmentSelfIdError", new TrackMap("chatSchema", getChatActivityUrl()).addMap("", ImUtils.toTrackArgs(mSelfAliId)));
            return;
        }

        // An invalid conversation id is only reported; creation goes on.
        if (!ImUtils.paasConversation(mConversationId)) {
            ImUtils.monitorUT("ChattingFragmentCIdError", new TrackMap("chatSchema", getChatActivityUrl())
                    .addMap("", ImUtils.toTrackArgs(mSelfAliId))
                    .addMap("", ImUtils.toTrackArgs(mTargetAliId))
                    .addMap("", ImUtils.toTrackArgs(mConversationId)));
        }

        ImEngine.withAliId(mSelfAliId).getLoginService().registerConnectionListener(this);

        mPresenterTranslate = PresenterTranslateImpl.getInstance(mSelfAliId);
        mPresenterTranslate.addTranslateConfigChangeListener(this);
        mPresenterTranslate.addTranslateUpdateListener(this);

        PresenterBusinessCard presenterBusinessCard = PresenterBusinessCard.getInstance();
        presenterBusinessCard.setScene("chat");
        presenterBusinessCard.addBusinessCardViewer(this);
        CardParseManager.getInstance().setScene("chat")
                .addCardParseListener(this);

        // The viewer must exist before the presenter, which receives it as its view callback.
        mAbsChatViewer = new ChatMessageViewer(getActivity(), getPageInfo());
        mPresenterChat = new PresenterChatImpl(getActivity(), mAbsChatViewer, ChattingFragmentV2.this,
                mSelfLoginId, mSelfAliId, mConversationId, getTargetUser(), getTargetAliId(), getTargetLoginId(), mChatToken, mProductId);

        mPresenterChat.setChatType(0);
        mAdapter = new ChatAdapter(getActivity());
        mAdapter.setOnItemClickListener(this);

        // 首次加载消息
        loadChatMessage(new TrackFrom(ImConstants.TRACK_FROM_MSG_FIRST_LOAD));
        IMEventCenter.onPageCreated(getActivity(), mConversationId);

        // Shows the member guide 500ms after a page opened from "feedback_success"; onDestroy
        // cancels it if the page closes first.
        if ("feedback_success".equals(mFromPage)) {
            mUiHandler.postDelayed(() -> MemberInterface.getInstance().showGuideIfNeeded(getActivity(), null), 500);
        }
    }

    /**
     * Inflates the chat layout, attaches the adapter created in onCreate, installs the keyboard
     * resize and scroll listeners, wires the activity-owned input view to this fragment and its
     * presenters, and sets up the float layout and login tips.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mFragmentView = inflater.inflate(R.layout.fragment_hermes_im_chatting, container, false);
        mSwipeRefreshLayout = (SwipeRefreshLayout) mFragmentView.findViewById(R.id.id_refresh_view_frag_hermes_chatting);
        ResizeLinearLayout resizeLinearLayout = (ResizeLinearLayout) mFragmentView.findViewById(R.id.id_control_helper);
        int bgColor = LocalizationStyleManager.getInstance().getChatBgColor();
        // A color of 0 means the localization manager supplies none and the layout keeps its own
        // background.
        if (bgColor != 0) {
            resizeLinearLayout.setBackgroundColor(bgColor);
        }
        mRecyclerView = (ChattingRecyclerView) mFragmentView.findViewById(R.id.id_list_view_fragment_hermes_chatting);
        mInputView = (InputView) getActivity().findViewById(R.id.id_input_view_fragment_hermes_chatting);
        mFloatCardViewStub = (ViewStub) mFragmentView.findViewById(R.id.id_float_card_viewstub);
        mImLoginTipsView = (ImLoginFailedTipsView) mFragmentView.findViewById(R.id.id_login_tips_in_chatting);
        // With no item animator, item changes such as a translated text growing are applied
        // without animation.
        mRecyclerView.setItemAnimator(null);
        // Turns locate mode on in the list view; from then on isPageLocatingMessage reads this
        // view state until setSearchArgsLocated clears it.
        mRecyclerView.setIsLocatingMessage(isPageFromLocateScene());//启动消息定位
        autoScrollListKeepAIQuestionShow();
        resizeLinearLayout.setOnResizeListener((w, h, oldw, oldh) -> {
            // 键盘弹起 h < oldh
            if (w == oldw && oldh > h && oldh - h > DisplayMetricsUtil.getScreenHeight(getActivity()) / 4) {
                mContentCollapsed = true;
                scrollToBottom();
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(this);
        mSwipeRefreshLayout.setColorSchemeColors(ColorHelper.toColorArray(getResources().getColor(R.color.dpl_colorPrimary)));

        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(mLinearLayoutManager);

        mRecyclerView.setAdapter(mAdapter);

        final int touchSlop = ViewConfiguration.get(getActivity()).getScaledTouchSlop();
        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Settling after a fling counts as a layout change for the performance tracker, so
                // both its height-change and change timestamps move to now.
                if (newState == RecyclerView.SCROLL_STATE_SETTLING) {
                    long now = SystemClock.elapsedRealtime();
                    ChattingPerformanceTrack.getInstance().setLastHeightChangeTime(now);
                    ChattingPerformanceTrack.getInstance().setLastChangeTime(now);
                }

                // Only the first drag after the keyboard collapsed the content hides the input
                // controls; images are paused for the rest of that scroll.
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING && mContentCollapsed) {
                    mInputView.hideAllControl();
                    mContentCollapsed = false;
                    IsScrolling = true;
                    HermesBizUtil.pauseChatImage(recyclerView);
                } else if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    if (IsScrolling) {
                        HermesBizUtil.resumeChatImage(recyclerView);
                    }
                    IsScrolling = false;

                    checkIfNeedAutoTranslateVisibleReceivedItems(null);
                    markAndCheckMessagesReadStatus();
                }

            }

            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // 向上滚动，且滑动距离大于最小滑动距离
                if (dy >= 0 && dy >= touchSlop && !isNewMsgLoading && hasMoreNewMsg && isPageFromLocateScene()) {
                    int lastVisiblePosition = mLinearLayoutManager.findLastVisibleItemPosition();
                    // Triggers when one of the last two items is visible. Example: with 50 items,
                    // a last visible position of 48 is above 47, so newer messages are requested
                    // and the refresh spinner is shown.
                    if (lastVisiblePosition > mAdapter.getItemCount() - 3) {
                        mSwipeRefreshLayout.setRefreshing(true);
                        isNewMsgLoading = true;
                        mPresenterChat.loadNewMessages(); // 往下拉动
                    }
                }

            }

        });

        // The setters run before initBaseInfo so the input view already has its presenters and
        // listeners when it starts.
        mInputView.setOnSendCallback(this);
        mInputView.setPresenterChat(mPresenterChat);
        mInputView.setPresenterTranslate(mPresenterTranslate);
        mInputView.setOnKeyboardChangeListener(this);
        mInputView.setPageTrackInfo(getPageInfo());
        mInputView.setResizeChangeListener(this);

        mInputView.setOnInputTranslateListener(this);

        // Only InputView3 supports the auto-reply bar; its visibility comes from the route values
        // read in shouldHideAiAutoReplyBar.
        if (mInputView instanceof InputView3) {
            ((InputView3) mInputView).setHideAiAutoReplyBar(shouldHideAiAutoReplyBar());
        }

        mInputView.initBaseInfo(mSelfLoginId, mSelfAliId, mConversationId, getCompanyId(), mDefaultMsg, mFromPage);
        if (mInputView instanceof InputView3) {
            ((InputView3) mInputView).setOnSendInquiryClickCallback(source -> {
                PresenterChat presenterChat = mPresenterChat;
                if (presenterChat != null) {
                    presenterChat.handleSendInquiry(source);
                }
            });
        }
        // Starts with an asynchronous block check; the float card appears later only if the target
        // is not blocked.
        initFloatLayout();

        //未登录情况的提示
        mImLoginTipsView.setSelfInfo(mSelfAliId);
        mImLoginTipsView.setShowConnecting(false);
        mImLoginTipsView.setImTrackFrom("Chat");
        // When the tips bar appears, the list is scrolled by the bar's height so the messages it
        // covers move into view; the scroll is posted so the bar has been measured.
        mImLoginTipsView.setOnShowHideListener(toShow -> {
            if (toShow) {
                if (mRecyclerView != null) {
                    mRecyclerView.post(() -> {
                        if (ImLog.debug()) {
                            ImLog.eMsg(TAG, "onLoginTipsShow scrollBy=" + mImLoginTipsView.getHeight());
                        }
                        mRecyclerView.scrollBy(0, mImLoginTipsView.getHeight());
                    });
                }
            }
        });

        if (mInputView != null) {
            mInputView.setBizType(mBizType);
        }

        // Only ChattingActivityV2 reports the keyboard state. Opening it refreshes the float
        // layout visibility, reloads messages outside locate mode for valid conversations,
        // restarts the smart question countdown, and finally tells the input view.
        if (getActivity() instanceof  ChattingActivityV2) {
            ((ChattingActivityV2)getActivity()).setOnKeyboardListener((show, height) -> {
                mImeActive = show;
                updateFloatMainLayoutVisible();
                if (!isPageLocatingMessage() && show && ImUtils.paasConversation(mConversationId) ) {
                    loadChatMessage(new TrackFrom("ChatOnKeyboardChange"));
                }

                if(mImeActive && mPresenterChat != null ){
                    mPresenterChat.restartSmartQuestionCountDownIfNeeded();
                }
                getInputView().onKeyboardChanged(show);
            });
        }


        return this.mFragmentView;
    }

    /**
     * Returns false without an input view so the host handles the key event itself.
     */
    public boolean dispatchViewKeyEvent(KeyEvent event) {
        if (mInputView != null) {
            return mInputView.dispatchViewKeyEvent(event);
        }
        return false;
    }


    /**
     * Tears down the chat context once, drops pending handler tasks, clears the card view cache,
     * unregisters the local broadcast receiver and reports the page destroyed. A draft save that
     * onPause posted less than 200ms earlier is dropped with the other handler tasks.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyChatContext();
        mUiHandler.removeCallbacksAndMessages(null);
        PresenterBusinessCard.getInstance().clearFbBizCardViewCache();
        if (mLocalBroadcastReceiver != null) {
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mLocalBroadcastReceiver);
        }
        ChatLifecycleEventManager.onChatPageDestroy(mPresenterChat);
        IMEventCenter.onPageDestroyed(mConversationId);
    }


    /**
     * Removes the viewer and translate listeners registered in onCreate and destroys the
     * activity-owned input view together with this fragment's view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        PresenterBusinessCard.getInstance().removeBusinessCardViewer(this);
        CardParseManager.getInstance().removeCardParseListener(this);
        if (null != mPresenterTranslate) {
            mPresenterTranslate.removeTranslateConfigChangeListener(this);
            mPresenterTranslate.removeTranslateUpdateListener(this);
        }
        mInputView.destroy();

    }

    /**
     * No action here; recovery happens in onReConnected.
     */
    @Override
    public void onDisconnect(int errorCode, String errorMsg, int benignErrorCode) {
    }

    /**
     * Clearing the input deletes the stored draft; the delete result is ignored and false is
     * always returned.
     */
    @Override
    public boolean onEditText(String msg) {
        if (TextUtils.isEmpty(msg)) {
            ImCallback<Boolean> callback = new ImCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean success) {
                }

                @Override
                public void onError(Throwable e, String info) {
                }
            };
            ImEngine.withAliId(mSelfAliId).getImConversationService().deleteConversationDraft(mConversationId, callback);
        }
        return false;
    }

    /**
     * Item click handling belongs to the clicked item model; positions without an item are
     * ignored.
     */
    @Override
    public void onItemClick(View view, int position) {
        ChattingMultiItem<ImMessage> item = mAdapter.getItem(position);
        if (null != item) {
            item.onItemClick(view, position);
        }
    }

    /**
     * Dynamic default cards are excluded, so a long press on them returns false and the event
     * stays unconsumed.
     */
    @Override
    public boolean onItemLongClick(View view, int position) {
        ChattingMultiItem<ImMessage> item = mAdapter.getItem(position);
        if (null != item && !(item instanceof DynamicCardDefaultChatItem)) {
            item.onItemLongClick(view, position);
            return true;
        }
        return false;
    }

    @Override
    public void onKeyboardChange(boolean show) {
    }

    /**
     * The dialog is created on the main looper through the UI handler whatever thread calls this;
     * an old dialog is dismissed first, and a failure while dismissing is ignored so the new guide
     * still opens.
     */
    @Override
    public void onOpenReceiveAutoTranslateTip(String fromLanCode, String toLanCode) {
        if (null == mInputView) {
            return;
        }

        mUiHandler.post(() -> {
            if (null != mOpenGuideDialog) {
                try {
                    mOpenGuideDialog.dismiss();
                } catch (Throwable t) {

                }
            }

            mOpenGuideDialog = new TranslateOpenGuideDialog(getActivity());
            mOpenGuideDialog.setPageTrackInfo(getPageInfo());
            mOpenGuideDialog.show(mSelfAliId, fromLanCode, toLanCode, true, new ChattingFragmentV2.OnReceiveGuideDialogListener(fromLanCode, toLanCode));
        });
    }

    /**
     * The draft save is delayed 200ms and is not run if the handler is cleared in onDestroy first.
     */
    @Override
    public void onPause() {
        super.onPause();

        if (mImLoginTipsView != null) {
            mImLoginTipsView.setContextOnPause();
        }
        // 页面退到后台时保存输入草稿
        mUiHandler.postDelayed(this::saveInputDraftIfNeeded, 200);

        ChatLifecycleEventManager.onChatPagePause(mPresenterChat);

    }

    /**
     * Both buttons record that the receive-translate guide was shown; OK also turns on receive
     * translation and auto translation and stores the language pair shown in the dialog.
     */
    private class OnReceiveGuideDialogListener implements TranslateOpenGuideDialog.OnGuideDialogListener {

        private String mFromLanCode;
        private String mToLanCode;

        OnReceiveGuideDialogListener(String fromLanCode, String toLanCode) {
            mFromLanCode = fromLanCode;
            mToLanCode = toLanCode;
        }

        @Override
        public void onCancelClick() {

            TranslateUtil.setReceiveOpenGuideShow();
            TranslateGuideHelper.markGuideShown(SourcingBase.getInstance().getApplicationContext());
        }

        @Override
        public void onOkClick() {

            // The fragment may already be detached when the dialog button is pressed; then no
            // settings change and no toast is shown.
            if (getActivity() == null) {
                return;
            }

            TranslateManagerFactory.defaultManager(mSelfAliId).getTextTranslateManager().onReceiveTranslateEnableSet(true);
            TranslateManagerFactory.defaultManager(mSelfAliId).getTextTranslateManager().onReceiveAutoTranslateEnableSet(true);
            TranslateManagerFactory.defaultManager(mSelfAliId).getTextTranslateManager().onReceiveTranslateConfigSet(mFromLanCode, mToLanCode);

            ToastHelper.showToast(getActivity(), R.string.im_translation_received_opened_prompt);

            TranslateUtil.setReceiveOpenGuideShow();
            TranslateGuideHelper.markGuideShown(SourcingBase.getInstance().getApplicationContext());
        }
    }

    /**
     * Ignored while the activity is unavailable or the fragment detached. A refresh held while
     * offline becomes one loadMoreMessage and the hold is cleared; otherwise messages are reloaded
     * without search args.
     */
    @Override
    public void onReConnected(int connectionStatus) {
        if (!isActivityAvaiable() || isDetached()) {
            return;
        }

        if (mPresenterChat != null) {
            if (mLoadMoreActionHold) {
                mLoadMoreActionHold = false;
                mPresenterChat.loadMoreMessage();
            } else {
                mPresenterChat.loadMessage(null, new TrackFrom("ChatOnReConnected"));
            }
        }
    }

    @Override
    public void onReConnecting(int connectionStatus) {

    }

    /**
     * Only switching auto translation on triggers work; the visible received messages are
     * translated straight away.
     */
    @Override
    public void onReceiveAutoTranslateStateChanged(boolean enabled) {
        if (enabled) {
            translateVisibleMessages();
        }
    }

    /**
     * Pull-to-refresh loads older messages. While logged out the spinner stops at once, the
     * request is held for onReConnected and a login is started instead.
     */
    @Override
    public void onRefresh() {
        if (mImLoginTipsView != null && !ImEngine.withAliId(mSelfAliId).getLoginService().isLogin()) {
            mLoadMoreActionHold = true;
            mSwipeRefreshLayout.setRefreshing(false);
            mImLoginTipsView.loginIm(mSelfAliId, false, new TrackFrom("ChatRefresh"));
            return;
        }
        mLoadMoreActionHold = false;
        // Resetting this lets addNoMoreHistoryHint wait for the result of this load before
        // deciding that history has ended.
        hasMoreOldMsg = true;
        mPresenterChat.loadMoreMessage();
        BusinessTrackInterface.getInstance().trackClick(getPageInfo(), "Loadhistory");
    }

    @Override
    public void onResizeChatCard(boolean hasCard) {
        mCardActive = hasCard;
    }

    /**
     * Visible unread messages are marked read only once the adapter holds data; the auto-reply
     * status is refreshed only for InputView3.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mAdapter != null && mAdapter.getDataList() != null) {
            markAndCheckMessagesReadStatus();
        }
        if (mImLoginTipsView != null) {
            mImLoginTipsView.setContextOnResume();
        }

        HermesBizUtil.firebaseTrack(getActivity(), mProductId);
        ChatLifecycleEventManager.onChatPageResume(mPresenterChat);
        InputView inputView = getInputView();
        if (inputView instanceof InputView3) {
            InputView3 inputView3 = (InputView3) inputView;
            inputView3.refreshAutoReplyStatus();
        }
    }

    /**
     * Every item is rebound so layouts follow the new orientation.
     */
    @Override
    public void onScreenRotate(int rotate) {
        super.onScreenRotate(rotate);
        notifyDataSetChanged();
        ImUtils.monitorUT("ChatPageScreenRotateV837", new TrackMap("", mSelfAliId));
    }

    /**
     * Returns false when the avoid-list or login guard blocks the send and true once the message
     * is handed to the service; the outcome arrives later through onSendError or onSendSuccess.
     */
    @Override
    public boolean onSendAtMsg(List<IMsgStructElement> msg, @Nullable ImMsgInfo msgInfo) {
        if (!checkAndCompletionMsgInfo(msgInfo, "SendAtMsg")) {
            return false;
        }

        ImEngine.withAliId(mSelfAliId).getImMessageService().sendAtMsg(msg, getImTarget(), msgInfo, new MessageSendCallback() {
            @Override
            public void onSendMsgError(ImMessage sendMsg, Throwable e, String reason) {
                onSendError(sendMsg, msgInfo, e, reason, null);
            }

            @Override
            public void onSendMsgSuccess(ImMessage sendMsg) {
                onSendSuccess(sendMsg, msgInfo, null);
            }

        });

        return true;
    }

    /**
     * Card content is fetched asynchronously and then sent as a card string, so true is returned
     * before anything is sent.
     */
    @Override
    public boolean onSendCard(CardParam card) {
        asyncSendCard(card, null);
        return true;
    }

    @Override
    public boolean onSendProduct(String productId) {
        final CardParam card = new CardParam();
        // A product card is a CardParam of type 3 carrying the product id.
        card.mType = 3;
        card.mProductId = productId;
        onSendCard(card);
        return true;
    }

    /**
     * Text that is null or only whitespace, such as "  ", shows a toast and is rejected before any
     * tracking starts.
     */
    @Override
    public boolean onSendText(String msg, ImMsgInfo msgInfo) {
        if (msg == null || TextUtils.isEmpty(msg.trim())) {
            showToastMessage(R.string.msg_cannot_empty, Toast.LENGTH_SHORT);
            return false;
        }

        // 文本发送埋点
        ChatLifecycleEventManager.onTextMsgSendBegin(mPresenterChat, msg, msgInfo);

        return doSendText(msg, msgInfo, null);
    }

    @Override
    public void onSendTranslateMsgShow() {
        // The local tips message needs getString, so it is added only while attached to an
        // activity.
        if (getActivity() != null) {
            addSendTranslateTipsMessage();
        }
    }

    /**
     * Voice is sent with no result callback; guard failures are only tracked. Exceptions from the
     * service are reported and rethrown only in debug builds, so release builds continue.
     */
    @Override
    public void onSendVoice(final String filePath, final int voiceScence, long voiceSecond, String voiceText) {
        TrackFrom trackFrom = ImTrace.createFullTrackFrom("ChatSendVoice");
        if (ImSettingsUtils.checkAvoidSendImMessage(getTargetAliId())) {
            trackSendMsgBeforeError("sendVoiceAvoid", null, trackFrom);
            return;
        }
        if (checkLoginFailedBeforeSendMsg(trackFrom)) {
            trackSendMsgBeforeError("sendVoiceNoLogin", null, trackFrom);
            return;
        }
        IcbuMessageExtraInfo extra = HermesAtmUtils.addMsgSceneExtra(null, getMsgExtraScene());
        MediaAsset asset = MediaAsset.createAudio(filePath, voiceScence, voiceSecond);
        final ImMsgInfo imMsgInfo = new ImMsgInfo(trackFrom);
        imMsgInfo.setExtra(extra);
        imMsgInfo.setFromPage(mFromPage);
        imMsgInfo.setBizType(mBizType);
        try {
            ImEngine.withAliId(mSelfAliId).getImMessageService().sendAssets(asset, false, getImTarget(), imMsgInfo, null);
        } catch (Exception e) {
            ImUtils.monitorUT("ImMonitorSendMsgSendVoice", new TrackMap("", e.getMessage()).addMap("filePath", filePath).addMap(trackFrom));
            if (ImLog.debug()) {
                throw e;
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // 离开页面时，将未读数标记为已读
        markConversationMessagesReaded();

        ChatLifecycleEventManager.onChatPageStop(mPresenterChat);
    }

    /**
     * Only send-translate items sent by self are rebuilt; each replacement keeps its index, and
     * the list is rebound once at the end.
     */
    @Override
    public void onTranslateSourceToggle(boolean sourceMode) {

        if (!isActivityAvaiable()) {
            return;
        }
        List<ChattingMultiItem<ImMessage>> dataList = mAdapter.getDataList();
        if (dataList == null || dataList.isEmpty()) {
            return;
        }

        // 遍历更新 AdapterData
        for (int index = 0; index < dataList.size(); index++) {
            ChattingMultiItem item = dataList.get(index);
            if (item instanceof TextSendTranslateChatItem) {
                convertSendMessageToItem(dataList, item, index);
            }
        }
        notifyDataSetChanged();
    }

    /**
     * Finds the first text, reply, image, video or struct item whose message id matches, replaces
     * it with a freshly converted item that keeps the old avatar flag, refreshes that position,
     * scrolls it into view if needed and shows translation error tips.
     */
    @Override
    public void onTranslateUpdated(@NonNull ImMessage message, @Nullable TranslateResultWrapper wrapper) {
        if (!isActivityAvaiable()) {
            return;
        }

        ArrayList<ChattingMultiItem<ImMessage>> dataList = mAdapter.getDataList();
        if (dataList == null || dataList.isEmpty()) {
            return;
        }

        int size = dataList.size();
        // Stays 0 when nothing matches or the match is at index 0; then item 0 is refreshed and no
        // scroll follows.
        int lastVisibleChangePos = 0;
        // 遍历更新 AdapterData
        for (int index = 0; index < size; index++) {
            ChattingMultiItem<ImMessage> item = dataList.get(index);
            if (item instanceof TextChattingItem || item instanceof TextWithTranslateChattingItem
                    || item instanceof TextWithReplyChattingItem
                    || item instanceof ImageWithReplyChattingItem || item instanceof VideoWithReplyChattingItem
                    || item instanceof StructChattingItem) {

                ImMessage curMsg = item.getData();
                if (TextUtils.equals(message.getId(), curMsg.getId())) {
                    setShakeLastChangeTime(item);

                    ChattingMultiItem updateItem = mAbsChatViewer.convertMessageToItem(curMsg, true);
                    if (updateItem != null) {
                        dataList.set(index, updateItem);
                        boolean previousNeedShowAvatar = ((ContactsChattingItem) item).isNeedShowAvatar();
                        if (updateItem instanceof ContactsChattingItem) {
                            ((ContactsChattingItem) updateItem).setNeedShowAvatar(previousNeedShowAvatar);
                        }
                    }
                    lastVisibleChangePos = index;
                    // 检测并处理译文未返回问题
                    TranslateUtil.checkAddReceiveTranslateDegradeTips(getActivity(), wrapper, mPresenterChat);
                    break;
                }
            }
        }

        mAdapter.notifyItemChanged(lastVisibleChangePos);
        if (isPageLocatingMessage() && mSearchArgs != null && TextUtils.equals(mSearchArgs.getMsgId(), message.getId())) {//翻译会改变高度导致位置误差，需要再次定位
            highlightSpecialMessage(mSearchArgs.getMsgId());
        }
        // If the changed item is at or below the last visible position it is smooth-scrolled into
        // view after 10ms. Example: a change at index 40 with index 38 last visible scrolls to 40
        // so the grown translation shows.
        if (lastVisibleChangePos != 0) {
            int finalLastVisibleChangePos = lastVisibleChangePos;
            mRecyclerView.postDelayed(() -> {
                if (isActivityAvaiable()) {
                    if (finalLastVisibleChangePos >= ((LinearLayoutManager) mRecyclerView.getLayoutManager()).findLastVisibleItemPosition()) {
                        mRecyclerView.smoothScrollToPosition(finalLastVisibleChangePos);
                    }
                }
            }, 10);
        }

        TranslateUtil.showReceiveConfigToErrorTipsIfNeed(getActivity(), mSelfAliId, mConversationId, wrapper);
    }

    /**
     * Runs once the view exists: it loads the reply card, checks the target account, listens for
     * local broadcasts, loads the trade relation card and reports page creation.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // 加载卡片
        requestReplyBizCard();
        // 检测对方帐号是否可用
        checkTargetAccountAvailable();
        registerLocalBroadcastReceiver();
        // 获取最近的交易事件
        getLatestChatRelationEvent();

        ChatLifecycleEventManager.onChatPageCreate(mPresenterChat, mAdapter);
    }

    /**
     * Scrolls only when the list already shows its last item, so a reader scrolled up is not
     * moved; the scroll is posted 200ms later.
     */
    public void scrollToBottomOnKeyboardShow() {
        if (mRecyclerView != null && mLinearLayoutManager != null && mAdapter != null) {

            int count = mAdapter.getItemCount() - 1;
            if (count < 0) {
                return;
            }

            int lastVisiblePosition = mLinearLayoutManager.findLastVisibleItemPosition();
            if (lastVisiblePosition < count) {
                return;
            }

            mRecyclerView.postDelayed(() -> scrollToBottom(), 200);
        }
    }

    /**
     * Checks the activity and path, the avoid-list, login state and the image route lookup, then
     * builds a media asset and sends it. A login failure here shows a connecting toast but does
     * not stop the send, unlike the text and card paths.
     */
    @Override
    public void sendImageOrVideo(String path, boolean isDelete, boolean isOriginal, @Nullable TrackFrom trackFrom) {

        if (getActivity() == null || TextUtils.isEmpty(path)) {
            trackSendMsgBeforeError("sendImageOrVideoPath", TextUtils.isEmpty(path) ? "noPath" : path, trackFrom);
            return;
        }
        if (ImSettingsUtils.checkAvoidSendImMessage(getTargetAliId())) {
            trackSendMsgBeforeError("sendImageOrVideoAvoid", null, trackFrom);
            return;
        }
        if (checkLoginFailedBeforeSendMsg(trackFrom)) {
            trackSendMsgBeforeError("sendImageOrVideoNoLogin", null, trackFrom);
            ToastHelper.showToast(SourcingBase.getInstance().getApplicationContext(), R.string.messenger_connection_status_connecting);
        }
        ImageVideoItem imageVideoItem =  ImageRouteInterface.getInstance().getImageVideoItem(path);
        if (imageVideoItem == null) {
            trackSendMsgBeforeError("sendImageOrVideoNoItem", null, trackFrom);
            return;
        }
        MediaAsset asset = HermesBizUtil.buildImageOrVideoAsset(imageVideoItem, path);
        // isOriginal means send without compression; isDelete removes the file after sending.
        asset.setNeedCompress(!isOriginal);
        asset.setDeleteAfterSend(isDelete);
        sendImageOrVideo(asset, trackFrom);
    }

    /**
     * Same guards as the image path, including the toast that leaves the send going on after a
     * login failure; the file goes through sendAssets without compression.
     */
    @Override
    public void sendLocalFile(FileChooserItem item, @Nullable TrackFrom trackFrom) {
        if (getActivity() == null || item == null || TextUtils.isEmpty(item.getPath())) {
            trackSendMsgBeforeError("sendLocalFileItemErr", item == null ? "noItem" : TextUtils.isEmpty(item.getPath()) ? "noItemPath" : item.getPath(), trackFrom);
            return;
        }
        if (ImSettingsUtils.checkAvoidSendImMessage(getTargetAliId())) {
            trackSendMsgBeforeError("sendLocalFileAvoid", null, trackFrom);
            return;
        }
        if (checkLoginFailedBeforeSendMsg(trackFrom)) {
            trackSendMsgBeforeError("sendLocalFileNoLogin", null, trackFrom);
            ToastHelper.showToast(SourcingBase.getInstance().getApplicationContext(), R.string.messenger_connection_status_connecting);
        }

        IcbuMessageExtraInfo extra = HermesAtmUtils.addMsgSceneExtra(null, getMsgExtraScene());
        MediaAsset asset = HermesBizUtil.buildFileAsset(item);
        final ImMsgInfo imMsgInfo = new ImMsgInfo(trackFrom);
        imMsgInfo.setExtra(extra);
        imMsgInfo.setFromPage(mFromPage);
        imMsgInfo.setBizType(mBizType);

        ImEngine.withAliId(mSelfAliId).getImMessageService().sendAssets(asset, false, getImTarget(), imMsgInfo, new MessageSendCallback() {
            @Override
            public void onProgress(@Nullable ImMessage sendMsg, int progress) {
            }

            @Override
            public void onSendMsgError(@Nullable ImMessage errMsg, Throwable e, String reason) {
                if (ImLog.debug()) {
                    ImLog.eMsg(TAG, "sendLocalFile onSendMsgError. error=" + reason);
                }
                // The reason code "-1000" only triggers a full list rebind; other failures are
                // only logged in debug builds.
                if ("-1000".equals(reason)) {
                    notifyDataSetChanged();
                }
            }

            @Override
            public void onSendMsgSuccess(ImMessage sendMsg) {
                if (ImLog.debug()) {
                    ImLog.dMsg(TAG, "sendLocalFile onSendMsgSuccess");
                }
            }
        });
    }

    /**
     * Fills the input 200ms later through the handler; mode 3 is passed to the input view as is.
     */
    public void setInputContent(String content) {
        if (mInputView != null) {
            mUiHandler.postDelayed(() -> mInputView.setTextToInputText(content, 3), 200);
        }
    }

    /**
     * Ends locate mode on the list view; after this isPageLocatingMessage is false and
     * scrollToBottom works again.
     */
    public void setSearchArgsLocated() {
        if (mRecyclerView != null && mRecyclerView.isLocatingMessage()) {
            mRecyclerView.setIsLocatingMessage(false);
        }
    }

    public void setTmPassCacheUpdateCallBack(TmPassCacheUpdateCallBack callBack) {
        this.mTmPassCacheUpdateCallBack = callBack;
    }

    /**
     * Does nothing without an activity or with an empty language code. OK turns on auto input
     * translation for the code, applies it to the input view and shows a 5000ms tip; both buttons
     * record that the guide was shown.
     */
    @Override
    public void showInputTranslateAutoOpenGuide(final String fromCode) {

        if (getActivity() == null || TextUtils.equals(fromCode, "")) {
            return;
        }

        if (null != mOpenGuideDialog) {
            try {
                mOpenGuideDialog.dismiss();
            } catch (Throwable t) {

            }
        }
        mOpenGuideDialog = new TranslateOpenGuideDialog(getActivity());
        mOpenGuideDialog.setPageTrackInfo(getPageInfo());
        mOpenGuideDialog.show(mSelfAliId, fromCode, "", false, new TranslateOpenGuideDialog.OnGuideDialogListener() {

            @Override
            public void onCancelClick() {

                TranslateUtil.setInputOpenGuideShow();
                TranslateGuideHelper.markGuideShown(SourcingBase.getInstance().getApplicationContext());
            }

            @Override
            public void onOkClick() {
                if (getActivity() == null) {
                    return;
                }

                TranslateManagerFactory.defaultManager(mSelfAliId).getInputTranslateManager().onInputTranslateAutoOpen(fromCode, "");

                if (null != mInputView) {
                    mInputView.setInputTranslationConfig(fromCode, "");
                    mInputView.displayOpenPanelTip(getString(R.string.im_translation_input_opened_prompt), getActivity().getWindow(), 5000);
                }

                TranslateUtil.setInputOpenGuideShow();
                TranslateGuideHelper.markGuideShown(SourcingBase.getInstance().getApplicationContext());
            }
        });
    }

    /**
     * 延时检测白屏并埋点
     */
    public void trackContentWhite(long time) {
        // The delay is passed through so the report can tell which probe found the white screen.
        mUiHandler.postDelayed(() -> trackContentWhiteAfterDelay(time), time);
    }

    /**
     * Counts as white when the adapter is missing, or when the list is empty and there is no
     * conversation id. With an id, the conversation is fetched: a missing conversation, a failed
     * fetch or one that has a latest message counts as white, while a conversation without
     * messages does not.
     */
    public void trackContentWhiteAfterDelay(long time) {
        if (!isActivityAvaiable()) {
            return;
        }
        // 未绑定上
        if (mAdapter == null) {
            ChattingPerformanceTrack.getInstance().setWhite(true, String.valueOf(time));
            return;
        }

        ArrayList<ChattingMultiItem<ImMessage>> chatDataList = mAdapter.getDataList();
        // 绑定未渲染
        if (chatDataList == null || chatDataList.size() <= 0) {
            if (TextUtils.isEmpty(mConversationId)) {
                ChattingPerformanceTrack.getInstance().setWhite(true, String.valueOf(time));
                return;
            }

            ImCallback<ImConversation> callback = new ImCallback<ImConversation>() {

                @Override
                public void onSuccess(@Nullable ImConversation conversation) {
                    // 会话本身没有消息时不算白屏
                    if (conversation == null || conversation.getLatestMessage() != null) {
                        ChattingPerformanceTrack.getInstance().setWhite(true, String.valueOf(time));
                    }
                }

                @Override
                public void onError(Throwable e, String errorInfo) {
                    ChattingPerformanceTrack.getInstance().setWhite(true, String.valueOf(time));
                }
            };

            ImEngine.withAliId(mSelfAliId).getImConversationService().getConversationById(mConversationId, true, callback, new TrackFrom("trackContentWhite"));
        }

    }

    /**
     * With the delay flag on, removing and reposting the same runnable merges a burst of updates
     * into one refresh 300ms after the last one; otherwise each call posts its own refresh.
     */
    @Override
    public void updateBusinessCard() {
        if (!isActivityAvaiable()) {
            return;
        }
        if (ImBizAbUtils.getUpdateChatCardDelay()) {
            mUiHandler.removeCallbacks(mCardUpdateRunnable);
            mUiHandler.postDelayed(mCardUpdateRunnable, 300);
        } else {
            mUiHandler.post(mCardUpdateRunnable);
        }
    }

    /**
     * The float layout and the input view's float card share one visibility: gone while the
     * keyboard or a chat card is active, visible otherwise.
     */
    @Override
    public void updateFloatMainLayoutVisible() {
        if (mShowFloatMeetingEntrance) {
            return;
        }
        int value = mImeActive || mCardActive ? View.GONE : View.VISIBLE;
        if (mFloatMainLayout != null) {
            mFloatMainLayout.setVisibility(value);
        }
        mInputView.setFloatCardViewVisibility(value);
    }

    /**
     * Guards like the other send paths, but here a login failure always stops the send; the
     * debug-only toast aside, it adds page, biz type and scene. A successful send refreshes the
     * top float card 2000ms later, and a pending refresh is replaced so several sends cause one.
     */
    @Override
    public void onSendCard(String str, ImMsgInfo msgInfo) {
        final ImMsgInfo imMsgInfo = ImTrace.createFullMsgInfo(msgInfo, "ChatSendCard");
        if (ImSettingsUtils.checkAvoidSendImMessage(getTargetAliId())) {
            trackSendMsgBeforeError("sendCardAvoid", null, imMsgInfo.getTrackFrom());
            return;
        }
        if (checkLoginFailedBeforeSendMsg(imMsgInfo.getTrackFrom())) {
            trackSendMsgBeforeError("sendCardNoLogin", null, imMsgInfo.getTrackFrom());
            if (ImLog.debug()) {
                ToastHelper.showLongToast(getActivity(), R.string.messenger_noConnection);
            }
            return;
        }
        imMsgInfo.setFromPage(mFromPage);
        imMsgInfo.setBizType(mBizType);
        imMsgInfo.setSceneMap(getMsgExtraScene());
        ImEngine.withAliId(mSelfAliId).getImMessageService().sendCard(str, getImTarget(), imMsgInfo, new MessageSendCallback() {
            @Override
            public void onSendMsgError(@Nullable ImMessage errMsg, Throwable e, String reason) {
            }

            @Override
            public void onSendMsgSuccess(ImMessage ret){
                if (getActivity() != null) {
                    mUiHandler.removeCallbacks(mTopFloatCardUpdateRunnable);
                    mUiHandler.postDelayed(mTopFloatCardUpdateRunnable,2000);
                }
            }
        });
    }

    /**
     * Compression follows the asset's own flag. On failure the reason code "-1000" rebinds the
     * list and any other non-empty reason is shown as a toast. The monitor records image kind,
     * original flag and size right after the send is started, not after it completes.
     */
    public void sendImageOrVideo(MediaAsset asset, @Nullable TrackFrom trackFrom) {
        IcbuMessageExtraInfo extra = HermesAtmUtils.addMsgSceneExtra(null, getMsgExtraScene());
        ImMsgInfo imMsgInfo = ImTrace.createFullMsgInfo(trackFrom);
        imMsgInfo.setExtra(extra);
        imMsgInfo.setFromPage(mFromPage);
        imMsgInfo.setBizType(mBizType);
        ImEngine.withAliId(mSelfAliId).getImMessageService().sendAssets(asset, asset.isNeedCompress(), getImTarget(), imMsgInfo, new MessageSendCallback() {
            @Override
            public void onProgress(@Nullable ImMessage sendMsg, int progress) {
            }

            @Override
            public void onSendMsgError(@Nullable ImMessage errMsg, Throwable e, String reason) {
                if (getActivity() == null) {
                    return;
                }
                if (ImLog.debug()) {
                    ImLog.eMsg(TAG, "sendImageOrVideo onSendMsgError. error=" + reason);
                }
                if ("-1000".equals(reason)) {
                    notifyDataSetChanged();
                    return;
                }
                if (!TextUtils.isEmpty(reason)) {
                    ToastHelper.showTextToast(getActivity(), reason);
                }
            }

            @Override
            public void onSendMsgSuccess(ImMessage sendMsg) {
                if (ImLog.debug()) {
                    ImLog.dMsg(TAG, "sendImageOrVideo onSendMsgSuccess");
                }
            }
        });
        ImUtils.monitorUT("sendOriginalImage", new TrackMap("isImage", String.valueOf(asset.isImage()))
                .addMap("sendOriginalImage", !asset.isNeedCompress())
                .addMap("imageSize", asset.getFileSize())
                .addMap(trackFrom));
    }

    /**
     * The preview is fetched on a job tied to the activity; its message text is kept in a
     * one-element array because the success lambda cannot assign a local variable. The card is
     * shown in the input view's bottom stub and exposure is tracked only for a non-null card,
     * while the monitor fires at once, before the load finishes.
     */
    public void asyncLoadReplyBizCard(final int cardType, final String cardParam, final String targetAliId) {
        TrackMap trackMap = new TrackMap("", cardParam).addMap("cardType", cardType);
        final String[] customMessage = new String[1];
        TaskFactory.forFragmentActivityJob(getActivity(), () -> {
            DynamicBizCardPreview bizCard = BizBusinessCard.getInstance().previewDynamicCardMessages(mSelfAliId, cardType, HermesBizUtil.getReplyBizCard(cardType, cardParam, mSelfAliId, targetAliId));
            if (bizCard != null && !TextUtils.isEmpty(bizCard.message)) {
                customMessage[0] = bizCard.message;
            }
            return AtmFileUtils.convertDxCardWrapper(bizCard);
        }).success(bizCard -> {
            // 该部分预览卡片是回复卡片
            if (!isActivityAvaiable()) {
                return;
            }
            updateFloatCard(mInputView.inflateFloatCardViewStubBottom(), bizCard, customMessage[0], cardType);
            if (null != bizCard) {
                BusinessTrackInterface.getInstance().trackExposure(getPageInfo(), "2020MC_InputBoxQuoteCard_Show", "600", trackMap);
            }
        }).start();

        ImUtils.monitorUT("ImChatLoadReplyBizCardV815", trackMap);
    }

    /**
     * Returns without an adapter, self id or conversation id; HermesBizUtil decides from the
     * loaded items whether the conversation is deleted, and the result is only logged and
     * monitored.
     */
    public void checkAutoDeleteConversation() {
        if (mAdapter == null || TextUtils.isEmpty(mSelfAliId) || TextUtils.isEmpty(mConversationId)) {
            return;
        }

        boolean hasInquiry = HermesBizUtil.autoDeleteConversation(mAdapter.getDataList());
        if (hasInquiry) {
            // 自动删除会话
            ImEngine.withAliId(mSelfAliId).getImConversationService()
                    .deleteConversation(mConversationId, new ImCallback<Boolean>() {
                        @Override
                        public void onSuccess(@Nullable Boolean isSuccess) {
                            tlogMsg("autoDeleteConversation success.");
                            ImUtils.monitorUT("ChatBuyerAutoDeleteConvSuccessMonitor", new TrackMap("", mConversationId));
                        }

                        @Override
                        public void onError(Throwable e, String errorInfo) {
                            tlogMsg("autoDeleteConversation error.");
                            ImUtils.monitorUT("ChatBuyerAutoDeleteConvErrorMonitor", new TrackMap("", mConversationId).addMap("errorMsg", errorInfo));
                        }
                    }, new TrackFrom("ChatAutoDelete"));
        }
    }

    /**
     * The first call stops voice playback, destroys the presenter and removes the connection
     * listener; later calls return immediately.
     */
    public void destroyChatContext() {
        if (mDestroyCalled) {
            return;
        }
        mDestroyCalled = true;
        // 停止播放语音
        AudioHelper.getInstance().stopPlay();
        if (mPresenterChat != null) {
            mPresenterChat.onDestroy();
        }
        ImEngine.withAliId(mSelfAliId).getLoginService().unregisterConnectionListener(ChattingFragmentV2.this);
    }

    public ChatAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Without a conversation id nothing is marked.
     */
    private void markConversationMessagesReaded() {
        if (!TextUtils.isEmpty(mConversationId)) {
            ImEngine.withAliId(mSelfAliId).getImConversationService().markConversationRead(mConversationId);
            if (ImLog.debug()) {
                ImLog.eConv(TAG, "markConversationRead cId=" + mConversationId);
            }
        }
    }

    private void notifyDataSetChanged() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }


    /**
     * The flag is set before the async lookup so the delayed welcome check cannot add a second
     * message. The activity's cached target user is used when present; otherwise the user is
     * fetched for mTargetAliId and the welcome appears only when avatar and name arrive.
     */
    private void addLocalWelcomeMessage() {
        ImLog.debug();
        if (!isActivityAvaiable()) {
            return;
        }
        mHasAddLocalWelcomeMessage = true;

        ImLog.debug();
        TrackFrom trackFrom = new TrackFrom("addLocalWelcomeMessage");
        ImUser imUser = getTargetUser();
        if (imUser != null) {
            sendLocalWelcomeMessage(imUser.getUserProfile().getAvatar(), imUser.getDisplayName(), trackFrom);
            return;
        }
        ApiTokenParam apiTokenParam = new ApiTokenParam().chatToken(getChatToken()).trackFrom(trackFrom);
        // 头像和昵称都就绪之后再显示
        ImEngine.withAliId(mSelfAliId).getImContactService().getTargetUser(mTargetAliId, apiTokenParam, (targetUser, error) -> {
            if (!isActivityAvaiable() || targetUser == null) {
                return;
            }
            sendLocalWelcomeMessage(targetUser.getUserProfile().getAvatar(), targetUser.getDisplayName(), trackFrom);
        });
        ImUtils.monitorUT("emptyConv", new TrackMap("type", "welcome"));
    }

    /**
     * Once the list view exists its own locate flag decides, since setSearchArgsLocated can clear
     * it; before that, the validity of the search args decides.
     */
    private boolean isPageLocatingMessage() {
        return mRecyclerView != null ? mRecyclerView.isLocatingMessage() : isPageFromLocateScene();
    }

    private boolean isPageFromLocateScene() {
        return ChatSearchArgs.isValid(mSearchArgs);
    }

    /**
     * Runs after the first non-empty load and also when the first load is empty. The input hint is
     * set and contacts and sub-transfer data are synced; the remaining steps need
     * ChattingActivityV2.
     */
    private void onMessagesFirstLoad() {
        mInputView.setHint(true, null);
        NewContactManager.getInstance(mSelfAliId).syncWithFatigue();
        if (ImBizProvider.getInstance().getChatActionService() != null) {
            ImBizProvider.getInstance().getChatActionService().asyncGetSubTransfer(mSelfAliId);
        }

        if (getActivity() instanceof ChattingActivityV2) {
            ChattingActivityV2 chattingActivityV2 = (ChattingActivityV2) getActivity();
            ChatLifecycleEventManager.onMessagesFirstLoad(getChatActivityUri(), chattingActivityV2, mPresenterChat);
            if ("exhibition".equals(mBizType)) {
                mPresenterChat.checkShowBusinessCardPanel();
            }
        }
    }

    /**
     * Only once no older messages remain. If the first message is already the local hint (local
     * extra "isHistoryHintMessage" is "true"), nothing is added. Otherwise the conversation is
     * fetched and, when its "created_at" is a Long older than 63072000000ms (730 days), a hint
     * item is put in front of the list; a conversation created 800 days ago gets the hint, one
     * created 100 days ago does not.
     */
    private void addNoMoreHistoryHint(ImMessage firstMessage) {
        if (hasMoreOldMsg || !isActivityAvaiable() || TextUtils.isEmpty(mConversationId)) {
            return;
        }
        // 已经添加过提示消息
        if (firstMessage != null && firstMessage.getMessageElement() != null
                && firstMessage.getMessageElement().getLocalExtra() != null
                && "true".equals(firstMessage.getMessageElement().getLocalExtra().get("isHistoryHintMessage"))) {
            return;
        }
        ImEngine.withAliId(mSelfAliId).getImConversationService().getConversationById(mConversationId, true, new ImCallback<ImConversation>() {
            @Override
            public void onError(Throwable e, String errorInfo) {
            }

            @Override
            public void onSuccess(@Nullable ImConversation conversation) {
                if (!isActivityAvaiable() || mPresenterChat == null || mAbsChatViewer == null || conversation == null) {
                    return;
                }
                Map localExt = conversation.getLocalExt();
                if (localExt == null) {
                    return;
                }
                ArrayList<ChattingMultiItem<ImMessage>> dataList = mAdapter.getDataList();
                if (dataList == null || dataList.isEmpty()) {
                    return;
                }
                Object createdAt = localExt.get("created_at");
                // 会话创建超过两年，提示聊天记录已过期
                if (createdAt instanceof Long && System.currentTimeMillis() - (Long) createdAt > 63072000000L) {
                    ArrayList<ChattingMultiItem<ImMessage>> newList = new ArrayList<>(dataList.size() + 1);
                    ImMessage hintMessage = HermesBizUtil.createLocalNoHistoryHintMessage(mConversationId,
                            getString(R.string.chat_record_exceed_expiry_time_tips));
                    newList.add(mAbsChatViewer.convertMessageToItem(hintMessage, false));
                    newList.addAll(dataList);
                    mAdapter.setArrayList(newList);
                    ImUtils.monitorUT("ChatAddNoMoreHistoryHint", new TrackMap("", mConversationId));
                }
            }
        }, new TrackFrom("addNoMoreHistoryHint"));
    }

    /**
     * Skipped when the AB flag says send-translation already uses the source content; otherwise a
     * local tips message is inserted through the presenter.
     */
    private void addSendTranslateTipsMessage() {
        if (ImBizAbUtils.hasSendTranslateUseSourceContent()) {
            return;
        }
        String tips = getString(R.string.im_translation_input_original_systemtips);
        ImMessage tipsMessage = HermesBizUtil.createSendTranslateTipsMessage(mConversationId, tips);
        mPresenterChat.sendLocalMessage(tipsMessage, null, new TrackFrom("addSendTranslateTipsMessage"));
    }

    /**
     * Fetch errors are ignored; onSent runs only after the card string has been passed to
     * onSendCard.
     */
    private void asyncSendCard(CardParam card, AFunc onSent) {
        BusinessCardUtil.fetchSendContentByCard(mSelfAliId, card, mSelfLoginId, getTargetLoginId(), content -> {
            onSendCard(content, null);
            if (onSent != null) {
                onSent.call();
            }
        }, e -> {
        });
    }

    /**
     * Runs from onCreateView, after the adapter was created in onCreate. Only growth of at least
     * the caption dimension is followed, and first measurements with an old height of 0 are
     * skipped. Example: 120px to 180px is 60px of growth, so the list scrolls by 60 when that is
     * at least the minimum.
     */
    private void autoScrollListKeepAIQuestionShow() {
        if (mAdapter == null) {
            return;
        }
        int minScrollOffset = getResources().getDimensionPixelOffset(R.dimen.dimen_md_text_size_caption);
        // 条目变高时滚动列表，保持问题可见
        mAdapter.addItemSizeChangedListener((message, type, width, height, oldWidth, oldHeight) -> {
            if (oldHeight != 0 && height > oldHeight) {
                int scrollOffset = height - oldHeight;
                if (scrollOffset >= minScrollOffset) {
                    if (ImLog.debug()) {
                        ImLog.eMsg(TAG, "autoScrollListKeepAIQuestionShow ItemSizeChanged: w=" + width + "" + height + "" + oldWidth
                                + "" + oldHeight + ",scrollBy=" + scrollOffset);
                    }
                    try {
                        // Errors while scrolling are ignored so a resize callback cannot crash the
                        // page.
                        mRecyclerView.scrollBy(0, scrollOffset);
                    } catch (Exception e) {
                    }
                }
            }
        });
    }

    private void autoSendProductCard() {
        // Sends only once, only with a product id and only when the schema's card type is 3; the
        // card goes through the same async path as onSendCard.
        if (!mSendHookMessageByNewChannel && !TextUtils.isEmpty(mProductId)
                && 3 == HermesBizUtil.getCardTypeBySchema(getActivity())) {
            mSendHookMessageByNewChannel = true;
            CardParam card = new CardParam();
            card.mType = 3;
            card.mProductId = mProductId;
            asyncSendCard(card, () -> {
            });
        }
    }

    /**
     * Both sides must reach the threshold. Example with threshold 7: 7 own and 6 other messages
     * gives false and keeps counting on; 7 and 7 gives true and stops further counting.
     */
    private boolean checkABNum(int selfMsgCount, int supplierMsgCount, int threshold) {
        boolean reached = selfMsgCount >= threshold && supplierMsgCount >= threshold;
        mNeedCheckABNum = !reached;
        return reached;
    }

    /**
     * Needs a target id. With 7 messages from each side, the AB bucket picks the old or new rate
     * card; any other bucket sends nothing, but the send fatigue is recorded in the background
     * either way.
     */
    final void checkABNumAndSendRateSupplierCard() {
        String targetAliId = getTargetAliId();
        if (TextUtils.isEmpty(targetAliId)) {
            return;
        }
        String rateSupplierCard = ImAbUtils.getRateSupplierCard();
        if (checkABNum(mSelfMsgCount, mSupplierMsgCount, 7)) {
            if ("old_card_with_new_scene".equals(rateSupplierCard)) {
                mPresenterChat.sendOldRateSupplierCard();
            } else if ("new_card_with_new_scene".equals(rateSupplierCard)) {
                mPresenterChat.sendNewRateSupplierCard();
            }
            TaskFactory.forBackgroundJob(() -> BizChat.getInstance().setNewRateSupplierCardFatigue(targetAliId, "evalCardSend", 86400)).start();
        }
    }

    /**
     * Runs 700ms later so the list has settled. Auto-translation is skipped when a new message was
     * received, because showChatItems already translated for it.
     */
    private void checkAfterMessagesUpdate(boolean newMessageReceived) {
        mUiHandler.postDelayed(() -> {
            if (isActivityAvaiable()) {
                markAndCheckMessagesReadStatus();
                trackReadStatusErrorMsg();
                if (!newMessageReceived) {
                    checkIfNeedAutoTranslateVisibleReceivedItems(null);
                }
            }
        }, 700L);
    }

    /**
     * Runs the avoid-list and login guards, sends any pending reply float card ahead of the
     * message, then stamps scene, from-page and biz type onto the completed message info.
     */
    private boolean checkAndCompletionMsgInfo(ImMsgInfo msgInfo, String scene) {
        ImMsgInfo fullMsgInfo = ImTrace.createFullMsgInfo(msgInfo, "Chat" + scene);
        if (ImSettingsUtils.checkAvoidSendImMessage(getTargetAliId())) {
            trackSendMsgBeforeError(scene + "Avoid", null, fullMsgInfo.getTrackFrom());
            return false;
        }
        if (checkLoginFailedBeforeSendMsg(fullMsgInfo.getTrackFrom())) {
            trackSendMsgBeforeError(scene + "NoLogin", null, fullMsgInfo.getTrackFrom());
            return false;
        }
        checkSendReplyFloatCard();
        fullMsgInfo.setSceneMap(getMsgExtraScene());
        fullMsgInfo.setFromPage(mFromPage);
        fullMsgInfo.setBizType(mBizType);
        return true;
    }

    /**
     * The new item only affects the debug log; translation always covers the whole visible range.
     */
    private void checkIfNeedAutoTranslateVisibleReceivedItems(ChattingMultiItem<ImMessage> newItem) {
        if (ImLog.debug()) {
            ImLog.dMsg(TAG, "checkIfNeedAutoTranslateVisibleReceivedItems newMsgComing=" + (newItem != null));
        }
        if (TranslateUtil.isReceiveAutoEnable(mSelfAliId)) {
            translateVisibleMessages();
        }
    }

    /**
     * Skipped for empty, "base" and "new_card_with_old_scene" buckets. Submit fatigue is checked
     * before send fatigue; without fatigue, up to 100 previous messages are counted per side,
     * skipping system and auto-reception messages, and the threshold check follows.
     */
    private void checkIfNeedSendRateSupplierCard() {
        String rateSupplierCard = ImAbUtils.getRateSupplierCard();
        if (TextUtils.isEmpty(rateSupplierCard) || "base".equals(rateSupplierCard)
                || "new_card_with_old_scene".equals(rateSupplierCard)) {
            return;
        }
        TaskFactory.forSupportFragmentJob(this, () -> {
            String targetAliId = getTargetAliId();
            if (BizChat.getInstance().getNewRateSupplierCardFatigue(targetAliId, "evalSubmit")) {
                return Boolean.TRUE;
            }
            return BizChat.getInstance().getNewRateSupplierCardFatigue(targetAliId, "evalCardSend");
        }).success(hasFatigue -> {
            if (hasFatigue) {
                return;
            }
            ImEngine.withAliId(mSelfAliId).getImMessageService().listPreviousMessagePure(mConversationId, 100,
                    new ImCallback<List<ImMessage>>() {
                        @Override
                        public void onError(Throwable e, String errorInfo) {
                        }

                        @Override
                        public void onSuccess(@Nullable List<ImMessage> messages) {
                            if (!isActivityAvaiable() || messages == null) {
                                return;
                            }
                            // 统计双方已发送的消息数
                            int selfMsgCount = 0;
                            int supplierMsgCount = 0;
                            for (ImMessage message : messages) {
                                if (HermesBizUtil.isSysMsgOrAutoReception(message)) {
                                    continue;
                                }
                                if (ImUtils.messageSentByMySelf(message, mSelfAliId)) {
                                    selfMsgCount++;
                                } else {
                                    supplierMsgCount++;
                                }
                            }
                            mSelfMsgCount = selfMsgCount;
                            mSupplierMsgCount = supplierMsgCount;
                            checkABNumAndSendRateSupplierCard();
                        }
                    }, new TrackFrom("checkIfNeedSendRateSupplierCard"));
        }).start();
    }

    /**
     * Logged in means false. Logged out always reports and starts a login, then returns the
     * toggle, so a false toggle lets the send go on while still logged out.
     */
    private boolean checkLoginFailedBeforeSendMsg(TrackFrom trackFrom) {
        if (!ImEngine.withAliId(mSelfAliId).getLoginService().isLogin()) {
            boolean loginFailedNoSendMsg = HermesBizUtil.loginFailedNoSendMsg();
            trackSendMsgBeforeError("checkLoginFailedBeforeSendMsg", "toggle" + loginFailedNoSendMsg, trackFrom);
            if (trackFrom != null) {
                trackFrom.addNode("CheckSendMsg");
            }
            mImLoginTipsView.loginIm(mSelfAliId, true, trackFrom);
            return loginFailedNoSendMsg;
        }
        return false;
    }

    /**
     * A quoted float card in the reply control goes out as its own card message marked
     * "InputFloatCard" before the message being sent.
     */
    private void checkSendReplyFloatCard() {
        IInputPluginView.OnChildInputViewAction inputViewAction = mInputView;
        ReplyControl replyControl = inputViewAction != null ? inputViewAction.getReplyControl() : null;
        if (replyControl != null && replyControl.hasFloatCard()) {
            ImMsgInfo imMsgInfo = new ImMsgInfo(ImTrace.createFullTrackFrom("InputFloatCard"));
            imMsgInfo.setLocalExtra(new TrackMap("sendFrom", "InputFloatCard"));
            onSendCard(replyControl.getCardMessage(), imMsgInfo);
        }
    }

    /**
     * Only a remote, non-system text message with an element is checked; its content is passed to
     * the input view for input-translation support.
     */
    private void checkShowInputTranslateAutoOpenGuide(ImMessage message) {
        if (mInputView != null && message != null && !message.isLocalMsg() && message.getMessageElement() != null
                && message.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_TEXT
                && !HermesUtils.isSystemStyle(message)) {
            mInputView.checkInputTranslateSupport(message.getMessageElement().content());
        }
    }

    /**
     * Runs on the network queue. An unavailable account hides the input view and passes its alert
     * to the load callback; an available one shows it again; a null result changes nothing.
     */
    private void checkTargetAccountAvailable() {
        String targetAliId = getTargetAliId();
        if (TextUtils.isEmpty(targetAliId)) {
            return;
        }
        TaskFactory.forSupportFragmentJob(this, () -> BizBusinessCard.getInstance().checkAccountAvailable(targetAliId)).success(account -> {
            if (!isActivityAvaiable() || account == null) {
                return;
            }
            if (account.available) {
                mInputView.setVisibility(View.VISIBLE);
                if (mOnLoadCallback != null) {
                    mOnLoadCallback.onAccountDisabled(false, null);
                }
            } else {
                mInputView.setVisibility(View.GONE);
                if (mOnLoadCallback != null) {
                    mOnLoadCallback.onAccountDisabled(true, account.alert);
                }
            }
        }).startOn(ExecutorRegistry.getNetworkQueue());
    }

    /**
     * One item sent by self is enough to update the cache with reason "normal"; with none, the
     * buyer is treated as new and only a delay monitor is sent.
     */
    private void checkTmPaasIsNewBuyer(ArrayList<ChattingMultiItem<ImMessage>> chatItems) {
        for (ChattingMultiItem<ImMessage> item : chatItems) {
            if (item instanceof ContactsChattingItem && ((ContactsChattingItem) item).isSentMessage()) {
                updateTmPassCacheIfNeeded("normal");
                return;
            }
        }
        ImUtils.monitorUT("TmPassDelay", new TrackMap("isNewBuyer", "true")
                .addMap("targetId", getTargetAliId())
                .addMap("productId", mProductId)
                .addMap("companyId", getCompanyId()));
    }

    /**
     * Only messages sent by self are rebuilt, and the replacement keeps the old item's avatar
     * flag.
     */
    private void convertSendMessageToItem(List<ChattingMultiItem<ImMessage>> dataList, ChattingMultiItem item, int index) {
        ImMessage message = (ImMessage) item.getData();
        if (ImUtils.messageSentByMySelf(message, mSelfAliId)) {
            ChattingMultiItem updateItem = mAbsChatViewer.convertMessageToItem(message, true);
            if (updateItem != null) {
                dataList.set(index, updateItem);
                boolean previousNeedShowAvatar = ((ContactsChattingItem) item).isNeedShowAvatar();
                if (updateItem instanceof ContactsChattingItem) {
                    ((ContactsChattingItem) updateItem).setNeedShowAvatar(previousNeedShowAvatar);
                }
            }
        }
    }

    /**
     * The product id goes into the local extra before validation, and only when a message info
     * exists. Results reach onSendError or onSendSuccess, which also notify sendCallback when one
     * was given.
     */
    private boolean doSendText(String msg, ImMsgInfo msgInfo, @Nullable MessageSendCallback sendCallback) {
        if (msgInfo != null && mProductId != null && !TextUtils.isEmpty(mProductId)) {
            msgInfo.getLocalExtra().put("productId", mProductId);
        }
        if (msg == null || TextUtils.isEmpty(msg.trim())) {
            showToastMessage(R.string.msg_cannot_empty, Toast.LENGTH_SHORT);
            return false;
        }
        if (!checkAndCompletionMsgInfo(msgInfo, "SendText")) {
            return false;
        }
        ImEngine.withAliId(mSelfAliId).getImMessageService().sendText(msg, getImTarget(), msgInfo, new MessageSendCallback() {
            @Override
            public void onProgress(@Nullable ImMessage sendMsg, int progress) {
            }

            @Override
            public void onSendMsgError(ImMessage sendMsg, Throwable e, String reason) {
                onSendError(sendMsg, msgInfo, e, reason, sendCallback);
            }

            @Override
            public void onSendMsgSuccess(ImMessage sendMsg) {
                onSendSuccess(sendMsg, msgInfo, sendCallback);
            }
        });
        if (mIsAutoFillPostOrderDraft) {
            mIsAutoFillPostOrderDraft = false;
        }
        return true;
    }

    /**
     * Scrolls only when the target lies below the last visible item; a target already above the
     * viewport is left as is.
     */
    private void ensureItemVisible(int position) {
        if (position > mLinearLayoutManager.findLastVisibleItemPosition()) {
            mRecyclerView.smoothScrollToPositionByForce(position);
        }
    }

    /**
     * Captures the visible part of the window above the input view's top edge and names the file
     * from the current time.
     */
    private File generateScreenshotForRefuse() {
        int[] location = new int[2];
        mInputView.getLocationInWindow(location);
        return ScreenShotUtil.getVisibleRectView(getActivity(), location[1],
                DateUtil.appendTime("", System.currentTimeMillis()));
    }

    @Nullable
    private Uri getChatActivityUri() {
        Activity activity = getActivity();
        if (activity != null && activity.getIntent() != null) {
            return activity.getIntent().getData();
        }
        return null;
    }

    @Nullable
    private String getChatActivityUrl() {
        Activity activity = getActivity();
        if (activity != null && activity.getIntent() != null) {
            return activity.getIntent().getDataString();
        }
        return null;
    }

    /**
     * The memory cache is shown first so a card can appear at once. The background job reads the
     * local cache when preload is on, fetches the latest relation and, when its event content URI
     * has a numeric "type" query value, previews that card from the full query. Otherwise a stale
     * cache is cleared. A fetched card is saved as a trade process while preload is on, and
     * showFloatCardView hides the card when none was fetched. Errors are ignored.
     */
    private void getLatestChatRelationEvent() {
        if (ImLog.debug()) {
            ImLog.dMsg(TAG, "getLatestChatRelationEvent 0");
        }
        loadLatestChatRelationEventFromMemory();
        TaskFactory.forSupportFragmentJob(this, () -> {
            if (ImLog.debug()) {
                ImLog.dMsg(TAG, "getLatestChatRelationEvent 1");
            }
            boolean hasCache;
            if (ChatPerformanceManager.getInstance().isOpenChatPreLoad()) {
                hasCache = loadLatestChatRelationEventFromLocalIOBlock();
                if (ImLog.debug()) {
                    ImLog.dMsg(TAG, "getLatestChatRelationEvent 2 hasCache=" + hasCache);
                }
            } else {
                hasCache = false;
            }
            LatestChatRelation relation = BizChat.getInstance().getLatestChatRelationEvent(mTargetAliId);
            mLatestChatRelation = relation;
            if (relation != null && !TextUtils.isEmpty(relation.eventContent)) {
                Uri uri = Uri.parse(relation.eventContent);
                String type = uri.getQueryParameter("type");
                if (!TextUtils.isEmpty(type) && TextUtils.isDigitsOnly(type)) {
                    return AtmFileUtils.convertDxCardWrapper(BizBusinessCard.getInstance()
                            .previewDynamicCardMessages(mSelfAliId, Integer.parseInt(type), uri.getQuery()));
                }
                if (hasCache) {
                    ConversationRelationManager.getInstance().clearTradeProcess(mTargetAliId);
                    return null;
                }
            } else if (hasCache && relation != null) {
                ConversationRelationManager.getInstance().clearTradeProcess(mTargetAliId);
            }
            return null;
        }).success(wrapper -> {
            if (!isActivityAvaiable()) {
                return;
            }
            if (wrapper != null && ChatPerformanceManager.getInstance().isOpenChatPreLoad()) {
                TradeProcess process = new TradeProcess();
                process.data = wrapper.bizCard;
                ConversationRelationManager.getInstance().saveTradeProcess(mTargetAliId, process);
            }
            showFloatCardView(wrapper);
        }).error(Object::getClass).startOn(ExecutorRegistry.getNetworkQueue());
    }

    /**
     * Scene order: the RFQ scene built from from-page and ext message, then the activity's scene
     * with its entrance defaulted to the from-page, then the default scene.
     */
    private MsgSceneInfo getMsgExtraScene() {
        if (mMsgExtraScene == null) {
            mMsgExtraScene = HermesBizUtil.buildMsgExtSceneIfFromRFQ(mFromPage, mExtMsg);
        }
        if (mMsgExtraScene != null) {
            return mMsgExtraScene;
        }
        MsgSceneInfo msgExtraScene = getActivity() instanceof ChattingActivityV2
                ? ((ChattingActivityV2) getActivity()).getMsgExtraScene() : null;
        if (msgExtraScene != null) {
            if (TextUtils.isEmpty(msgExtraScene.entrance)) {
                msgExtraScene.entrance = mFromPage;
            }
            return msgExtraScene;
        }
        return MessageUtils.buildMsgExtSceneDefault();
    }

    /**
     * Caches the activity's target login id; outside ChattingActivityV2 it stays as routed.
     */
    private String getTargetLoginId() {
        if (!TextUtils.isEmpty(mTargetLoginId)) {
            return mTargetLoginId;
        }
        if (getActivity() instanceof ChattingActivityV2) {
            mTargetLoginId = ((ChattingActivityV2) getActivity()).getTargetLoginId();
        }
        return mTargetLoginId;
    }

    private ImUser getTargetUser() {
        if (getActivity() instanceof ChattingActivityV2) {
            return ((ChattingActivityV2) getActivity()).getTargetUser();
        }
        return null;
    }

    private void hideFloatCardViewCloseIcon(View view) {
        if (view != null) {
            Optional.ofNullable(view.<View>findViewById(R.id.id_float_card_close_view))
                    .ifPresent(closeView -> closeView.setVisibility(View.GONE));
        }
    }

    /**
     * Posted so the list has data. The position of the first non-time item with the id is made
     * visible, then that view blinks 500ms later once the scroll has moved; if no item matches,
     * the position equals the list size and only the blink lookup runs.
     */
    private void highlightSpecialMessage(String msgId) {
        if (TextUtils.isEmpty(msgId)) {
            return;
        }
        mUiHandler.post(() -> {
            if (!isActivityAvaiable() || TextUtils.isEmpty(msgId)) {
                return;
            }
            int position = 0;
            for (ChattingMultiItem<ImMessage> item : mAdapter.getDataList()) {
                if (TextUtils.equals(msgId, item.getData().getId()) && !(item instanceof TimeChattingItem)) {
                    ensureItemVisible(position);
                    break;
                }
                position++;
            }
            int targetPosition = position;
            mUiHandler.postDelayed(() -> {
                View itemView = mLinearLayoutManager.findViewByPosition(targetPosition);
                if (itemView != null) {
                    HermesUtils.blinkMsgView(itemView);
                }
            }, 500L);
        });
    }

    /**
     * A ViewStub can be inflated only once, so a second call returns null and the fields keep
     * their first values.
     */
    @Nullable
    private View inflateFloatCardViewStub() {
        if (mFloatMainLayout != null) {
            return null;
        }
        View view = mFloatCardViewStub.inflate();
        mFloatMainLayout = (ViewGroup) view.findViewById(R.id.id_float_main_layout_viewstub);
        mFloatCardView = (FreeBlockCardView) view.findViewById(R.id.id_float_card_free_block_view);
        mFloatMainLayout.setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * Blocked targets never get a float card; a null block result counts as not blocked.
     */
    private void initFloatLayout() {
        ImEngine.withAliId(mSelfAliId).getImContactService().isBlock(getTargetAliId(), (isBlocked, error) -> {
            if (isBlocked != null && isBlocked) {
                return;
            }
            initFloatLayoutAfterCheckBlock();
        });
    }

    /**
     * Priority: a float card service that handles the intent, then a feedback message that leads
     * to an inquiry, then nothing without an ext message, then an immediate send when auto-send is
     * set, and only then parsing the ext message for an order reply card. Parse errors are
     * rethrown only in debug builds.
     */
    private void initFloatLayoutAfterCheckBlock() {
        if (getActivity() == null) {
            return;
        }
        FloatCardService floatCardService = ImBizProvider.getInstance().getFloatCardService();
        if (floatCardService != null && getActivity() != null
                && floatCardService.shouldHandle(getActivity().getIntent())) {
            inflateFloatCardViewStub();
            mFloatMainLayout.removeAllViews();
            ImBizProvider.getInstance().getFloatCardService()
                    .showFloatCard(mFloatMainLayout, getActivity().getIntent(), mPresenterChat);
            return;
        }
        IMFeedbackChatMsg feedbackChatMsg = parseChatExtInfo(mExtMsg);
        if (feedbackChatMsg != null) {
            IMFeedbackMessageInfo customFeedbackInfo = feedbackChatMsg.customFeedbackInfo;
            if (customFeedbackInfo != null && Boolean.parseBoolean(customFeedbackInfo.mcToImInquiry)) {
                inflateFloatCardViewStub();
                mFloatCardView.setVisibility(View.GONE);
                mFloatMainLayout.setTag(FLOAT_CARD_TYPE_KEY, "inquiry");
                return;
            }
        }
        if (TextUtils.isEmpty(mExtMsg)) {
            return;
        }
        if (mAutoSendCard) {
            sendFloatCard();
            return;
        }
        inflateFloatCardViewStub();
        try {
            HermesCustomMessage customMessage = JsonMapper.json2pojo(mExtMsg, HermesCustomMessage.class);
            if (customMessage != null) {
                String floatType = customMessage.customInfoType + "float";
                if (floatType.equals("")) {
                    IMTAOrderMessage orderMessage = JsonMapper.json2pojo(mExtMsg, IMTAOrderMessage.class);
                    if (orderMessage != null && orderMessage.getCustomOrderInfo() != null
                            && !TextUtils.isEmpty(orderMessage.getCustomOrderInfo().orderId)) {
                        asyncLoadReplyBizCard(9, orderMessage.getCustomOrderInfo().orderId, getTargetAliId());
                    }
                } else if (floatType.equals("")) {
                    IMWholesaleMessage wholesaleMessage = JsonMapper.json2pojo(mExtMsg, IMWholesaleMessage.class);
                    if (wholesaleMessage != null && wholesaleMessage.getCustomOrderInfo() != null
                            && !TextUtils.isEmpty(wholesaleMessage.getCustomOrderInfo().orderId)) {
                        asyncLoadReplyBizCard(9, wholesaleMessage.getCustomOrderInfo().orderId, getTargetAliId());
                    }
                }
            }
        } catch (Exception e) {
            if (ImLog.debug()) {
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    /**
     * A list whose only item is a time item also counts as empty.
     */
    private boolean isMessagesEmpty() {
        return mAdapter.getDataList() == null || mAdapter.getDataList().isEmpty()
                || mAdapter.getItemCount() == 1 && mAdapter.getItem(0) instanceof TimeChattingItem;
    }

    /**
     * Accepts "1" or any casing of "true"; "yes" or "0" give false.
     */
    private boolean isTruthyRouteValue(String value) {
        return "1".equals(value) || Boolean.parseBoolean(value);
    }

    /**
     * The screenshot is taken on the IO queue and the report page opens with its path; the monitor
     * records success, a null file, or the exception message.
     */
    private void jumpToH5ReportOffline(String uuid) {
        TaskFactory.forSupportFragmentJob(this, this::generateScreenshotForRefuse).success(file -> {
            if (file != null) {
                AliSourcingHermesRouteImpl.jumpToH5ReportPage(getActivity(), mSelfLoginId, getTargetLoginId(),
                        mSelfAliId, getTargetAliId(), file.getAbsolutePath(), uuid);
                trackReportOffline(true, "success");
                return;
            }
            trackReportOffline(false, "file_is_null");
        }).error(e -> trackReportOffline(false, e.getMessage())).startOn(ExecutorRegistry.getIoQueue());
    }

    /**
     * Search args are passed only while locating, and then "Search" is appended to the track start
     * so such loads are told apart.
     */
    private void loadChatMessage(TrackFrom trackFrom) {
        if (mPresenterChat == null) {
            return;
        }
        ChatSearchArgs searchArgs = isPageLocatingMessage() ? mSearchArgs : null;
        if (searchArgs != null && trackFrom != null) {
            trackFrom.setStart(trackFrom.getStart() + "Search");
        }
        mPresenterChat.loadMessage(searchArgs, trackFrom);
    }

    /**
     * Returns whether a valid cached trade process was shown; called from a background job, so
     * showTradeProcess posts the card to the UI thread.
     */
    private boolean loadLatestChatRelationEventFromLocalIOBlock() {
        return showTradeProcess(ConversationRelationManager.getInstance().getTradeProcess(mTargetAliId));
    }

    private void loadLatestChatRelationEventFromMemory() {
        showTradeProcess(ConversationRelationManager.getInstance().getTradeProcessFromMemory(mTargetAliId));
    }

    /**
     * The range runs from the first visible item to one past the last visible, clamped to the last
     * index. Example: first 10 and last 15 in 20 items check 10 to 16. An empty list gives -1 for
     * both and returns. Only items that auto-mark, are not yet read and were sent by the other
     * side are marked, in one call.
     */
    private void markAndCheckMessagesReadStatus() {
        if (mLinearLayoutManager == null) {
            return;
        }
        int firstPosition = mLinearLayoutManager.findFirstVisibleItemPosition();
        int lastPosition = Math.min(mLinearLayoutManager.findLastVisibleItemPosition() + 1, mAdapter.getItemCount() - 1);
        if (firstPosition == lastPosition) {
            return;
        }
        int count = lastPosition - firstPosition + 1;
        ArrayList<String> unreadIds = count <= 0 ? new ArrayList<>() : new ArrayList<>(count);
        for (int position = firstPosition; position <= lastPosition; position++) {
            ChattingMultiItem<ImMessage> item = mAdapter.getItem(position);
            if (item instanceof ContactsChattingItem) {
                ContactsChattingItem contactsItem = (ContactsChattingItem) item;
                ImMessage message = contactsItem.getData();
                if (contactsItem.autoMarkReaded() && message.getSelfReadStatus() != ImMessage.ReadStatus._READ
                        && !ImUtils.messageSentByMySelf(message, mSelfAliId)) {
                    unreadIds.add(message.getId());
                }
            }
        }
        if (!unreadIds.isEmpty()) {
            ImEngine.withAliId(mSelfAliId).getImMessageService().markMessageRead(mConversationId, unreadIds, null);
        }
    }

    /**
     * Uses the activity's cached conversation when present; otherwise it fetches the unread count.
     * Either way it marks read only when something is unread, and with a cached conversation only
     * when the ids match.
     */
    private void markConversationReadWhenFistLoad() {
        ChattingActivityV2 activity = getActivity() instanceof ChattingActivityV2 ? (ChattingActivityV2) getActivity() : null;
        if (activity == null) {
            return;
        }
        ImConversation conversation = activity.getConversation();
        if (conversation == null) {
            ImEngine.withAliId(mSelfAliId).getImConversationService().getUnreadNum(mConversationId, true, new ImCallback<Integer>() {
                @Override
                public void onError(Throwable e, String errorInfo) {
                }

                @Override
                public void onSuccess(@Nullable Integer unreadNum) {
                    if (unreadNum != null && unreadNum > 0) {
                        markConversationMessagesReaded();
                    }
                }
            }, new TrackFrom("onMessagesFirstLoad"));
            return;
        }
        if (conversation.getUnreadCount() > 0 && TextUtils.equals(conversation.getId(), mConversationId)) {
            markConversationMessagesReaded();
        }
    }

    /**
     * Tells the load-state helper that the page finished loading, for performance measurement.
     */
    private void notifyApmPageFinishes() {
        ViewLoadStateHelper.notifyLoadFinished(mFragmentView);
    }

    /**
     * Any extra callback is told first, then the input view.
     */
    private void onSendError(ImMessage message, ImMsgInfo msgInfo, Throwable e, String reason,
                             @Nullable MessageSendCallback sendCallback) {
        if (sendCallback != null) {
            sendCallback.onSendMsgError(message, e, reason);
        }
        mInputView.onSendMsgError(msgInfo);
    }

    /**
     * After the callbacks, the send is tracked and the lifecycle manager is told the message was
     * sent.
     */
    private void onSendSuccess(ImMessage message, ImMsgInfo msgInfo, @Nullable MessageSendCallback sendCallback) {
        if (sendCallback != null) {
            sendCallback.onSendMsgSuccess(message);
        }
        mInputView.onSendMsgSuccess(message, msgInfo);
        HermesBizUtil.trackGoogleFirebase(getActivity(), mProductId);
        ChatLifecycleEventManager.onMsgSent(message, true);
    }

    /**
     * Returns null for empty or unparsable text, logging the error only in debug builds.
     */
    @Nullable
    private IMFeedbackChatMsg parseChatExtInfo(String extMsg) {
        if (TextUtils.isEmpty(extMsg)) {
            return null;
        }
        try {
            return JsonMapper.json2pojo(extMsg, IMFeedbackChatMsg.class);
        } catch (Exception e) {
            if (ImLog.debug()) {
                ImLog.e(TAG, "parseChatExtInfo error=" + e.getMessage());
            }
            return null;
        }
    }

    /**
     * The rate-supplier action name embeds both ali ids so only updates for this pair reach this
     * page. Resend events prefer a file item over the original path; inquiry refreshes need a Map
     * and ChattingActivityV2. onDestroy unregisters the receiver.
     */
    private void registerLocalBroadcastReceiver() {
        String rateSupplierAction = "im_rate_supplier_update_event_" + mSelfAliId + "_" + mTargetAliId;
        mLocalBroadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                FragmentActivity activity = getActivity();
                if (activity == null) {
                    return;
                }
                String action = intent.getAction();
                if ("enalibaba.android.intent.action.MSGRESEND".equals(action)) {
                    TrackFrom trackFrom = ImTrace.createFullTrackFrom("EventMsgResend");
                    String originPath = intent.getStringExtra("originPath");
                    FileChooserItem fileItem = (FileChooserItem) intent.getParcelableExtra("local_file_item");
                    if (fileItem != null) {
                        sendLocalFile(fileItem, trackFrom);
                        return;
                    }
                    sendImageOrVideo(originPath, false, false, trackFrom);
                    return;
                }
                if ("inquirySuccessRefreshConv".equals(action)) {
                    if (intent.getExtras() != null && intent.getExtras().get("params") instanceof Map) {
                        if (activity instanceof ChattingActivityV2) {
                            ((ChattingActivityV2) activity).refreshConvAfterInquirySuccess((Map) intent.getExtras().get("params"));
                            return;
                        }
                        ImUtils.monitorUT("ImChatFromInquiryRefreshMonitor", new TrackMap("case", "ContextNotInChatting"));
                    }
                    return;
                }
                if (rateSupplierAction.equals(action)) {
                    updateRateSupplierCardMessage();
                    return;
                }
                if ("ContainerEventCenter".equals(action)) {
                    if ("App.review.post.message.event".equals(intent.getStringExtra("name"))) {
                        updateRateSupplierCardMessage();
                        ToastHelper.showToast(activity, R.string.im_rate_supplier_service_sumbit_success);
                    }
                } else if ("IM_contact_target_info_update".equals(action) && mOnLoadCallback != null) {
                    mOnLoadCallback.onRefreshTargetProfile(intent.getStringExtra(""));
                }
            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction("enalibaba.android.intent.action.MSGRESEND");
        filter.addAction("kASCIMShowDraftOrderAlartNotification");
        filter.addAction("inquirySuccessRefreshConv");
        filter.addAction(rateSupplierAction);
        filter.addAction("ContainerEventCenter");
        filter.addAction("IM_contact_target_info_update");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mLocalBroadcastReceiver, filter);
    }

    /**
     * The flags arrive as strings and are stored as 1 for true and 2 for false. A changed card
     * refreshes the input view's card. The auto-send happens at most once, because it sets
     * "show_new_badge" to 1 and clears "need_auto_send_card" before sending in the background.
     */
    private void requestMyBusinessCardOnActivityResult(Intent data) {
        FlutterRouterResponse response = FlutterInterface.getInstance().getFlutterRouterResponse(data);
        if (response == null || !response.success) {
            return;
        }
        Map<String, Object> result = response.result;
        if (result == null) {
            return;
        }
        boolean isChanged = Boolean.parseBoolean((String) result.get("isChanged"));
        boolean showCompanyName = Boolean.parseBoolean((String) response.result.get("showCompanyName"));
        boolean showCertifications = Boolean.parseBoolean((String) response.result.get("showCertifications"));
        SharedPreferences.Editor editor = PreferenceHelper.getEditor(getContext());
        editor.putInt("show_company", showCompanyName ? 1 : 2);
        editor.putInt("show_certifications", showCertifications ? 1 : 2);
        editor.apply();
        TrackMap trackMap = new TrackMap("chatSchema", getChatActivityUrl());
        if (isChanged && mInputView != null) {
            mInputView.refreshMyBusinessCard();
            trackMap.addMap("refreshMyBusinessCard", true);
        }
        if (PreferenceHelper.getBoolean(getContext(), "need_auto_send_card", false)
                && PreferenceHelper.getIntWithDefault(getContext(), "show_new_badge", 0) == 0) {
            SharedPreferences.Editor badgeEditor = PreferenceHelper.getEditor(getContext());
            badgeEditor.putInt("show_new_badge", 1);
            badgeEditor.putBoolean("need_auto_send_card", false);
            badgeEditor.apply();
            TaskFactory.forBackgroundJob(() -> BizChat.getInstance()
                    .sendBusinessCardNew(getTargetAliId(), showCompanyName, true, showCertifications)).success(sent -> {
            }).start();
            trackMap.addMap("sendMyBusinessCard", true);
        }
        ImUtils.monitorUT("ChatSendMyBusinessCardV841", trackMap);
    }

    /**
     * With a product id, a product reply card loads when the schema type is 0 or 3; without one,
     * only the logistics page and biz type with schema type 2881 load the logistics card.
     */
    private void requestReplyBizCard() {
        if (!TextUtils.isEmpty(mProductId)) {
            int cardType = HermesBizUtil.getCardTypeBySchema(getActivity());
            if (cardType == 0 || 3 == cardType) {
                asyncLoadReplyBizCard(3, mProductId, getTargetAliId());
            }
        } else if ("buyer_logistics".equals(mFromPage) && "logisticsSolution".equals(mBizType)) {
            int cardType = HermesBizUtil.getCardTypeBySchema(getActivity());
            if (2881 == cardType) {
                asyncLoadReplyBizCard(cardType, HermesBizUtil.getLogisticsReplyCardIdBySchema(getActivity()), getTargetAliId());
            }
        }
    }

    /**
     * Only non-empty input is saved; clearing the draft is handled by onEditText.
     */
    private void saveInputDraftIfNeeded() {
        InputContent inputContent = mInputView != null ? mInputView.getInputContent(true) : null;
        if (inputContent != null && !TextUtils.isEmpty(inputContent.getContent())) {
            ImCallback<Boolean> callback = new ImCallback<Boolean>() {
                @Override
                public void onError(Throwable e, String errorInfo) {
                }

                @Override
                public void onSuccess(@Nullable Boolean success) {
                }
            };
            ImEngine.withAliId(mSelfAliId).getImConversationService().createConversationDraft(mConversationId, inputContent, callback);
        }
    }

    /**
     * Never moves the list while locating a message. The negative offset places the last item's
     * top above the list top, and the layout manager then closes the gap at the end, so even a
     * tall last message ends up showing its bottom.
     */
    private void scrollToBottom() {
        if (isPageLocatingMessage()) {
            return;
        }
        mLinearLayoutManager.scrollToPositionWithOffset(mAdapter.getItemCount() - 1, -1000);
    }

    /**
     * The monitor fires before parsing on every call. Each custom info type maps to one card or
     * order text send, and the ext message is cleared after the switch so it is not sent twice;
     * parse errors are reported and rethrown only in debug builds.
     */
    private void sendExtMessageByNewChannel() {
        if (TextUtils.isEmpty(mExtMsg)) {
            return;
        }
        ImUtils.monitorUT("ChatParseExtMsgErrorV871", new TrackMap("", mExtMsg));
        try {
            HermesCustomMessage customMessage = JsonMapper.json2pojo(mExtMsg, HermesCustomMessage.class);
            CardParam card = new CardParam();
            switch (customMessage.customInfoType) {
                case "0": {
                    ImQuoteMessage quoteMessage = JsonMapper.json2pojo(mExtMsg, ImQuoteMessage.class);
                    card.mQuoteId = quoteMessage.getCustomRfqInfo() != null ? quoteMessage.getCustomRfqInfo().quotationId : "";
                    card.mType = 8;
                    onSendCard(card);
                    break;
                }
                case "1": {
                    IMTAOrderMessageInfo orderInfo = sendOrderCard();
                    if (orderInfo != null && !TextUtils.isEmpty(orderInfo.content)) {
                        onSendText(orderInfo.content, null);
                    }
                    break;
                }
                case "2": {
                    IMFeedbackFloatChatMsg feedbackMsg = JsonMapper.json2pojo(mExtMsg, IMFeedbackFloatChatMsg.class);
                    String encryFeedbackId = "";
                    String encryTradeId;
                    if (feedbackMsg.getCustomFeedbackInfo() != null) {
                        encryFeedbackId = feedbackMsg.getCustomFeedbackInfo().encryFeedbackId;
                        encryTradeId = feedbackMsg.getCustomFeedbackInfo().encryTradeId;
                    } else {
                        // Without feedback info, the trade id "-1" and an empty feedback id are
                        // sent.
                        encryTradeId = "-1";
                    }
                    card.mEncryFeedbackId = encryFeedbackId;
                    card.mEncryTradeId = encryTradeId;
                    card.mType = 6;
                    onSendCard(card);
                    break;
                }
                case "9": {
                    ImWholesaleMessageInfo wholesaleInfo = JsonMapper.json2pojo(mExtMsg, IMWholesaleMessage.class).getCustomOrderInfo();
                    card.mOrderId = wholesaleInfo.orderId;
                    card.mOrderEncryId = wholesaleInfo.orderEncryId;
                    card.mType = 11;
                    onSendCard(card);
                    break;
                }
                case "8": {
                    CardParam businessCard = new CardParam();
                    businessCard.mType = 1;
                    onSendCard(businessCard);
                    break;
                }
                default:
                    break;
            }
            mExtMsg = null;
            ImUtils.monitorUT("ImMonitorSendExtMsgTypeV55", new TrackMap("customInfoTypeV2", customMessage.customInfoType));
        } catch (Exception e) {
            ImUtils.monitorUT("ChatParseExtMsgErrorV868", new TrackMap("errorMsg", e.getMessage()));
            if (ImLog.debug()) {
                throw new RuntimeException(e.getMessage());
            }
        }
    }

    /**
     * Sends the ext message first, then a product card if the schema asks for one.
     */
    private void sendFloatCard() {
        sendExtMessageByNewChannel();
        autoSendProductCard();
    }

    private void sendLocalWelcomeMessage(String avatar, String displayName, TrackFrom trackFrom) {
        ImMessage welcomeMessage = HermesAtmUtils.createLocalWelcomeMessage(mConversationId,
                getString(R.string.chat_new_welcome_1), getString(R.string.chat_new_welcome_2), avatar, displayName);
        mPresenterChat.sendLocalMessage(welcomeMessage, null, trackFrom);
    }

    /**
     * Missing order info still sends a type 9 card with empty ids; the info is returned so the
     * caller can also send its content as text.
     */
    @Nullable
    private IMTAOrderMessageInfo sendOrderCard() {
        IMTAOrderMessageInfo orderInfo = null;
        try {
            IMTAOrderMessage orderMessage = JsonMapper.json2pojo(mExtMsg, IMTAOrderMessage.class);
            String orderId = "";
            String orderEncryId = "";
            orderInfo = orderMessage.getCustomOrderInfo();
            boolean onCreation = false;
            if (orderInfo != null) {
                orderId = orderInfo.orderId;
                orderEncryId = orderInfo.orderEncryId;
                onCreation = orderInfo.onCreation;
            }
            CardParam card = new CardParam();
            card.mOrderId = orderId;
            card.mOrderEncryId = orderEncryId;
            card.mType = 9;
            card.onCreation = onCreation;
            onSendCard(card);
            return orderInfo;
        } catch (Exception e) {
            if (ImLog.debug()) {
                throw new RuntimeException(e.getMessage());
            }
            return orderInfo;
        }
    }

    /**
     * Restores a saved draft into the input only while the activity is available; restoring goes
     * through setInputContent's delay.
     */
    private void setInputContentIfHasDraft() {
        ImEngine.withAliId(mSelfAliId).getImConversationService().getConversationDraft(mConversationId, new ImCallback<InputContent>() {
            @Override
            public void onError(Throwable e, String errorInfo) {
            }

            @Override
            public void onSuccess(@Nullable InputContent draft) {
                if (isActivityAvaiable() && draft != null && !TextUtils.isEmpty(draft.getContent())) {
                    setInputContent(draft.getContent());
                }
            }
        });
    }

    /**
     * Only the translated item kinds move the performance change time, because their translations
     * change item height.
     */
    private void setShakeLastChangeTime(ChattingMultiItem item) {
        if (item instanceof TextWithTranslateChattingItem
                || item instanceof TextWithReplyWithTranslateChattingItem
                || item instanceof ImageWithReplyWithTranslateChattingItem
                || item instanceof VideoWithReplyWithTranslateChattingItem) {
            ChattingPerformanceTrack.getInstance().setLastChangeTime(SystemClock.elapsedRealtime());
        }
    }

    /**
     * Order: a Boolean extra, a non-empty string extra, then the URI query value; with none of
     * these the bar is hidden.
     */
    private boolean shouldHideAiAutoReplyBar() {
        Activity activity = getActivity();
        if (activity != null && activity.getIntent() != null) {
            Intent intent = activity.getIntent();
            Bundle extras = intent.getExtras();
            Object extraValue = extras != null ? extras.get(KEY_HIDE_AI_AUTO_REPLY_BAR) : null;
            if (extraValue instanceof Boolean) {
                return (Boolean) extraValue;
            }
            if (extraValue instanceof String) {
                String extraString = (String) extraValue;
                if (!TextUtils.isEmpty(extraString)) {
                    return isTruthyRouteValue(extraString);
                }
            }
            Uri uri = intent.getData();
            String queryValue = uri != null ? uri.getQueryParameter(KEY_HIDE_AI_AUTO_REPLY_BAR) : null;
            if (!TextUtils.isEmpty(queryValue)) {
                return isTruthyRouteValue(queryValue);
            }
        }
        return true;
    }

    /**
     * No card data means no icon. With data, the icon shows unless "showCloseIcon" equals the
     * string "false".
     */
    private boolean showCloseIcon(@Nullable FbCardWrapper wrapper) {
        if (wrapper != null && wrapper.bizCard != null) {
            JSONObject data = wrapper.bizCard.data;
            if (data != null) {
                return !"false".equals(data.get("showCloseIcon"));
            }
        }
        return false;
    }

    /**
     * Inflates the stub on first use; a null wrapper hides the card in updateFloatCard, and no
     * card message is passed, so a "send" action from this card sends null.
     */
    private void showFloatCardView(@Nullable FbCardWrapper wrapper) {
        if (mFloatCardView == null) {
            inflateFloatCardViewStub();
        }
        if (mFloatMainLayout != null) {
            if (showCloseIcon(wrapper)) {
                showFloatCardViewCloseIcon(mFloatMainLayout);
            } else {
                hideFloatCardViewCloseIcon(mFloatMainLayout);
            }
        }
        updateFloatCard(mFloatCardView, wrapper, null, 0);
    }

    /**
     * The close click hides the whole float layout passed in, not only the card.
     */
    private void showFloatCardViewCloseIcon(View view) {
        if (view == null) {
            return;
        }
        ImageView closeView = (ImageView) view.findViewById(R.id.id_float_card_close_view);
        if (closeView != null) {
            closeView.setVisibility(View.VISIBLE);
            closeView.setImageResource(R.drawable.ic_float_card_close);
            closeView.setOnClickListener(v -> {
                view.setVisibility(View.GONE);
                ImUtils.monitorUT("IMChatFloatCardCloseViewClick", new TrackMap("", mConversationId));
            });
        }
    }

    /**
     * A valid, unexpired card is shown at once on the main thread or posted from others, and true
     * is returned; an expired one is cleared from the cache and false is returned.
     */
    private boolean showTradeProcess(TradeProcess process) {
        if (process == null || process.data == null) {
            return false;
        }
        FbBizCard bizCard = process.data;
        if (process.expiredTime > System.currentTimeMillis()) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                showFloatCardView(BusinessCardUtil.convertFbCardWrapper(bizCard));
                return true;
            }
            mUiHandler.post(() -> showFloatCardView(BusinessCardUtil.convertFbCardWrapper(bizCard)));
            return true;
        }
        ConversationRelationManager.getInstance().clearTradeProcess(mTargetAliId);
        return false;
    }

    /**
     * Takes the screenshot on the IO queue and, once a file exists, fetches the target login id.
     */
    private void takeScreenshotForRefuse(String msgId) {
        TaskFactory.forSupportFragmentJob(this, this::generateScreenshotForRefuse).success(file -> {
            if (file != null) {
                ImIdHelper.getInstance().asyncFetchLoginIdByAliId(getTargetAliId(), new TrackFrom("startReportActivity"), loginId -> {
                });
            }
        }).startOn(ExecutorRegistry.getIoQueue());
    }

    /**
     * Adds conversation, target, self and business ids to every message.
     */
    private void tlogMsg(String msg) {
        String businessId = ChattingPerformanceTrack.getInstance().getBusinessTrack().getBusinessId();
        ImLog.tlogMsg(TAG, msg + "" + mConversationId + ",targetId=" + getTargetAliId() + ",selfId=" + mSelfAliId
                + ",businessId=" + businessId);
    }

    private void trackLoadMsgEmpty() {
        ImUtils.monitorUT("ChatMsgLoadEmpty", ChattingPerformanceTrack.getInstance().getTraceItem("showChatItems")
                .errorTrackMap("showChatItems", -1, "ChatMsgLoadEmpty")
                .addMap("chatSchema", getChatActivityUrl())
                .addMap("", mConversationId));
    }

    // 自己发送的消息未读，其后却有对方的消息时上报
    private void trackReadStatusErrorMsg() {
        if (mLinearLayoutManager == null) {
            return;
        }
        int firstPosition = mLinearLayoutManager.findFirstVisibleItemPosition();
        int lastPosition = Math.min(mLinearLayoutManager.findLastVisibleItemPosition() + 1, mAdapter.getItemCount() - 1);
        if (firstPosition == lastPosition) {
            return;
        }
        ImMessage unreadSentMessage = null;
        for (int position = firstPosition; position <= lastPosition; position++) {
            ChattingMultiItem<ImMessage> item = mAdapter.getItem(position);
            if (item instanceof ContactsChattingItem) {
                ContactsChattingItem contactsItem = (ContactsChattingItem) item;
                ImMessage message = contactsItem.getData();
                boolean sentByMySelf = ImUtils.messageSentByMySelf(message, mSelfAliId);
                if (!sentByMySelf && unreadSentMessage != null) {
                    ImUtils.monitorUT("2022MC_IM_UNREAD_MONITOR", new TrackMap("message_id", unreadSentMessage.getId())
                            .addMap("status", unreadSentMessage.getReadStatus().toString()));
                    return;
                }
                boolean showUnread = contactsItem.isNeedSowSendReadStatusText()
                        && message.getReadStatus() == ImMessage.ReadStatus._UNREAD;
                if (sentByMySelf && showUnread) {
                    unreadSentMessage = message;
                }
            }
        }
    }

    private void trackReportOffline(boolean success, String msg) {
        ImUtils.monitorUT("ChatPageReportOfflineMonitor", new TrackMap("status", success ? "success" : "fail").addMap("msg", msg));
    }

    /**
     * Includes the current login status so blocked sends can be matched with the connection state.
     */
    private void trackSendMsgBeforeError(String errCase, @Nullable String errType, @Nullable TrackFrom trackFrom) {
        ImUtils.monitorUT("ImSendMsgBeforeMonitor", new TrackMap("errCase", errCase)
                .addMap(trackFrom)
                .addMap("targetId", getTargetAliId())
                .addMap("errType", errType)
                .addMap("selfId", mSelfAliId)
                .addMap("", mConversationId)
                .addMap("loginStatus", ImEngine.withAliId(mSelfAliId).getLoginService().getLoginStatus().name()));
    }

    /**
     * Same visible range as the read marking. Only received text or struct messages with content
     * that are not business cards or bare URLs are posted, and only when uncached or cached with
     * state 0.
     */
    private void translateVisibleMessages() {
        if (mLinearLayoutManager == null) {
            return;
        }
        int firstPosition = mLinearLayoutManager.findFirstVisibleItemPosition();
        int lastPosition = Math.min(mLinearLayoutManager.findLastVisibleItemPosition() + 1, mAdapter.getItemCount() - 1);
        if (firstPosition == lastPosition) {
            return;
        }
        for (int position = firstPosition; position <= lastPosition; position++) {
            ChattingMultiItem<ImMessage> item = mAdapter.getItem(position);
            if (item instanceof TextChattingItem || item instanceof TextWithReplyChattingItem
                    || item instanceof ImageWithReplyChattingItem || item instanceof VideoWithReplyChattingItem
                    || item instanceof StructChattingItem) {
                ImMessage message = item.getData();
                if ((message.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_TEXT
                        || message.getMessageElement().getType() == ImMessageElement.MessageType._TYPE_STRUCT)
                        && !ImUtils.messageSentByMySelf(message, mSelfAliId)) {
                    String content = message.getMessageElement().content();
                    if (!TextUtils.isEmpty(content) && !BusinessCardUtil.isBusinessCard(message)
                            && !UrlCardUtil.pureUrl(content)) {
                        TranslateInfo cache = TranslateCacheManager.getInstance(mSelfAliId).getCache(message);
                        if (cache == null || cache.getState() == 0) {
                            mPresenterTranslate.post(message, mPresenterChat);
                        }
                    }
                }
            }
        }
    }

    /**
     * Gives up while the meeting entrance is shown or when detached; a null wrapper hides the
     * view. Card events route "send" to onSendCard with the stored message, "close" to hiding the
     * card, and other actions to DxCardBusinessEventFactory. The first event marks the performance
     * change time once, and each event is click-tracked. Exposure errors are ignored.
     */
    @SuppressLint("Range")
    private void updateFloatCard(FreeBlockCardView cardView, @Nullable FbCardWrapper wrapper, @Nullable String cardMessage, int cardType) {
        if (mShowFloatMeetingEntrance || getActivity() == null) {
            return;
        }
        if (wrapper == null) {
            cardView.setVisibility(View.GONE);
            return;
        }
        cardView.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams layoutParams = cardView.getLayoutParams();
        // The card is measured at the full screen width, with the height spec derived from -2.
        layoutParams.width = DXWidgetNode.DXMeasureSpec.makeMeasureSpec(DisplayMetricsUtil.getScreenWidth(getActivity()), 1073741824);
        layoutParams.height = DXWidgetNode.DXMeasureSpec.makeMeasureSpec(-2, Integer.MIN_VALUE);
        wrapper.useWidthSpecWithMargin = 0;
        cardView.setTemplate(PresenterBusinessCard.getInstance().getFreeBlockEngine(getActivity()), wrapper, (eventData, blockView) -> {
            if (getActivity() == null) {
                return;
            }
            if (!ChattingPerformanceTrack.getInstance().getHasUpdateFloatCard()) {
                ChattingPerformanceTrack.getInstance().setLastChangeTime(SystemClock.elapsedRealtime());
                ChattingPerformanceTrack.getInstance().setHasUpdateFloatCard(true);
            }
            if (eventData == null) {
                return;
            }
            Object[] eventArgs = eventData.data;
            String actionName = null;
            String actionType = null;
            JSONObject actionParams = null;
            if (eventArgs != null && eventArgs.length > 0 && eventArgs[0] instanceof JSONObject) {
                JSONObject action = (JSONObject) eventArgs[0];
                actionName = action.getString("actionName");
                actionParams = action.getJSONObject("actionParams");
                if (actionParams != null) {
                    actionType = actionParams.getString("type");
                }
            }
            if (TextUtils.equals(actionName, "send")) {
                ImMsgInfo imMsgInfo = new ImMsgInfo(ImTrace.createFullTrackFrom("ChatFloatCard"));
                imMsgInfo.setLocalExtra(new TrackMap("sendFrom", "ChatFloatCard"));
                if (mProductId != null && !TextUtils.isEmpty(mProductId)) {
                    imMsgInfo.getLocalExtra().put("productId", mProductId);
                }
                onSendCard(cardMessage, imMsgInfo);
                mInputView.hideFloatCardViewVisibility();
            } else if (TextUtils.equals(actionName, "close")) {
                mInputView.hideFloatCardViewVisibility();
            } else {
                DxCardBusinessEventFactory.createInstance(actionName, actionType)
                        .send(mInputView, blockView.getMessage(), eventData, mPresenterChat);
            }
            TrackMap trackMap = new TrackMap("actionName", actionName).addMap("cardType", cardType);
            String actionText = "";
            if (wrapper.bizCard != null && wrapper.bizCard.data != null) {
                actionText = wrapper.bizCard.data.getString("actionText");
            }
            String desc = "";
            if (wrapper.bizCard != null && wrapper.bizCard.data != null) {
                desc = wrapper.bizCard.data.getString("desc");
            }
            HermesBizUtil.trackFloatCardClick(actionParams, actionType, getPageInfo(),
                    trackMap.addMap("actionText", actionText).addMap("desc", desc));
        });
        try {
            HermesBizUtil.trackFloatCardExposure(wrapper.bizCard, getPageInfo());
        } catch (Exception e) {
        }
    }

    /**
     * Each rate-supplier card item has its cached card cleared, is rebuilt, and its first rebuilt
     * item replaces it. Submit fatigue is recorded only for the new-scene buckets. The presenter
     * is then asked to refresh the card messages and the submit is reported.
     */
    private void updateRateSupplierCardMessage() {
        ArrayList<ChattingMultiItem<ImMessage>> dataList = mAdapter.getDataList();
        String rateSupplierCard = ImAbUtils.getRateSupplierCard();
        if (dataList != null) {
            for (int index = 0; index < dataList.size(); index++) {
                ChattingMultiItem<ImMessage> item = dataList.get(index);
                if (item instanceof DynamicCardMiddleChatItem) {
                    ImMessage message = item.getData();
                    if (HermesUtils.isRateSupplierCardMessage(message)) {
                        PresenterBusinessCard.getInstance().clearFbBizCardCache(message.getCacheId());
                        List<ChattingMultiItem<ImMessage>> newItems = mAbsChatViewer.getIcbuDataItems(message,
                                message.getMessageElement().getExtraInfo());
                        if (newItems != null && newItems.size() > 0) {
                            dataList.set(index, newItems.get(0));
                            mAdapter.setArrayList(dataList);
                        }
                    }
                }
            }
            if ("old_card_with_new_scene".equals(rateSupplierCard) || "new_card_with_new_scene".equals(rateSupplierCard)) {
                TaskFactory.forSupportFragmentJob(this, () -> BizChat.getInstance()
                        .setNewRateSupplierCardFatigue(getTargetAliId(), "evalSubmit", 2592000)).start();
            }
        }
        mPresenterChat.doInvokeRateSupplierCardMessageAsync();
        ImUtils.monitorUT("ImRateSupplierCardSubmit", new TrackMap("rateSupplierCardBucket", rateSupplierCard));
    }

    /**
     * Only the first reason reaches the callback; later calls are ignored even if the callback is
     * set afterwards.
     */
    private void updateTmPassCacheIfNeeded(String reason) {
        if (mTmPassCacheUpdateCallBack != null && needUpdateTmPassCache) {
            needUpdateTmPassCache = false;
            mTmPassCacheUpdateCallBack.onUpdateTmPassCache(reason);
        }
    }

    /**
     * Presenter-facing view: the presenter calls it to deliver item lists, message updates and
     * block state, and it answers with the fragment's presenters, input view and URI.
     */
    public class ChatMessageViewer extends AbsChatViewer {

        public ChatMessageViewer(Context context, PageTrackInfo pageTrackInfo) {
            super(context, pageTrackInfo);
        }

        private boolean isPageFromProduct() {
            return !TextUtils.isEmpty(mProductId) && "product_detail".equals(mFromPage);
        }

        @Override
        public boolean canCallTarget() {
            return false;
        }

        /**
         * No chat context is supplied for this page.
         */
        @Override
        public ChatContext getChatContext() {
            return null;
        }

        @Nullable
        @Override
        public Uri getChatUri() {
            return getChatActivityUri();
        }

        @Override
        public Fragment getFragment() {
            return ChattingFragmentV2.this;
        }

        @Override
        public IInputPluginView.OnChildInputViewAction getInputViewAction() {
            return mInputView;
        }

        @Override
        public PresenterChat getPresenterChat() {
            return mPresenterChat;
        }

        @Override
        public PresenterTranslate getPresenterTranslate() {
            return mPresenterTranslate;
        }

        /**
         * Blocking and unblocking both reload the messages to reflect the new state.
         */
        @Override
        public void onBlocked(String targetAliId) {
            loadChatMessage(new TrackFrom("ChatBlocked"));
            ImUtils.monitorUT("ChatOnBlockedTargetMonitor", new TrackMap("", mConversationId).addMap("", targetAliId));
        }

        /**
         * A deleted target closes the whole chat page.
         */
        @Override
        public void onDeleted(String targetAliId) {
            ChattingFragmentV2.this.finishActivity();
        }

        /**
         * Ignores other conversations. It searches a snapshot from the newest item backwards; for
         * action 7 the extra info is copied into the held message, and any match rebinds the whole
         * list.
         */
        @Override
        public void onMessageUpdate(@NonNull ImMessage message, int action) {
            if (!TextUtils.equals(mConversationId, message.getConversationId())) {
                return;
            }
            ArrayList<ChattingMultiItem<ImMessage>> dataList = mAdapter.getDataList();
            if (dataList == null || dataList.isEmpty()) {
                return;
            }

            CopyOnWriteArrayList<ChattingMultiItem<ImMessage>> data = new CopyOnWriteArrayList<>(dataList);
            for (int i = data.size() - 1; i >= 0; i--) {
                ChattingMultiItem<ImMessage> item = data.get(i);
                ImMessage imMessage = item.getData();
                if (MessageUtils.sameImMessage(imMessage, message)) {
                    if (action == 7) {
                        item.getData().getMessageElement().setExtraInfo(message.getMessageElement().getExtraInfo());
                    }
                    ChattingFragmentV2.this.notifyDataSetChanged();
                    break;
                }
            }
        }

        @Override
        public void onUnblocked(String targetAliId) {
            loadChatMessage(new TrackFrom("ChatUnblocked"));
            ImUtils.monitorUT("ChatOnUnBlockedTargetMonitor", new TrackMap("", mConversationId).addMap("", targetAliId));
        }

        /**
         * Runs once. If the activity's conversation has no last message, the welcome is added at
         * once; otherwise it is added one second later only if the list still holds nothing but
         * possibly a time item.
         */
        private void addLocalWelcomeMessageIfFirstChat() {
            if (mEnteredAddLocalWelcomeMessage) {
                return;
            }

            mEnteredAddLocalWelcomeMessage = true;
            // 如果首屏没有消息，显示欢迎语
            if (!mHasAddLocalWelcomeMessage && !TextUtils.isEmpty(mConversationId)) {

                if (ChattingFragmentV2.this.getActivity() instanceof ChattingActivityV2) {
                    ImConversation conversation = ((ChattingActivityV2) ChattingFragmentV2.this.getActivity()).getConversation();
                    if (conversation != null && !conversation.hasLastMsg()) {
                        // 会话没有最后一条消息，直接显示
                        addLocalWelcomeMessage();
                        return;
                    }
                }

                mUiHandler.postDelayed(() -> {
                    if (ChattingFragmentV2.this.getActivity() != null && isMessagesEmpty()) {
                        addLocalWelcomeMessage();
                    }
                }, 1000);
            }
        }

        /**
         * Type 1 takes a screenshot for the report and tracks the click, type 2 opens the confirm
         * dialog; every type is reported.
         */
        @Override
        public void refuseTA(long type, String msgId) {
            if (type == 1) {
                takeScreenshotForRefuse(msgId);
                BusinessTrackInterface.getInstance().trackClick(ChattingFragmentV2.this.getPageInfo(), "OfflineOrderReportClick");
            } else if (type == 2) {
                HermesBizUtil.showRefuseTAConfirmDialog(ChattingFragmentV2.this.getActivity());
            }
            ImUtils.monitorUT("ImChatRefuseTAClickV58", new TrackMap("msgId", msgId).addMap("type", type));
        }

        /**
         * The hint is reset before the input view enters reply mode for the message.
         */
        @Override
        public void replyMessage(ImMessage message, boolean quote) {
            mInputView.setHint(true, null);
            mInputView.replyMessage(message, mSelfAliId, quote);
        }

        @Override
        public void reEditMessage(String content) {
            if (mInputView != null) {
                mInputView.setTextToInputText(content, 4);
            }
        }

        @Override
        public void refreshList() {
            ChattingFragmentV2.this.notifyDataSetChanged();
        }

        @Override
        public void reportOffline(String messageId, String uuid) {
            jumpToH5ReportOffline(uuid);
            TrackMap trackMap = new TrackMap("uuid", uuid)
                    .addMap("", mSelfAliId)
                    .addMap("", ChattingFragmentV2.this.getTargetAliId())
                    .addMap("messageId", messageId);
            BusinessTrackInterface.getInstance().trackClickWithMap(ChattingFragmentV2.this.getPageInfo(), "reportOffline", trackMap);

        }

        @Override
        public void sendImageOrVideo(MediaAsset asset, boolean needSaveToSystem) {
            ChattingFragmentV2.this.sendImageOrVideo(asset, new TrackFrom("ChatSendImageOrVideo"));
        }

        @Override
        public void showBusinessCardPanel() {
            mInputView.openBusinessCardLayout(true);
        }

        /**
         * Compares the new list with the adapter's previous list to find the case: first load,
         * newer page, older page, new message received, or own message sent; each case sets
         * scrolling, read marking, translation and counting. Ignored with a report once the
         * activity is gone.
         */
        @Override
        public void showChatItems(final ArrayList<ChattingMultiItem<ImMessage>> chatItems, final boolean isLoadNew, boolean isLoadAfterDeleted, @Nullable TrackFrom trackFrom) {
            if (!ChattingFragmentV2.this.isActivityAvaiable()) {
                ImUtils.monitorUT("ChatShowItemsPageDestroyed", new TrackMap("", mConversationId).addMap("selfId", mSelfAliId).addMap(trackFrom));
                return;
            }
            long showTime = SystemClock.elapsedRealtime();
            ChattingPerformanceTrack.getInstance().setMsgLoaded(showTime);
            ChattingPerformanceTrack.getInstance().setTotalMsgCount(chatItems == null ? 0 : chatItems.size());
            mSwipeRefreshLayout.setRefreshing(false);
            isNewMsgLoading = false;

            tlogMsg("showChatItems begin. items=" + (chatItems != null ? chatItems.size() : -1) + ",isLoadNew=" + isLoadNew + ",trackFrom=" + trackFrom);
            boolean needCheck = false;
            if (chatItems != null && !chatItems.isEmpty()) {
                ArrayList<ChattingMultiItem<ImMessage>> dataList = mAdapter.getDataList();
                // A null list, not an empty one, marks the first delivery, since the adapter has
                // had no list set yet.
                boolean isFirstTime = dataList == null;
                if (!isFirstTime) {
                    int oldSize = dataList.size();
                    int newSize = chatItems.size();
                    // Both lists are non-empty here, so reading their last items is in range.
                    ImMessage oldLastMsg = dataList.get(oldSize - 1).getData();
                    ImMessage newLastMsg = chatItems.get(newSize - 1).getData();

                    mAdapter.setArrayList(chatItems);
                    tlogMsg("showChatItems end setArrayList notFirst. items=" + chatItems.size() + ",isLoadNew=" + isLoadNew + ",trackFrom=" + trackFrom);

                    // 无更多新消息
                    if (isLoadNew && newSize == oldSize) {
                        hasMoreNewMsg = false;
                    }
                    if (newSize == oldSize) {
                        hasMoreOldMsg = false;
                    }

                    if (isLoadNew) {
                        // 加载更新的消息，停留在上一次的位置
                        int lastVisiblePosition = mLinearLayoutManager.findFirstCompletelyVisibleItemPosition();
                        mRecyclerView.scrollToPosition(lastVisiblePosition);
                    } else if (oldLastMsg.isLocalMsg() == newLastMsg.isLocalMsg() && ((oldLastMsg.isLocalMsg() && TextUtils.equals(oldLastMsg.getClientId(), newLastMsg.getClientId())) || TextUtils.equals(oldLastMsg.getId(), newLastMsg.getId()))) {
                        // 加载更多的消息，停留在上一次的位置
                        if (oldSize != newSize) {
                            // 如果是首次，那么滑动到最后
                            if (mPresenterChat.firstPageLoad()) {
                                mRecyclerView.scrollToPosition(newSize - 1);
                            } else {
                                // Keeps the reader's place after older items were prepended.
                                // Example: last fully visible 5 and 20 prepended gives 25, one
                                // back gives 24, which is scrolled to.
                                int lastVisiblePosition = mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                                int extra = newSize - oldSize;
                                lastVisiblePosition += extra;
                                if (lastVisiblePosition > 1) {
                                    lastVisiblePosition--;
                                }
                                if (lastVisiblePosition > 0) {
                                    mRecyclerView.scrollToPosition(lastVisiblePosition);
                                }
                            }

                        }
                    } else if (!ImUtils.messageSentByMySelf(newLastMsg, mSelfAliId)) {
                        // 收到新消息
                        markConversationMessagesReaded();

                        // Falls back to the last partly visible item when no item is fully
                        // visible.
                        int lastVisiblePosition = mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                        if (lastVisiblePosition == -1) {
                            lastVisiblePosition = mLinearLayoutManager.findLastVisibleItemPosition();
                        }
                        // Example: 30 old items with index 29 last visible gives 30, equal to the
                        // old size, so the reader was at the bottom and follows the new message.
                        ++lastVisiblePosition;
                        // 如果更新之前已经在最后, 新消息直接滑动之后
                        if (oldSize == lastVisiblePosition) {
                            scrollToBottom();
                            markAndCheckMessagesReadStatus();
                        }

                        // 对新增消息进行自动翻译
                        checkIfNeedAutoTranslateVisibleReceivedItems(chatItems.get(newSize - 1));
                        mPresenterChat.checkSmartQuestionCountDownStatus(chatItems, newSize);

                        // 统计消息数，判断是否需要发送评价卡片
                        if (mNeedCheckABNum && !HermesBizUtil.isSysMsgOrAutoReception(newLastMsg)) {
                            mSupplierMsgCount++;
                            checkABNumAndSendRateSupplierCard();
                        }
                        needCheck = true;
                    } else { // 当前发送的消息
                        // On an own send, the member guide shows for "detail" pages, the list
                        // jumps to the end, input translation support is checked and the one-time
                        // TM cache update runs.
                        if ("detail".equals(mFromPage)) {
                            MemberInterface.getInstance().showGuideIfNeeded(ChattingFragmentV2.this.getActivity(), null);
                        }
                        scrollToBottom();
                        checkShowInputTranslateAutoOpenGuide(newLastMsg);

                        // 检测如果有未展示的求rate的卡片消息，则消息滑到底部时进行展示
                        mPresenterChat.checkRateSupplierCardMessageInTime(chatItems);

                        updateTmPassCacheIfNeeded("newSendMsg:" + newLastMsg.getId());

                        if (mNeedCheckABNum && !HermesBizUtil.isSysMsgOrAutoReception(newLastMsg)) {
                            mSelfMsgCount++;
                            checkABNumAndSendRateSupplierCard();
                        }
                    }
                } else {
                    // 更新首帧时间
                    ChattingPerformanceTrack.getInstance().setLastHeightChangeTime(showTime);
                    ChattingPerformanceTrack.getInstance().setMsgShowTime(mSelfAliId, showTime);
                    markConversationReadWhenFistLoad();
                    mAdapter.setArrayList(chatItems);
                    notifyApmPageFinishes();
                    // 处理有草稿的情况
                    setInputContentIfHasDraft();
                    tlogMsg("showChatItems end setArrayList first. items=" + chatItems.size() + ",isLoadNew=" + isLoadNew);
                    if (mSearchArgs != null && isPageLocatingMessage()) {
                        highlightSpecialMessage(mSearchArgs.getMsgId());
                    } else {
                        mRecyclerView.scrollToPosition(chatItems.size() - 1);
                    }

                    // 检测是否新客户
                    checkTmPaasIsNewBuyer(chatItems);
                    onMessagesFirstLoad();
                    checkIfNeedSendRateSupplierCard();
                }
                // Runs after every non-empty delivery; the older-history hint is considered only
                // for loads after a deletion.
                checkAfterMessagesUpdate(needCheck);
                if (isLoadAfterDeleted) {
                    addNoMoreHistoryHint(chatItems.get(0).getData());
                }
            } else { // 首屏无消息
                if (ImLog.debug() && chatItems != null && chatItems.size() > 0) {
                    ToastHelper.showDebugToast(ChattingFragmentV2.this.getContext(), "Debug empty after filter. preCountDebug=" + chatItems.size());
                }
                // An empty first delivery still ends the page-load measurement and runs the
                // first-load steps, then offers the welcome message.
                if (mAdapter.getDataList() == null || mAdapter.getDataList().isEmpty()) {
                    ChattingPerformanceTrack.getInstance().setMsgShowTime(mSelfAliId, showTime);
                    notifyApmPageFinishes();
                    onMessagesFirstLoad();
                }
                trackLoadMsgEmpty();
                addLocalWelcomeMessageIfFirstChat();

                // With no items, newer messages are not requested again.
                hasMoreNewMsg = false;
            }
        }

        @Override
        public void showInputStatus(final int status) {
            // Only the chat activity can show the input status; other hosts ignore it.
            if (ChattingFragmentV2.this.getContext() instanceof ChattingActivityV2) {
                ((ChattingActivityV2) ChattingFragmentV2.this.getContext()).showInputStatus(status);
            }
        }

        @Override
        public void showLoading(boolean isVideoTalk) {
            // The flag chooses between showing and dismissing the loading control.
            if (isVideoTalk) {
                ChattingFragmentV2.this.showLoadingControl();
            } else {
                ChattingFragmentV2.this.dismisLoadingControl();
            }
        }

        @Override
        public void startVideoTalk() {
            if (ChattingFragmentV2.this.getContext() instanceof ChattingActivityV2) {
                ((ChattingActivityV2) ChattingFragmentV2.this.getContext()).startVideoOrVoice(true);
            }
        }

        @Override
        public void startVoiceTalk() {
            if (ChattingFragmentV2.this.getContext() instanceof ChattingActivityV2) {
                ((ChattingActivityV2) ChattingFragmentV2.this.getContext()).startVideoOrVoice(false);
            }
        }

        @Override
        public void unblockTribeOrPerson(String targetAliId) {
            // Unblocks the fragment's own target rather than the id passed in, then reloads the
            // messages and confirms with a toast.
            ImEngine.withAliId(mSelfAliId).getImContactService().unblockUser(ChattingFragmentV2.this.getTargetAliId(), new ImCallback<Boolean>() {
                @Override
                public void onSuccess(Boolean isSuccess) {
                    if (!ChattingFragmentV2.this.isActivityAvaiable()) {
                        return;
                    }
                    loadChatMessage(new TrackFrom("ChatUnblockPerson"));
                    ChattingFragmentV2.this.showToastMessage(R.string.messenger_chat_notice_unblocksucess, Toast.LENGTH_SHORT);
                }

                @Override
                public void onError(Throwable e, String errorInfo) {
                    ChattingFragmentV2.this.showToastMessage(R.string.messenger_chatlist_unblockfail, Toast.LENGTH_SHORT);
                }
            });
        }

        @Override
        public void unsubscribeRecommendMsg() {

        }

        /**
         * A null message causes no rebind.
         */
        @Override
        public void updateMessage(ImMessage message) {
            if (message != null) {
                ChattingFragmentV2.this.notifyDataSetChanged();
            }
        }

        @Override
        public void updateTargetProfile(ImUser targetUser) {
            if (ChattingFragmentV2.this.isActivityAvaiable() && targetUser != null && mOnLoadCallback != null) {
                mOnLoadCallback.onLoadTargetProfile(targetUser);
            }
        }
    }

    /**
     * Host callbacks for account availability, the target profile loaded by the presenter, and
     * profile update broadcasts.
     */
    public interface OnLoadCallback {
        void onAccountDisabled(boolean disabled, String message);

        void onLoadTargetProfile(ImUser imUser);

        void onRefreshTargetProfile(String compnayName);
    }

    /**
     * Kept as one instance so updateBusinessCard can cancel a pending refresh before posting the
     * next.
     */
    private final Runnable mCardUpdateRunnable = () -> {
        if (getActivity() != null) {
            notifyDataSetChanged();
        }
    };

    public PresenterChat getPresenterChat() {
        return this.mPresenterChat;
    }

    /**
     * Kept as one instance so each successful card send can replace a pending float-card reload.
     */
    private final Runnable mTopFloatCardUpdateRunnable = () -> {
        if (getActivity() != null) {
            getLatestChatRelationEvent();
        }
    };

    public interface TmPassCacheUpdateCallBack {
        /**
         * 更新tm_paas的缓存
         */
        void onUpdateTmPassCache(String reason);
    }
}
