/*
 * Hosts a one-to-one chat screen. It reconciles the route parameters that identify self, target
 * and conversation, can run a ChattingActivityInitChain before the chat starts, and builds a
 * ChattingFragmentV2 into R.id.content. Setup goes through initCoreRuntimeEnv, then the chain,
 * whose mInitChainCallback copies the resolved target back into the fields, and then
 * reInitActivityInternal, which redoes runtime, header and fragment setup. onNewIntent and
 * refreshConvAfterInquirySuccess repeat this sequence for a new target. Around that it keeps the
 * toolbar subtitle showing the target's local time or typing state, pads the input for the
 * keyboard, forwards key, result and permission events to the fragment, and publishes the open
 * conversation id through a static field.
 */
package com.alibaba.hermes.im;

import android.alibaba.member.authlife.EmailVerifyListener;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.dialog.GgsGuideDialog;
import android.alibaba.support.func.AFunc1;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.bus.route.RouteConfig;
import android.nirvana.core.bus.route.annotation.DefaultValue;
import android.nirvana.core.bus.route.annotation.Param;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowInsets;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.galnetra.android.app.R;
import com.galnetra.android.dialog.AccioConfirmDialog;
import com.alibaba.hermes.AliSourcingHermesRouteImpl;
import com.alibaba.hermes.cor.ChattingActivityInitChain;
import com.alibaba.hermes.cor.ChattingInitModel;
import com.alibaba.hermes.im.businesssupport.ChatLifecycleEventManager;
import com.alibaba.hermes.im.control.translate.impl.TranslateManagerImpl;
import com.alibaba.hermes.im.control.translate.newtips.TranslateTipsManager;
import com.alibaba.hermes.im.conversation.ConversationPreLoadManager;
import com.alibaba.hermes.im.conversation.ConversationRelationManager;
import com.alibaba.hermes.im.conversationlist.manager.CLProductPicUrlManager;
import com.alibaba.hermes.im.fragment.ChattingFragmentV2;
import com.alibaba.hermes.im.model.LatestChatRelation;
import com.alibaba.hermes.im.notification.ImNotificationController;
import com.alibaba.hermes.im.presenter.http.BizMtopMsgApi;
import com.alibaba.hermes.im.sdk.biz.BizChat;
import com.alibaba.hermes.im.sdk.biz.BizTranslation;
import com.alibaba.hermes.im.sdk.pojo.ContactUserDeviceInfo;
import com.alibaba.hermes.im.util.AliIdToLoginIdUtil;
import com.alibaba.hermes.im.util.ChattingActivityV2Before;
import com.alibaba.hermes.im.util.ChattingPerformanceTrack;
import com.alibaba.hermes.im.util.HermesBizUtil;
import com.alibaba.hermes.im.util.ImBizAbUtils;
import com.alibaba.hermes.im.util.ImSettingsUtils;
import com.alibaba.hermes.im.util.ImTrackUtils;
import com.alibaba.hermes.im.util.LocalizationStyleManager;
import com.alibaba.hermes.im.util.TouchEventUtils;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.api.pojo.ApiTokenParam;
import com.alibaba.im.common.message.utils.MessageOssUtils;
import com.alibaba.im.common.model.im.ChatSearchArgs;
import com.alibaba.im.common.model.im.MsgSceneInfo;
import com.alibaba.im.common.presenter.PresenterBusinessCard;
import com.alibaba.im.common.utils.HermesAtmUtils;
import com.alibaba.im.common.utils.ImIdHelper;
import com.alibaba.im.common.view.ChatFreeBlockCardView;
import com.alibaba.intl.android.header.utils.ScreenUtils;
import com.alibaba.intl.android.material.bar.OnKeyboardListener;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.util.ImAbUtils;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;
import com.taobao.orange.OrangeConfig;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import unnamed.PreferenceHelper;
import unnamed.SignInRequiredInterceptor;
import unnamed.ToastHelper;
import unnamed.KeyboardHelper;
import unnamed.ChatBadgeCache;
import unnamed.KeyboardHeightListener;
import unnamed.NetworkUtil;

/**
 * Opened for both scheme hosts. SignInRequiredInterceptor and ChattingActivityV2Before run before the page
 * starts.
 */
@RouteScheme(
    scheme_host = {"im_chatting",  "atmTalking"},
    before = {SignInRequiredInterceptor.class, ChattingActivityV2Before.class}
)
public class ChattingActivityV2 extends ActivityAtmBase implements ChattingFragmentV2.OnLoadCallback, ChattingFragmentV2.TmPassCacheUpdateCallBack {

    private static final String TAG = "ChattingActivity";

    private static final String CHAT_LIVE_ROOM_PATH = "asset://ic_chat_live_room.gif";

    // Request code that, paired with result code 7011 in onActivityResult, finishes this activity.
    private static final int REQUEST_CODE_FINISH = 703;

    // Static, so it is shared by every instance. getConversationId copies a non-empty id in, and
    // onPause and onDestroy reset it to an empty string. Between onPause and the next
    // getConversationId call (onResume makes one), getCurrentChattingCid therefore reads empty.
    @Param(name = {"conversationId", "_conversationId"},
        value = @DefaultValue(defaultString = ""))
    static String CURRENT_CHATTING_CID;

    // Set to null when an inquiry switches target; the init chain callback may refill it.
    // checkCoreArgsError treats an empty value as an error.
    @Param(name = {"conversationId", "_conversationId"})
    String mConversationId;

    @Param(name = {"targetAliId", "_target_aliId", "aliId"})
    String mTargetAliId;

    @Param(name = {"_target_loginId", "_member_id", "userId", "memberId", "targetLoginId"})
    String mTargetLoginId;

    // Long-form id recomputed with ImUtils.loginId2EnAliIntLongId whenever the chain callback or
    // changeChatTarget replaces mTargetLoginId; getTargetLoginId can parse a login id back out of
    // it.
    @Param(name = {"_target_id", "targetId"})
    String mTargetLongLoginId;

    // Used as the toolbar title; onLoadTargetProfile overwrites it with the loaded user's display
    // name.
    @Param(name = {"_target_name", "targetName"}, value = @DefaultValue(defaultString = ""))
    String mTargetDisplayName;

    @Param(name = "chatToken")
    String mChatToken;

    // Null until the init chain callback supplies it, and reset to null when an inquiry switches
    // target.
    @Nullable
    private ImConversation mConversation;

    // Locally known target user. initRuntimeEnv or changeChatTarget fill it from the contact
    // service, and onLoadTargetProfile replaces it; while it is null getTargetInfo returns empty
    // strings and setOrRequestUserProfile goes to the network.
    private ImUser mTarget;

    /**
     * 登录Id
     */
    @Param(name = "selfLoginId")
    String mSelfLoginId;

    /**
     * 账号的aliId
     */
    @Param(name = "selfAliId")
    String mSelfAliId;

    //from_page
    @Param(name = {"fromPage", "_from_page", "entrance"})
    String mFromPage;

    //bizType
    @Param(name = {"bizType", "fromBizType"})
    String mFromBizType;

    // Looked up with mFromPage to get the tracking "from" value in onCreateOptionsMenu.
    @Param(converter = ChattingConverter.FromPageMapConverter.class)
    Map<String, String> mFromPageMap;

    @Param(converter = ChattingConverter.ProductIdConverter.class, name = {"_product_id", "productId"})
    String mProductId;

    @Param(converter = ChattingConverter.ContentIdConverter.class)
    String contentId;

    @Param(name = "companyId")
    String mCompanyId;

    @Param(name = "showVideoChooseDialog")
    boolean mAutoShowVideoVoiceDialog;

    @Param(name = "needByPass")
    boolean mForceByPass;

    @Param(name = "tradeId")
    String mTradeId;

    @Param(name = "tmPaasShopAliId")
    String mTmPaasShopAliId;

    @Param(name = "bucket")
    String mBucket;

    @Param(name = "msgId")
    String mMsgId;

    // Passed with mMsgId to the fragment as ChatSearchArgs so the chat can locate that message.
    @Param(name = "msgTime")
    long mMsgTime;

    private ChattingFragmentV2 mChattingFragment;
    private MsgSceneInfo mMsgExtraScene;
    // Inflated from the disabled-account ViewStub when the account is first reported disabled, and
    // hidden when it is re-enabled.
    private View mDisableView;
    // Null until checkEmailVerifyForBuyerApp gets a reply; a request error sets it to TRUE.
    private Boolean mEmailVerified = null;
    private OnKeyboardListener mOnKeyboardListener;
    // Created anew on each initRuntimeEnv; showInputStatus and onDestroy clear its queue.
    private Handler mTargetTimeHandler;
    // Rebuilt in onCreate, onNewIntent and refreshConvAfterInquirySuccess. Its isBlocking state
    // decides whether toolbar, menu, header and runtime setup run in full or are held back.
    // reInitActivityInternal and onUpdateTmPassCache use it directly, so it must exist before
    // either can run.
    private ChattingActivityInitChain mChatInterceptor;
    // Receives the outcome of the init chain. Each non-empty id on the chain's target overrides
    // the matching field, and blank ones keep the earlier values; the conversation is taken as is,
    // even null. For example, a chain that resolves loginId "abc" but no aliId replaces
    // mTargetLoginId and recomputes mTargetLongLoginId, while mTargetAliId keeps its route value.
    // Then the page is rebuilt, the profile is loaded if an aliId exists, and a missing cid or bad
    // aliId shows a retry toast and is reported.
    private final AFunc1<ChattingInitModel> mInitChainCallback = (chattingInitModel) -> {
        if (ImLog.debug()) {
            ImLog.eMsg("ChattingActivityInitCha", "InitChainCallback");
        }
        if (!TextUtils.isEmpty(chattingInitModel.getTarget().loginId)) {
            mTargetLoginId = chattingInitModel.getTarget().loginId;
            mTargetLongLoginId = ImUtils.loginId2EnAliIntLongId(mTargetLoginId);
        }
        if (!TextUtils.isEmpty(chattingInitModel.getTarget().aliId)) {
            mTargetAliId = chattingInitModel.getTarget().aliId;
        }
        if (!TextUtils.isEmpty(chattingInitModel.getTarget().conversationId)) {
            mConversationId = chattingInitModel.getTarget().conversationId;
        }
        if (!TextUtils.isEmpty(chattingInitModel.getTarget().chatToken)) {
            mChatToken = chattingInitModel.getTarget().chatToken;
        }
        mConversation = chattingInitModel.getConversation();

        // Must follow the field updates above, because initRuntimeEnv reads them to build the new
        // fragment.
        reInitActivityInternal("InitChainCallback");

        // 获取目标用户信息
        if (ImUtils.hasAliId(mTargetAliId)) {
            setOrRequestUserProfile(new TrackFrom("InitChainCallback"));
        }

        //没有找到目标用户Id或会话Id时提示并监控
        if (checkCoreArgsError()) {
            ToastHelper.showToast(ChattingActivityV2.this, R.string.common_failed_retry);
            ImUtils.monitorUT("updateChatTargetAndReInitErr", new TrackMap("targetAliId", mTargetAliId)
                .addMap("cId", mConversationId).addMap("scheme", getIntent().getDataString())
                .addMap("chatReInitNoTargetAliId", TextUtils.isEmpty(mTargetAliId))
                .addMap("chatReInitNoCId", TextUtils.isEmpty(mConversationId)));
        }

    };
    // Registered in onCreate and removed in onDestroy; a successful verification reported by the
    // member layer triggers a fresh status request.
    private final EmailVerifyListener mEmailVerifyListener = new EmailVerifyListener() {
        @Override
        public void onVerifyCanceled() {
        }

        @Override
        public void onVerifyFailed(String reason) {
        }

        @Override
        public void onVerifySuccess() {
            checkEmailVerifyForBuyerApp();
        }
    };
    // Last zone resolved from the target's device info; showInputStatus uses it to restore the
    // local-time subtitle once typing ends.
    private TimeZone mTargetTimeZone;

    // Coordinates of the last ACTION_DOWN, used as the origin for the significant-move test.
    private float mTouchInitX;
    private float mTouchInitY;

    private KeyboardHelper mKeyboardHelper;
    // Last keyboard state passed to onKeyboardChanged. It is compared with each new reading so the
    // change handlers run once per open or close.
    private boolean mIsKeyboardVisible = false;
    // Bottom navigation-bar inset in pixels; stays 0 until updateNavigationBarHeight reads the
    // root insets.
    private int mNavigationBarHeight = 0;

    public ChattingActivityV2() {
    }

    // Fills the message scene only when initRuntimeEnv's JSON parse left it null. From page
    // "messenger" gives an "atm" scene keyed by the conversation id. "store" gives a "company"
    // scene keyed by the URI's companyId, or an empty id when the intent has no data URI. Any
    // other page leaves it null, and getMsgExtraScene then falls back to the scheme.
    private void buildMsgExtScenes() {
        if (mMsgExtraScene == null) {
            if ("messenger".equals(mFromPage)) {
                mMsgExtraScene = HermesAtmUtils.buildMsgExtScene("atm", getConversationId(), "chat_list");
            } else if ("store".equals(mFromPage)) {
                String tpId = getIntent().getData() != null ? getIntent().getData().getQueryParameter("companyId") : "";
                mMsgExtraScene = HermesAtmUtils.buildMsgExtScene("company", tpId, "store");
            }
        }
    }

    // Points the target aliId, login id, token, long id and cached user at the new target, then
    // builds the ImTarget for the next init chain. The conversation id is passed as null, matching
    // the cleared mConversationId. mTarget comes from the local contact cache and may be null.
    private ImTarget changeChatTarget(String newTargetAliId, String newTargetLoginId, String newTargetChatToken) {
        mTargetAliId = newTargetAliId;
        mTargetLoginId = newTargetLoginId;
        mChatToken = newTargetChatToken;
        mTargetLongLoginId = ImUtils.loginId2EnAliIntLongId(mTargetLoginId);
        mTarget = ImEngine.withAliId(getSelfAliId()).getImContactService().getUser(mTargetAliId);
        ImTarget imTarget = ImTarget.create(getSelfAliId(), mTargetAliId, null, newTargetChatToken);
        imTarget.setSelfLoginId(getSelfLoginId()).setTargetLoginId(newTargetLoginId);
        return imTarget;
    }

    // True when the conversation id is empty or the target aliId fails ImUtils' validity check;
    // the chain callback uses it to report an unusable chat.
    private boolean checkCoreArgsError() {
        return TextUtils.isEmpty(mConversationId) || ImUtils.isAliIdError(mTargetAliId);
    }

    // Asks for the current account's email verification status. A failure is treated as verified.
    // A success stores the reply and writes true under "<selfAliId>_email_verified" in preferences
    // only when the reply is true, so a false reply does not clear an earlier true.
    private void checkEmailVerifyForBuyerApp() {
        final String selfAliId = getSelfAliId();
        BizChat.getInstance().getEmailVerifyStatus(this, selfAliId,
            new BizMtopMsgApi.HttpResultListener<Boolean>() {
                @Override
                public void error(String errorCode, String msg) {
                    mEmailVerified = Boolean.TRUE;
                    updateEmailVerifyStatus(mEmailVerified);
                }

                @Override
                public void success(Boolean isVerified) {
                    mEmailVerified = isVerified;
                    updateEmailVerifyStatus(isVerified);
                    final String emailVerifiedKey = selfAliId + "_email_verified";
                    if (isVerified != null && isVerified) {
                        PreferenceHelper.putBoolean(ChattingActivityV2.this, emailVerifiedKey, true);
                    }
                }
            }
        );
    }

    // Makes sure mTargetLoginId is set. An existing valid value wins, then the loaded user's login
    // id; the id is fetched by aliId only if both are missing. The fetch callback only updates the
    // field, so code that already read the id does not learn the late value.
    private void checkTargetLoginId(@NonNull ImUser targetUser, TrackFrom trackFrom) {
        if (ImUtils.hasLoginId(mTargetLoginId)) {
            return;
        }

        if (ImUtils.hasLoginId(targetUser.getLoginId())) {
            mTargetLoginId = targetUser.getLoginId();
            return;
        }

        // 异步获取登录Id
        ImIdHelper.getInstance().asyncFetchLoginIdByAliId(mTargetAliId, new ApiTokenParam().chatToken(getChatToken()).trackFrom(trackFrom), loginId -> {
            if (!TextUtils.isEmpty(loginId)) {
                mTargetLoginId = loginId;
            }
        });
    }

    private void doStartVideoChat(boolean isVideoType) {
        if (mTarget == null || mChattingFragment == null) {
            return;
        }
        String from = mFromPageMap.get(mFromPage);
        mChattingFragment.getLatestChatRelation();
        getTargetInfo();

        ImUtils.monitorUT("VideoVoiceCallMonitor", new TrackMap("case", "callStartVideoChatWithType")
            .addMap("scene", from).addMap("fromPage", mFromPage).addMap("isVideo", isVideoType));

    }


    private String getCardUrlFromStickCard(LatestChatRelation chatRelation, String topic) {
        String stickyType = Uri.parse(chatRelation.eventContent).getQueryParameter("type");
        String cardUrl = String.format("http://workspace.example/card?type=%s&from=%s&to=%s&id=%s&showType=%s",
            stickyType,
            topic,
            mTargetAliId,
            chatRelation.eventId,
            "meeting");
        return cardUrl;
    }

    // Returns the route token, or adopts the fragment's token when none came in; once set, the
    // value is kept in the field.
    private String getChatToken() {
        if (TextUtils.isEmpty(mChatToken) && mChattingFragment != null) {
            mChatToken = mChattingFragment.getChatToken();
        }
        return mChatToken;
    }

    public static String getCurrentChattingCid() {
        return CURRENT_CHATTING_CID;
    }

    // Creates a main-looper handler on first use. onDestroy removes its callbacks and nulls it, so
    // a later call builds a new one.
    @NonNull
    private Handler getHandler() {
        if (mHandler == null) {
            mHandler = new Handler(Looper.getMainLooper());
        }
        return mHandler;
    }

    // Loads the target's contact info in a job bound to this activity. On success it hands the
    // details to the fragment and chains into getTargetIsIfm with the aliId from the result, not
    // the argument. With no fragment, the result is dropped.
    private void getTargetAccountInfo(final String targetAliId) {
        if (TextUtils.isEmpty(targetAliId)) {
            return;
        }
        TaskFactory.forFragmentActivityJob(this,
                () -> MemberInterface.getInstance().getContactInfo(targetAliId))
                .onSuccess(accountDetail -> {
                    if (accountDetail != null) {
                        if (mChattingFragment != null) {
                            mChattingFragment.setTargetContactInfo(accountDetail);
                            getTargetIsIfm(accountDetail.aliId);
                        }
                    }
                }).execute();
    }

    // Returns display name and avatar URL, or two empty strings when the target is not known.
    @NonNull
    private Pair<String, String> getTargetInfo() {
        if (mTarget == null) {
            return new Pair<>("", "");
        }
        String displayTitle = mTarget.getDisplayName();
        String targetAvatarUrl = mTarget.getUserProfile().getAvatar();
        return new Pair<>(displayTitle, targetAvatarUrl);
    }

    // Runs only when the member layer enables the check. The job's Boolean result goes to
    // notifyTargetUserInfo, which decides whether the chat view intercepts touches.
    private void getTargetIsIfm(final String targetId) {
        if (MemberInterface.getInstance().isIfmCheckEnabled()) {
            TaskFactory.forFragmentActivityJob(this,
                    new Job<Boolean>() {
                        @Override
                        public Boolean doJob() throws Exception {
                            return BizChat.getInstance().isTargetIdIfm(targetId);
                        }
                    })
                    .onSuccess(isIfmTarget -> {
                        notifyTargetUserInfo(isIfmTarget);
                    })
                    .execute();
        }
    }

    // Shows the target's local time from the fastest source first. The memory copy is shown at
    // once on the calling thread; inside the job come the stored copy and a network fetch, which
    // is saved back for next time. The network result is shown on success even if a stored copy
    // was already shown, so the fresher value wins. Failures are only reported. The stored-copy
    // call inside the job relies on showTargetTimeByUserDeviceInfo's main-thread hop.
    private void getTargetUserDeviceInfo() {
        if (TextUtils.isEmpty(mTargetAliId)) {
            return;
        }
        loadUserDeviceInfoFromMemory();
        TaskFactory.forFragmentActivityJob(this, () -> {

            loadUserDeviceInfoFromLocalIOBlock();
            ContactUserDeviceInfo contactUserDeviceInfo = BizChat.getInstance().getContactUserDeviceInfo(mTargetAliId);
            if (contactUserDeviceInfo != null) {
                ConversationRelationManager.getInstance().saveUserDeviceInfo(mTargetAliId, contactUserDeviceInfo);
            }
            return contactUserDeviceInfo;
        })
                .onSuccess(contactUserDeviceInfo -> {
                    showTargetTimeByUserDeviceInfo(contactUserDeviceInfo);
                }).onError(e -> {
            ImUtils.monitorUT("ChatGetTargetUserDeviceInfoMonitor",
                new TrackMap("selfAliId", getSelfAliId()).addMap("targetAliId", mTargetAliId).addMap("error", e.getMessage()));
        })
                .execute();
    }

    // Corrects the route arguments before anything else uses them. The self aliId is replaced with
    // the current account's only when a data URI exists and the value fails validation. When
    // exactly one of target aliId and login id is valid, the other is fetched asynchronously and
    // written when it arrives. So code that runs right after this, such as the ImTarget built in
    // onCreate, may still see it empty. When both are empty, the argument error is tracked
    // instead.
    private void initCoreRuntimeEnv() {
        Uri uri = getIntent().getData();
        if (uri != null) {
            ChattingPerformanceTrack.getInstance().setSchema(uri.toString());

            String uniqueFrom = HermesBizUtil.uniqueFrom(mFromPage, mFromBizType);
            //selfAliId错误时使用当前账号的aliId
            if (ImUtils.isAliIdError(mSelfAliId, uniqueFrom)) {
                mSelfAliId = MemberInterface.getInstance().getCurrentAccountAliId();
            }
        }

        //只有aliId或只有loginId时，异步补全另一个
        if (ImUtils.hasAliId(mTargetAliId) && !ImUtils.hasLoginId(mTargetLoginId)) {
            ImIdHelper.getInstance().asyncFetchLoginIdByAliId(mTargetAliId, new ApiTokenParam().chatToken(getChatToken()).trackFrom(new TrackFrom("Chat")), loginId -> {
                if (!TextUtils.isEmpty(loginId)) {
                    mTargetLoginId = loginId;
                }
            });
        } else if (ImUtils.hasLoginId(mTargetLoginId) && !ImUtils.hasAliId(mTargetAliId)) {
            ImIdHelper.getInstance().asyncFetchAliIdByLoginId(mTargetLoginId, new ApiTokenParam().chatToken(getChatToken()).trackFrom(new TrackFrom("Chat")), aliId -> {
                if (!TextUtils.isEmpty(aliId)) {
                    mTargetAliId = aliId;
                }
            });

            ImUtils.monitorUT("ChatInitEnvTargetLoginIdEmptyV871", new TrackMap("schema", getIntent().getDataString()));
        } else if (TextUtils.isEmpty(mTargetLoginId) && TextUtils.isEmpty(mTargetAliId)) {
            HermesBizUtil.trackChatIntentArgsError(getIntent(), mFromPage, mFromBizType, "ChatArgsTargetIdAllError");
        }

        if (TextUtils.isEmpty(mFromPage)) {
            HermesBizUtil.trackChatIntentArgsError(getIntent(), null, mFromBizType, "ChatArgsFromPageEmpty");
        }

        ChattingPerformanceTrack.getInstance().setFromPageAndBizType(mFromPage, mFromBizType);
        ChattingPerformanceTrack.getInstance().setCid(mConversationId);
    }

    /**
     * 监听键盘弹起、收起使用
     */
    private void initKeyboardListener() {
        // Keyboard handling is tied to the input container; a layout without it gets none.
        View keyboardEventView = findViewById(R.id.input_container);
        if (keyboardEventView == null) {
            return;
        }

        View rootView = getWindow().getDecorView();
        mKeyboardHelper = new KeyboardHelper(keyboardEventView, rootView, new KeyboardHeightListener() {
            @Override
            public void onKeyboardHeightChanged(View keyboardEventView, WindowInsets windowInsets, int orientation, int height) {
                super.onKeyboardHeightChanged(keyboardEventView, windowInsets, orientation, height);
            }


            @Override
            public void onKeyboardHeightChangedEnd(View keyboardEventView, WindowInsets windowInsets, int orientation) {
                super.onKeyboardHeightChangedEnd(keyboardEventView, windowInsets, orientation);
                // 键盘收起时更新paddingbottom
                if (!mIsKeyboardVisible) {
                    // After the hide animation ends, the padding is reset to a fresh
                    // navigation-bar inset so the input sits just above the system bar.
                    updateNavigationBarHeight();
                    super.updateViewPaddingBottom(keyboardEventView, windowInsets, mNavigationBarHeight);
                }
            }

            @Override
            public void updateViewPaddingBottom(View keyboardEventView, WindowInsets windowInsets, int keyboardHeight) {
                // 重新获取底部安全区高度
                updateNavigationBarHeight();
                // While the keyboard shows, the padding is the keyboard height minus 20dp; when
                // hidden, it is the navigation-bar inset. For a 900 px keyboard on a density-3
                // screen, 20dp is 60 px and the padding becomes 840 px. On Android 11 and later,
                // visibility comes from KeyboardHelper; earlier versions treat a height of 0 or
                // less as hidden.
                int paddingBottom;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {

                    // Android 11判断键盘的显示与隐藏
                    boolean isVisible = KeyboardHelper.isKeyboardVisible(ChattingActivityV2.this);
                    // 键盘显示时为键盘高度减去20dp
                    paddingBottom =  isVisible ? keyboardHeight - ScreenUtils.dp2px(20) : mNavigationBarHeight;

                    // 根据是否显示键盘调整状态
                    if (mIsKeyboardVisible != isVisible) {
                        // Called only on a real transition, so listener calls and scroll-to-bottom
                        // happen once per open or close.
                        onKeyboardChanged(isVisible);
                    }
                } else {
                    if (keyboardHeight <= 0){
                        paddingBottom =  mNavigationBarHeight;

                        // 根据是否显示键盘调整状态
                        if (mIsKeyboardVisible) {
                            onKeyboardChanged(false);
                        }
                    } else {
                        paddingBottom = keyboardHeight - ScreenUtils.dp2px(20);

                        // 根据是否显示键盘调整状态
                        if (!mIsKeyboardVisible) {
                            onKeyboardChanged(true);
                        }
                    }
                }
                super.updateViewPaddingBottom(keyboardEventView, windowInsets, paddingBottom);
            }
        });
        mKeyboardHelper.setup(false);
    }

    // Builds an ImTarget from the current ids and token so the profile page opens for this chat's
    // target.
    private void jumpToProfile() {
        ImTarget imTarget = ImTarget.create(getSelfAliId(), mTargetAliId, getConversationId(), getChatToken());
        AliSourcingHermesRouteImpl.jumpToUserProfile(this, imTarget, getPageInfo());
    }

    /**
     * 读取本地缓存的设备信息，过期时清除
     *
     * @return true, 有本地缓存信息并且缓存信息有效
     *
     */
    private boolean loadUserDeviceInfoFromLocalIOBlock() {
        // A cached entry is valid while expiredTime is strictly later than now; it is shown at
        // once. An entry whose expiredTime is at or before now is deleted, so the next read falls
        // through to the network.
        ContactUserDeviceInfo userDeviceInfo = ConversationRelationManager.getInstance().getUserDeviceInfo(mTargetAliId);
        if (userDeviceInfo != null) {
            if (userDeviceInfo.expiredTime > System.currentTimeMillis()) {
                showTargetTimeByUserDeviceInfo(userDeviceInfo);
                return true;
            } else {
                ConversationRelationManager.getInstance().clearUserDeviceInfo(mTargetAliId);
            }
        }
        return false;
    }

    // Uses the same expiry rule as the stored copy, but an expired memory entry is only ignored,
    // not cleared. showTargetTimeByUserDeviceInfo is called even when nothing valid is found, with
    // null.
    private void loadUserDeviceInfoFromMemory() {
        ContactUserDeviceInfo userDeviceInfo = ConversationRelationManager.getInstance().getUserDeviceInfoFromMemory(mTargetAliId);
        if (userDeviceInfo != null && userDeviceInfo.expiredTime <= System.currentTimeMillis()) {
            userDeviceInfo = null;
        }
        showTargetTimeByUserDeviceInfo(userDeviceInfo);
    }

    /**
     * 是否屏蔽卡片的点击，如果dispatchTouchEvent滑动了就不能进行点击事件相关的处理
     */
    private void notifyActivityDispatchTouchNotDown(MotionEvent event) {
        // Runs before super.dispatchTouchEvent, so the card flag is set before child views see the
        // event. DOWN clears the flag, and a move past TouchEventUtils' threshold sets it. UP and
        // CANCEL also set it, so the gesture ends in the blocked state until the next DOWN.
        switch (event.getAction()) {
            //首先down进行记录，默认不移动
            case MotionEvent.ACTION_DOWN:
                mTouchInitX = event.getX();
                mTouchInitY = event.getY();
                ChatFreeBlockCardView.notifyActivityDispatchTouchNotDown(false);
                break;
            //明显移动时标记
            case MotionEvent.ACTION_MOVE: {
                if (TouchEventUtils.isSignificantMove(this, event, mTouchInitX, mTouchInitY)) {
                    ChatFreeBlockCardView.notifyActivityDispatchTouchNotDown(true);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                ChatFreeBlockCardView.notifyActivityDispatchTouchNotDown(true);
                break;
            }
            default:
                break;
        }
    }

    /**
     * 键盘显示状态变化时回调, true为键盘打开, false为键盘收起
     */
    private void onKeyboardChanged(boolean isKeyboardVisible) {
        // Stores the new state first, then tells the external listener (height passed as 0) and
        // the fragment's input view. When the keyboard opens, the message list scrolls to the
        // bottom so the latest message stays in view.
        mIsKeyboardVisible = isKeyboardVisible;
        if (mOnKeyboardListener != null) {
            mOnKeyboardListener.onKeyboardChange(isKeyboardVisible, 0);
        }
        if (mChattingFragment != null && mChattingFragment.getInputView() != null) {
            mChattingFragment.getInputView().onKeyboardChanged(isKeyboardVisible);
        }
        if (isKeyboardVisible && mChattingFragment != null) {
            mChattingFragment.scrollToBottomOnKeyboardShow();
        }
    }

    // Rebuilds the chat after the target may have changed, in a fixed order. initRuntimeEnv
    // creates the new fragment from the current fields, or does nothing while the chain blocks.
    // initHeadControl then refreshes the title and account info, and replaceFragment swaps the new
    // fragment in. Device info and email status are then refreshed, and the bypass tracking is
    // closed with trackFrom.
    private void reInitActivityInternal(@Nullable String trackFrom) {
        //运行支持的环境
        initRuntimeEnv();

        //初始化头部
        initHeadControl();

        //重新替换Fragment
        replaceFragment();

        getTargetUserDeviceInfo();
        checkEmailVerifyForBuyerApp();
        mChatInterceptor.getTmByPassTrackUtils().end(mTargetAliId, ChattingPerformanceTrack.getInstance().getTmPassTrack().normalTrackMap("tmPassEnd").addMap("trackFrom", trackFrom));
    }

    // Fetches the target from the contact service using mSelfAliId as stored, not getSelfAliId. A
    // returned user goes to onLoadTargetProfile; a null user is reported, with the error message
    // when there is one.
    private void refreshTargetUserProfile(@Nullable TrackFrom trackFrom) {
        ImEngine.withAliId(mSelfAliId).getImContactService().getTargetUser(mTargetAliId, new ApiTokenParam().chatToken(getChatToken()).trackFrom(trackFrom), (user, error) -> {
            if (user != null) {
                onLoadTargetProfile(user);
            } else {
                ImUtils.monitorUT("ChatRequestUserProfileError", new TrackMap("targetAliId", mTargetAliId)
                        .addMap("cId", mConversationId).addMap("scheme", getIntent().getDataString()).addMap(trackFrom).addMap("error", error != null ? error.getMessage() : null));
            }
        });
    }

    // commitNowAllowingStateLoss applies the swap at once and does not throw if state was already
    // saved, which matters because chain callbacks and inquiry refreshes can arrive at any time.
    // The tag "chat" names it in the fragment manager. When no fragment exists, as while the chain
    // blocks, nothing is committed.
    private void replaceFragment() {
        if (mChattingFragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.content, mChattingFragment, "chat").commitNowAllowingStateLoss();
        }
    }

    // Prefers the locally known target and goes to the network only when it is null.
    private void setOrRequestUserProfile(@Nullable TrackFrom trackFrom) {
        ImUser imUser = getTargetUser();
        if (imUser != null) {
            onLoadTargetProfile(imUser);
        } else {
            refreshTargetUserProfile(trackFrom);
        }
    }

    /**
     * 重置product_detail的未读数
     */
    private void setPageCloseConsume() {
        // Resets the product_detail unread count only when the badge extras hold "isTarget" equal
        // to the string "true".
        Map<String, String> map = ChatBadgeCache.getInstance().getExtras();
        if (map != null && "true".equals(map.get("isTarget"))) {
            ChatBadgeCache.getInstance().resetUnreadCount("product_detail");
        }
    }

    private void setSubtitle(CharSequence title) {
        // Applies the ChatTimeSubTitle style each time before setting the text; with no toolbar
        // the subtitle is skipped.
        Toolbar mToolbar = getToolbar();
        if (mToolbar != null) {
            mToolbar.setSubtitleTextAppearance(this, R.style.ChatTimeSubTitle);
            mToolbar.setSubtitle(title);
        }
    }

    // Shows the target's current wall-clock time as the subtitle, after the local-time label. A
    // null zone is reported and the subtitle is left as it was. The pattern follows the device's
    // 24-hour setting: at 14:05 in the target's zone it reads "14:05", otherwise "02:05 PM".
    private void setUpTargetTime(TimeZone timeZone) {
        if (timeZone == null) {
            ImUtils.monitorUT("ImChatTargetTimeZoneNullMonitor",
                new TrackMap("selfAliId", getSelfAliId()).addMap("targetAliId", mTargetAliId));
            return;
        }

        DateFormat dateFormat;
        if (android.text.format.DateFormat.is24HourFormat(this)) {
            dateFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());
        } else {
            dateFormat = new SimpleDateFormat("hh:mm a", Locale.getDefault());
        }
        dateFormat.setTimeZone(timeZone);
        setSubtitle(getString(R.string.atm_chat_title_localTime) + " " + dateFormat.format(new Date()));
    }

    // Resolves the zone and updates the toolbar on the main thread, posting through getHandler
    // when called from another thread so views are touched only on the UI thread. The zone is also
    // kept in mTargetTimeZone for showInputStatus.
    private void showTargetTimeByUserDeviceInfo(ContactUserDeviceInfo contactUserDeviceInfo) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            try {
                mTargetTimeZone = HermesBizUtil.getTargetLocale(contactUserDeviceInfo);
                setUpTargetTime(mTargetTimeZone);
            } catch (Exception e) {
            }
        } else {
            getHandler().post(() -> {
                try {
                    mTargetTimeZone = HermesBizUtil.getTargetLocale(contactUserDeviceInfo);
                    setUpTargetTime(mTargetTimeZone);
                } catch (Exception e) {
                }
            });
        }
    }

    // On Wi-Fi the video call starts at once; otherwise the user confirms use of mobile data, and
    // only the positive button proceeds.
    private void startVideoChat() {
        if (NetworkUtil.isWifiConnected()) {
            doStartVideoChat(true);
            return;
        }

        new AccioConfirmDialog(this)
            .setDialogTitle(getString(R.string.common_alert))
            .setContent(getString(R.string.aliyw_videochat_current_in_the_mobile_traffic_is_continue))
            .setPositiveText(getString(R.string.common_confirm))
            .setNegativeText(getString(R.string.common_cancel))
            .setOnDialogClickListener(which -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    doStartVideoChat(true);
                }
            }).show();
    }

    // Same Wi-Fi check and confirmation as startVideoChat, for a voice call.
    private void startVoiceChat() {
        if (NetworkUtil.isWifiConnected()) {
            doStartVideoChat(false);
            return;
        }

        new AccioConfirmDialog(this)
            .setDialogTitle(getString(R.string.common_alert))
            .setContent(getString(R.string.aliyw_videochat_current_in_the_mobile_traffic_is_continue))
            .setPositiveText(getString(R.string.common_confirm))
            .setNegativeText(getString(R.string.common_cancel))
            .setOnDialogClickListener(which -> {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    doStartVideoChat(false);
                }
            }).show();
    }

    // Checks for a blank chat area delay milliseconds after scheduling; onCreate schedules it at
    // 1000 and 3000 ms. A destroyed page is skipped. With no fragment, the white state is recorded
    // here; otherwise an AB switch picks which fragment method does the check.
    private void trackContentWhiteV2(long delay) {
        getHandler().postDelayed(() -> {
            if (isDestroyed()) {
                return;
            }

            if (mChattingFragment == null) {
                ChattingPerformanceTrack.getInstance().setWhite(true, String.valueOf(delay));
                ImUtils.monitorUT("ImChatContentWhiteFragmentNull", new TrackMap("time", String.valueOf(delay)));
            } else {
                if (ImBizAbUtils.fixTrackChatWhiteV2()) {
                    mChattingFragment.trackContentWhiteAfterDelay(delay);
                } else {
                    mChattingFragment.trackContentWhite(delay);
                }
            }
        }, delay);
    }

    private void updateEmailVerifyStatus(Boolean isVerified) {
    }

    // Reads the bottom navigation-bar inset from the root window insets; when the view or the
    // insets are missing, the previous value stays.
    private void updateNavigationBarHeight() {
        View contentView = findViewById(android.R.id.content);
        if (contentView != null) {
            WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(contentView);
            if (rootInsets != null) {
                Insets navigationBars = rootInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
                mNavigationBarHeight = navigationBars.bottom;
            }
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // The fragment gets the first chance; only events it does not consume reach the default
        // dispatch.
        if (mChattingFragment != null && mChattingFragment.dispatchViewKeyEvent(event)) {
            return true;
        } else {
            return super.dispatchKeyEvent(event);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        notifyActivityDispatchTouchNotDown(ev);

        // When the page was opened to jump to a message (msgId set), a touch marks the search
        // target as located.
        if (!TextUtils.isEmpty(mMsgId) && mChattingFragment != null) {
            mChattingFragment.setSearchArgsLocated();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public String getActivityNavTitle() {
        return mTargetDisplayName;
    }

    // activity_id and bucket are added only when non-empty; the remaining keys are always sent.
    @Override
    public TrackMap getAnalyticsTrackPageEnterParams() {
        TrackMap params = new TrackMap();
        if (!TextUtils.isEmpty(getActivityId())) {
            params.put("activity_id", getActivityId());
        }
        if (!TextUtils.isEmpty(mBucket)) {
            params.put("bucket", mBucket);
        }
        params.addMap("cid", mConversationId)
                .addMap("isPreLoad", ConversationPreLoadManager.getInstance().isPreload(mConversationId))
                .addMap("fromPage", mFromPage)
                .addMap("bizType", mFromBizType)
                .addMap("uiBucket", LocalizationStyleManager.getInstance().getBucket());
        return params;
    }

    @Nullable
    public ImConversation getConversation() {
        return mConversation;
    }

    // Besides returning the id, publishes a non-empty value into CURRENT_CHATTING_CID; an empty id
    // leaves the static unchanged.
    public String getConversationId() {
        if (!TextUtils.isEmpty(mConversationId)) {
            CURRENT_CHATTING_CID = mConversationId;
        }
        return mConversationId;
    }

    @Override
    public int getEntireLayout() {
        return R.layout.activity_chatting_entire_layout3;
    }

    // Before a fragment exists, a target is built from the activity's current fields.
    @NonNull
    public ImTarget getImTarget() {
        if (mChattingFragment != null) {
            //优先从Fragment获取
            return mChattingFragment.getImTarget();
        } else {
            return ImTarget.create(getSelfAliId(),mTargetAliId, getConversationId(), getChatToken());
        }
    }

    @Override
    public int getLayoutContent() {
        return 0;
    }

    // Falls back to the scene derived from the intent's scheme when neither the extras JSON nor
    // buildMsgExtScenes produced one; the result is kept for later calls.
    public MsgSceneInfo getMsgExtraScene() {
        if (mMsgExtraScene == null) {
            mMsgExtraScene = HermesBizUtil.getMsgExtraSceneByScheme(getIntent());
        }
        return mMsgExtraScene;
    }

    // The corrected value is written back to mSelfAliId, so later calls skip the lookups once it
    // passes validation.
    public String getSelfAliId() {
        //1.如果AliId错误，则使用LoginId获取
        if (ImUtils.isAliIdError(mSelfAliId, "ChatGetSelfAliId")) {
            mSelfAliId = MemberInterface.getInstance().getAliIdByLoginId(mSelfLoginId);
            //2.如果使用LoginId获取仍然失败，则使用当前账号AliId
            if (ImUtils.isAliIdError(mSelfAliId, "ChatGetSelfAliId1")){
                mSelfAliId = MemberInterface.getInstance().getCurrentAccountAliId();
            }
        }
        return mSelfAliId;
    }

    // Falls back to the login id mapped from mSelfAliId, then to the current account's login id,
    // keeping whichever is found. It reads the raw mSelfAliId field, not getSelfAliId.
    public String getSelfLoginId() {
        if (TextUtils.isEmpty(mSelfLoginId)) {
            mSelfLoginId = MemberInterface.getInstance().getLoginIdByAliId(mSelfAliId);
            if (TextUtils.isEmpty(mSelfLoginId)) {
                mSelfLoginId = MemberInterface.getInstance().getCurrentAccountLoginId();
            }
        }
        return mSelfLoginId;
    }

    // The memory-cache lookup overwrites the field even when it finds nothing. Parsing from the
    // long id is tried only if ImUtils.isEnAliIntAccount accepts it, and whatever results is kept
    // in the field.
    public String getTargetLoginId() {
        //已经存在登录Id时，直接返回
        if (ImUtils.hasLoginId(mTargetLoginId)) {
            return mTargetLoginId;
        }
        mTargetLoginId = AliIdToLoginIdUtil.getLoginIdByAliIdFromMemCache(mTargetAliId);
        if (ImUtils.hasLoginId(mTargetLoginId)) {
            return mTargetLoginId;
        }
        //尝试从长Id解析登录Id
        if (ImUtils.isEnAliIntAccount(mTargetLongLoginId)) {
            mTargetLoginId = ImUtils.getLoginIdByLongId(mTargetLongLoginId, "Chat");
        }
        return mTargetLoginId;
    }

    @Nullable
    public ImUser getTargetUser() {
        return mTarget;
    }

    @Override
    public int getToolbarCustomViewLayout() {
        return R.layout.activity_hermes_im_chatting_header_md;
    }

    // Wraps content horizontally, fills the toolbar height and sits at the end edge.
    @Override
    public Toolbar.LayoutParams getToolbarCustomViewLayoutParams() {
        return new Toolbar.LayoutParams(Toolbar.LayoutParams.WRAP_CONTENT, Toolbar.LayoutParams.MATCH_PARENT, Gravity.END);
    }

    // mChatInterceptor is assigned before super.onCreate in every onCreate branch, so if this is
    // asked for during creation a blocking chain is already visible.
    @Override
    public int getToolbarLayout() {
        //如果中断了流程，显示进度条
        if (mChatInterceptor != null && mChatInterceptor.isBlocking()) {
            return R.layout.toolbar_with_progressbar;
        } else {
            return R.layout.toolbar_only;
        }
    }

    // Same swap as in reInitActivityInternal; nothing happens until a fragment has been created.
    @Override
    public void initBodyControl() {
        replaceFragment();
    }

    // While the chain blocks, a single space is set as the title and the account request is held
    // back. reInitActivityInternal runs this again after the chain.
    @Override
    public void initHeadControl() {
        super.initHeadControl();

        changeToolbarStyle();

        //中断流程，不进行网络请求
        if (mChatInterceptor != null && mChatInterceptor.isBlocking()) {
            setActivityNavTitle(" ");
        } else {
            //设置Activity的名称
            setActivityNavTitle(mTargetDisplayName);

            //获取目标账号信息
            getTargetAccountInfo(mTargetAliId);
        }
    }

    // Builds a new ChattingFragmentV2 from the current fields and intent. It returns early,
    // creating nothing, in three cases: while the chain blocks, when the self aliId cannot be
    // resolved, or when self and target are the same account. The last two also finish the page
    // with a toast.
    @Override
    public void initRuntimeEnv() {
        //流程中，不进行初始化
        if (mChatInterceptor != null && mChatInterceptor.isBlocking()) {
            mChatInterceptor.trackInitRuntimeEnvBlocking();
            return;
        }

        mTargetTimeHandler = new Handler();

        String defaultMsg = "";
        String extMsg = null;
        boolean nameBusinessCardSend = false, autoSendCard = false;

        // Intents that carry a member or target id extra are read from extras. Other intents read
        // the same options from the data URI query, where an _ext_msg extra still wins over the
        // query value.
        Bundle extras = getIntent().getExtras();
        if (extras != null && (extras.containsKey("_member_id") || extras.containsKey("_target_id") || extras.containsKey("_target_loginId"))) {
            nameBusinessCardSend = extras.getBoolean("_name_business_card_send", false);
            defaultMsg = extras.getString("_default_msg");
            autoSendCard = extras.getBoolean("autoSendCard", false);
            extMsg = extras.getString("_ext_msg");
        } else {
            Uri chatUri = getIntent().getData();
            if (chatUri != null) {
                defaultMsg = chatUri.getQueryParameter("defaultMsg");

                final String isNameBusinessCard = chatUri.getQueryParameter("_name_business_card_send");
                if (!TextUtils.isEmpty(isNameBusinessCard)) {
                    nameBusinessCardSend = Boolean.parseBoolean(isNameBusinessCard);
                }

                String extMsgStr = null;
                if (extras != null) {
                    extMsgStr = extras.getString("_ext_msg");
                }
                extMsg = TextUtils.isEmpty(extMsgStr) ? chatUri.getQueryParameter("_ext_msg") : extMsgStr;
                // A missing autoSendCard parameter parses as false.
                autoSendCard = Boolean.parseBoolean(chatUri.getQueryParameter("autoSendCard"));
            }
        }

        // A scene JSON extra that parses overrides what buildMsgExtScenes would derive, since that
        // method fills only a null scene.
        if (extras != null) {
            try {
                mMsgExtraScene = JsonMapper.json2pojo(extras.getString("key_chat_msg_scene"), MsgSceneInfo.class);
            } catch (Exception e) {
            }
        }

        final String selfAliId = getSelfAliId();
        if (TextUtils.isEmpty(selfAliId)) {
            showToastMessage(R.string.common_failed_retry, Toast.LENGTH_LONG);
            finishActivity();
            ImUtils.monitorUT("ChatInitEnvSelfAliIdEmpty", new TrackMap("selfAliId", ImUtils.toTrackArgs(selfAliId)).addMap("schema", getIntent().getDataString()));
            return;
        } else {
            if (TextUtils.equals(selfAliId, mTargetAliId)){
                showToastMessage(R.string.messenger_inquiry_cannotchatme, Toast.LENGTH_LONG);
                finishActivity();
                ImUtils.monitorUT("ChatInitEnvSelfAndTargetSame", new TrackMap("selfAliId", selfAliId).addMap("schema", getIntent().getDataString()));
                return;
            }
            // The contact lookup runs when no target is cached or the aliId is valid. In the
            // second case it replaces any earlier user with the cache entry for the current aliId.
            if (mTarget == null || ImUtils.hasAliId(mTargetAliId)) {
                mTarget = ImEngine.withAliId(selfAliId).getImContactService().getUser(mTargetAliId);
            }
        }

        // The fragment gets the resolved self and target ids, the token, the preset message
        // options and the search args. Both callbacks set below are implemented by this activity.
        mChattingFragment = ChattingFragmentV2.newInstance(getSelfLoginId(), selfAliId, getConversationId(), defaultMsg, mProductId, extMsg, autoSendCard, mFromPage, nameBusinessCardSend,
            new ChatSearchArgs(mMsgId, mMsgTime), getTargetLoginId(), mTargetAliId,
            mChatToken);
        mChattingFragment.setOnLoadCallback(this);
        mChattingFragment.setTmPassCacheUpdateCallBack(this);

        buildMsgExtScenes();
        setPageCloseConsume();
    }

    @Override
    public boolean isNeedToolbarCustomView() {
        return true;
    }

    @Override
    public boolean isShowImNotificationInThisPage() {
        //表示进入的是Chat界面，不需要通知
        return false;
    }

    @Override
    public boolean needTintMenuIcon() {
        return false;
    }

    // When true, a listener on mViewGroup consumes the touches that reach mViewGroup itself. On
    // release it first lets HermesBizUtil.checkAndProcessClickBack handle the tap and otherwise
    // shows the guide dialog. False removes the listener. Nothing happens if mViewGroup is null.
    public void notifyTargetUserInfo(boolean targetIfm) {
        if (mViewGroup != null) {
            if (targetIfm) {
                mViewGroup.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        if (event.getAction() == MotionEvent.ACTION_UP) {
                            if (!HermesBizUtil.checkAndProcessClickBack(ChattingActivityV2.this, event.getX(), event.getY())) {
                                GgsGuideDialog.showDialog(mChattingFragment.getFragmentManager(), true, "chat");
                            }
                        }
                        return true;
                    }
                });
            } else {
                mViewGroup.setOnTouchListener(null);
            }
        }
    }

    // The disabled-account banner comes from a ViewStub inflated on a disabled report and filled
    // with the feedback text; re-enabling hides it.
    @Override
    public void onAccountDisabled(boolean disabled, String accountFeedback) {
        if (disabled) {
            ViewStub viewStub = (ViewStub)findViewById(R.id.id_input_view_hermes_disabled_view);
            if (viewStub != null) {
                mDisableView = viewStub.inflate();
                TextView textView = (TextView)mDisableView.findViewById(R.id.id_input_view_hermes_disabled_text_view);
                textView.setText(accountFeedback);
            }
        } else {
            if (mDisableView != null) {
                mDisableView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The listed request codes are forwarded to the fragment. Request 703 with result 7011
        // finishes the page, and 7012 reloads the target profile when an aliId is known.
        if (requestCode == 7004 || requestCode == 7005 || requestCode == 7006 || requestCode == 7007
            || requestCode == 7009 || requestCode == 7008 || requestCode == 9803 || requestCode == 9805
            || requestCode == 9804 || requestCode == 7010 || requestCode == 9925 || requestCode == 9926
            || requestCode == 9933 || requestCode == 9934 || requestCode == 9935 || requestCode == 9201
            || requestCode == 9202 || requestCode == 1001) {
            if (mChattingFragment != null) {
                mChattingFragment.onActivityResult(requestCode, resultCode, data);
            }
        } else if (requestCode == REQUEST_CODE_FINISH && resultCode == 7011) {
            finishActivity();
        } else if (requestCode == 7012 && ImUtils.hasAliId(mTargetAliId)) {
            setOrRequestUserProfile(new TrackFrom("REQUEST_CODE_USER_PROFILE"));
        }
    }

    @Override
    public void onBackTrackEvent() {
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "Back");
    }

    // The order here is fixed. Route parameters are set up and corrected before the self aliId is
    // read and the chain's ImTarget is built. The chain is created before super.onCreate so that
    // layout callbacks can see whether it blocks. With blocking actions, an AB switch decides
    // whether the chain runs before or after super.onCreate. Without them, reInitActivityInternal
    // is not reached on this path, so its device-info and email steps are done here.
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Called before any @Param field is read below; onNewIntent and
        // refreshConvAfterInquirySuccess repeat it after changing the intent.
        ChattingActivityV2ParamWorker.init(this);

        LocalizationStyleManager.getInstance().initColorConfig(ChattingActivityV2.this);

        // Performance tracking is keyed by this instance's hashCode, matched by the track call in
        // onDestroy.
        ChattingPerformanceTrack.getInstance().reset(hashCode());

        //必须先对参数进行初始化校正
        initCoreRuntimeEnv();

        String selfAliId = getSelfAliId();

        ChattingPerformanceTrack.getInstance().setEnterTime(selfAliId, SystemClock.elapsedRealtime());

        // Two blank-screen checks, at 1 s and 3 s, when the AB switch is on.
        if (ImAbUtils.getChatLoadWhiteV2()) {
            trackContentWhiteV2(1000L);
            trackContentWhiteV2(3000L);
        }

        ImTarget target = ImTarget.create(selfAliId, mTargetAliId, getConversationId(), mChatToken);
        target.setSelfLoginId(getSelfLoginId())
                .setTargetLoginId(getTargetLoginId());
        mChatInterceptor = new ChattingActivityInitChain(this, target, mProductId, mCompanyId, mForceByPass, mTradeId, mTmPaasShopAliId, mFromPage, mFromBizType);
        if (mChatInterceptor.hasBlockAction()) {
            if (ImAbUtils.getChatChainExeBeforeOnCreate(mFromPage)) {
                mChatInterceptor.executeWithPostCallback(mInitChainCallback);
                super.onCreate(savedInstanceState);
            } else {
                super.onCreate(savedInstanceState);
                mChatInterceptor.execute("onCreate", mInitChainCallback);
            }
        } else {
            super.onCreate(savedInstanceState);

            // 免「流程」进入，需要维持内部状态
            getTargetUserDeviceInfo();
            checkEmailVerifyForBuyerApp();
        }

        startExpoTrack();

        // When ChatLifecycleEventManager does not consume back, the callback disables itself for
        // one re-dispatch. That lets the default back handling run instead of re-entering here;
        // then it re-enables. Pages opened from "edm" with biz type "reply" also jump to the home
        // route afterwards.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {

                if (!ChatLifecycleEventManager.onBackKeyDown()) {
                    // If no one want to consume back event,we should go back
                    setEnabled(false);
                    getOnBackPressedDispatcher().onBackPressed();
                    setEnabled(true);
                    if ("edm".equals(mFromPage) && "reply".equals(mFromBizType)) {
                        RouteConfig.getInstance().getRouter().jumpPage(ChattingActivityV2.this, "enalibaba://home?toATM=true");
                    }
                }
            }
        });

        // Paired with the removal in onDestroy.
        MemberInterface.getInstance().addEmailVerifyListener(mEmailVerifyListener);

        // 初始化IM上传
        MessageOssUtils.getInstance().setContext(ChattingActivityV2.this);

        // 初始化监听键盘事件
        initKeyboardListener();
        BizTranslation.getInstance().asyncFetchConfigAndSave(selfAliId);
        TranslateManagerImpl.ensureSupportLanguageLoaded();
    }

    // While the chain blocks, the menu stays empty; otherwise the profile item is added and the
    // call-icon exposure is tracked.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //中断流程，不增加菜单
        if (mChatInterceptor != null && mChatInterceptor.isBlocking()) {
            return super.onCreateOptionsMenu(menu);
        }

        getMenuInflater().inflate(R.menu.menu_chatting, menu);
        final MenuItem item = menu.findItem(R.id.menu_profile);
        if (item != null) {
            item.setIcon(R.drawable.ic_chat_member);
        }
        String from = mFromPageMap.get(mFromPage);
        String meetingType = "aliyun";
        TrackMap trackParams = new TrackMap("from", from).addMap("meetingType", meetingType);
        BusinessTrackInterface.getInstance().onCustomEvent(getPageInfo(), "2020MC_Calls_CallsICON_Show", "1", trackParams);
        return super.onCreateOptionsMenu(menu);
    }

    // Both handlers' queues are cleared and the keyboard helper is released before
    // super.onDestroy, so queued subtitle or inset work does not run on a destroyed page. The
    // fragment's auto-delete check runs after super.onDestroy. Removing the listener and resetting
    // CURRENT_CHATTING_CID undo what onCreate and getConversationId set up.
    @Override
    public void onDestroy() {
        CLProductPicUrlManager.Companion.getInstance(mSelfAliId).syncProductPicUrl(Collections.singletonList(mTargetAliId));

        //记录聊天结束
        ChattingPerformanceTrack.getInstance().track(hashCode(), getSelfAliId());

        if (mTargetTimeHandler != null) {
            mTargetTimeHandler.removeCallbacksAndMessages(null);
        }

        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
            mHandler = null;
        }

        if (mKeyboardHelper != null) {
            mKeyboardHelper.release();
            mKeyboardHelper = null;
        }

        try {
            super.onDestroy();
        } catch (Exception e) {
        }

        if (mChattingFragment != null) {
            mChattingFragment.checkAutoDeleteConversation();
        }
        MemberInterface.getInstance().removeEmailVerifyListener(mEmailVerifyListener);
        PresenterBusinessCard.getInstance().removeFreeBlockEngine(this);
        ImTrackUtils.clear();
        CURRENT_CHATTING_CID = "";
        TranslateTipsManager.getInstance().onDestroy();
    }

    // Ignored when finishing or null. Otherwise the user becomes mTarget and its display name the
    // title, and a missing target login id is filled from it or fetched.
    @Override
    public void onLoadTargetProfile(ImUser imUser) {
        if (isFinishing()) {
            return;
        }

        if (imUser == null) {
            return;
        }

        mTarget = imUser;
        mTargetDisplayName = mTarget.getDisplayName();
        setActivityNavTitle(mTargetDisplayName);

        checkTargetLoginId(mTarget, new TrackFrom("onLoadTargetProfile"));
    }

    // Reuses this instance for a new chat. The old chat context is destroyed, and setIntent
    // installs the new intent before the parameters are re-read, so the new route values replace
    // the old ones. Unlike onCreate, the chain gets null for the tm-paas shop aliId. Without
    // blocking actions the page is rebuilt directly.
    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (ImLog.debug()) {
            ImLog.dMsg(TAG, "onNewIntent. url=" + intent.getData());
        }
        ChattingPerformanceTrack.getInstance().setFirstLeaveTime();

        if (mChattingFragment != null) {
            mChattingFragment.destroyChatContext();
        }
        setIntent(intent);

        ChattingActivityV2ParamWorker.init(this);

        String selfAliId = getSelfAliId();

        ChattingPerformanceTrack.getInstance().reset(hashCode());

        ChattingPerformanceTrack.getInstance().setEnterTime(selfAliId, SystemClock.elapsedRealtime());

        //必须先进行校正
        initCoreRuntimeEnv();

        ImTarget target = ImTarget.create(selfAliId, mTargetAliId, getConversationId(), mChatToken);
        target.setSelfLoginId(getSelfLoginId())
                .setTargetLoginId(getTargetLoginId());
        mChatInterceptor = new ChattingActivityInitChain(this, target, mProductId, mCompanyId, mForceByPass, mTradeId, null, mFromPage, mFromBizType);
        if (mChatInterceptor.hasBlockAction()) {
            mChatInterceptor.execute("onNewIntent", mInitChainCallback);
        } else {
            //调用终线操作
            reInitActivityInternal("onNewIntent");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Taps after destroy are swallowed.
        if (isDestroyed()) {
            return true;
        }

        if (item.getItemId() == R.id.menu_profile) {
            jumpToProfile();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // Marks that no chat page is in the foreground and clears the published cid until onResume
    // publishes it again.
    @Override
    public void onPause() {
        super.onPause();
        ImNotificationController.stayInChattingPage = false;
        ChatBadgeCache.getInstance().setUnreadCount("chat", 2);
        CURRENT_CHATTING_CID = "";
    }

    // Refreshes only when the request is for the current target.
    @Override
    public void onRefreshTargetProfile(String targetAliId) {
        if (TextUtils.equals(mTargetAliId, targetAliId)) {
            refreshTargetUserProfile(new TrackFrom("onRefreshTargetProfile"));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Forwarded to the fragment's input view.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (mChattingFragment != null) {
            mChattingFragment.getInputView().onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    // Only reports the saved cid against the current one; nothing is restored from the bundle.
    @Override
    public void onRestoreInstanceState(@NonNull Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        String savedCId = savedInstanceState.getString("chatSaveStateCId");
        ImUtils.monitorUT("ImChatSaveInstanceStateCall",
            new TrackMap("cId", mConversationId)
                    .addMap("savedCId", savedCId));
    }

    @Override
    public void onResume() {
        super.onResume();
        HermesBizUtil.checkChatActivityBackground(this);

        ImNotificationController.stayInChattingPage = true;
        // 同步当前会话Id
        getConversationId();
    }

    // Saves the cid under the key read back in onRestoreInstanceState.
    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putString("chatSaveStateCId", mConversationId);
    }

    // Hides the keyboard only when the page is really finishing, not when it merely goes to the
    // background.
    @Override
    public void onStop() {
        super.onStop();
        if (isFinishing() && mChattingFragment != null) {
            mChattingFragment.hideKeyboard();
        }
    }

    // Delegates to the current chain, which must already exist when the fragment calls back.
    @Override
    public void onUpdateTmPassCache(String trackFrom) {
        mChatInterceptor.updateTmPassCache(trackFrom);
    }

    // Handles an inquiry result in three cases. If either new id is missing and the remote switch
    // inquiry_success_pass/mtop_new equals "1", the intent is rewritten into a chat scheme for the
    // current target with needByPass=true, and the init sequence reruns; with the switch off, only
    // a report is sent. A new target equal to the current one is only reported. A different
    // target, say "B" while chatting with "A", resets the entry state, drops the conversation and
    // reruns the chain for B.
    public void refreshConvAfterInquirySuccess(Map<?, ?> inquiryResponseMap) {
        if (inquiryResponseMap == null) {
            return;
        }
        String newTargetId = (String) inquiryResponseMap.get("targetAliId");
        String newTargetLoginId = (String) inquiryResponseMap.get("targetLoginId");
        if (TextUtils.isEmpty(newTargetId) || TextUtils.isEmpty(newTargetLoginId)) {
            Map<String, String> configs = OrangeConfig.getInstance().getConfigs("inquiry_success_pass");
            boolean isNewMtopEnable = configs != null && configs.containsKey("mtop_new") && "1".equals(configs.get("mtop_new"));
            if (isNewMtopEnable) {
                String productId = (String) inquiryResponseMap.get("productId");
                String companyId = (String) inquiryResponseMap.get("companyId");
                Uri.Builder chatSchemaBuilder = Uri.parse("enalibaba://atmTalking")
                    .buildUpon()
                    .appendQueryParameter("targetAliId", mTargetAliId)
                    .appendQueryParameter("selfAliId", mSelfAliId)
                    .appendQueryParameter("chatToken", mChatToken != null ? mChatToken : "")
                    .appendQueryParameter("fromPage", "inquiry_success")
                    .appendQueryParameter("fromBizType", "assignFail")
                    .appendQueryParameter("needByPass", "true")
                    .appendQueryParameter("tradeId", (String) inquiryResponseMap.get("tradeId"))
                    .appendQueryParameter("companyId", companyId)
                    .appendQueryParameter("productId", productId);

                if (getIntent() != null) {
                    if (getIntent().getExtras() != null) {
                        // getExtras() returns a copy, so the intent's own extras are replaced
                        getIntent().replaceExtras(new Bundle());
                    }
                    // Emptying the extras makes initRuntimeEnv take its URI branch, because the
                    // extras branch is chosen by member or target id keys; the scheme built above
                    // then supplies every option.
                    getIntent().setData(chatSchemaBuilder.build());
                    ChattingActivityV2ParamWorker.init(ChattingActivityV2.this);
                    //必须先进行校正
                    initCoreRuntimeEnv();
                    ImTarget target = ImTarget.create(getSelfAliId(), mTargetAliId, getConversationId(), mChatToken);
                    target.setSelfLoginId(getSelfLoginId())
                            .setTargetLoginId(getTargetLoginId());
                    mChatInterceptor = new ChattingActivityInitChain(this, target, mProductId, mCompanyId, mForceByPass, mTradeId, null, mFromPage, mFromBizType);
                    if (mChatInterceptor.hasBlockAction()) {
                        mChatInterceptor.execute("refreshChatFromInquirySuccess", mInitChainCallback);
                    } else {
                        //调用终线操作
                        reInitActivityInternal("refreshChatFromInquirySuccess");
                    }
                }
            }
            ImUtils.monitorUT("ImChatFromInquiryRefreshMonitor", new TrackMap("case", isNewMtopEnable ? "RefreshWithNewMtop" : "NoRefreshWithNewMtop")
                    .addMap("targetAliId", mTargetAliId).addMap("selfAliId", mSelfAliId).addMap("chatToken", mChatToken)
                    .addMap("newTargetAliId", TextUtils.isEmpty(newTargetId) ? "EMPTY" : newTargetId)
                    .addMap("hasNewTargetAliId", !TextUtils.isEmpty(newTargetId))
                    .addMap("hasNewTargetLoginId", !TextUtils.isEmpty(newTargetLoginId)));
        } else if (TextUtils.equals(newTargetId, mTargetAliId)) {
            ImUtils.monitorUT("ImChatFromInquiryRefreshMonitor", new TrackMap("case", "NoRefreshWithSameTargetId")
                .addMap("targetAliId", newTargetId)
                .addMap("selfAliId", mSelfAliId)
            );
        } else {
            // The entry fields passed to the new chain are reset from the inquiry response.
            mForceByPass = false;
            mFromPage = "inquiry_success";
            mProductId = (String) inquiryResponseMap.get("productId");
            mCompanyId = (String) inquiryResponseMap.get("companyId");

            //mSelfLoginId and mSelfAliId 不需要修改
            String newTargetChatToken = (String) inquiryResponseMap.get("chatToken");
            // The old conversation must not carry over; a new cid can come from the chain callback
            // when the chain runs.
            mConversationId = null;
            mConversation = null;
            ImTarget newTarget = changeChatTarget(newTargetId, newTargetLoginId, newTargetChatToken);
            mChatInterceptor = new ChattingActivityInitChain(this, newTarget, mProductId, mCompanyId, mForceByPass, mTradeId, null, mFromPage, mFromBizType);
            // Runs on the newly built chain, before it executes.
            onUpdateTmPassCache("refreshChatFromInquirySuccess");
            if (mChatInterceptor.hasBlockAction()) {
                mChatInterceptor.execute("refreshChatFromInquirySuccess", mInitChainCallback);
            } else {
                //调用终线操作
                reInitActivityInternal("refreshChatFromInquirySuccess");
            }
            ImUtils.monitorUT("ImChatFromInquiryDoRefresh", new TrackMap("case", "RefreshWithTargetId")
                .addMap("newTargetAliId", newTargetId)
                .addMap("selfAliId", mSelfAliId)
                .addMap("productId", mProductId)
                .addMap("companyId", mCompanyId)
                .addMap("newTargetChatToken", newTargetChatToken)
            );
        }
    }

    // Holds a single listener; each call replaces the previous one.
    public void setOnKeyboardListener(OnKeyboardListener onKeyboardListener) {
        mOnKeyboardListener = onKeyboardListener;
    }

    // Clears pending callbacks on mTargetTimeHandler first. Status 1 or 2 shows the typing text.
    // Status 0 restores the target's local time when a zone is known, or clears the subtitle.
    // Other values leave the subtitle unchanged.
    public void showInputStatus(int userInputStatus) {
        if (isFinishing()) {
            return;
        }
        if (mTargetTimeHandler != null) {
            mTargetTimeHandler.removeCallbacksAndMessages(null);
        }

        switch (userInputStatus) {
            case 1:
            case 2:
                setSubtitle(getString(R.string.atm_chat_status_inputing));
                break;
            case 0:
                try {
                    if (mTargetTimeZone != null) {
                        setUpTargetTime(mTargetTimeZone);
                    } else {
                        setSubtitle("");
                    }
                } catch (Exception e) {
                }
                break;
            default:
                break;
        }
    }


    // Calls are suppressed when ImSettingsUtils.checkAvoidSendImMessage returns true for this
    // target.
    public void startVideoOrVoice(boolean isVideo) {
        if (ImSettingsUtils.checkAvoidSendImMessage(mTargetAliId)) {
            return;
        }
        if (isVideo) {
            startVideoChat();
        } else {
            startVoiceChat();
        }
    }

    // Created once with the page name "Chat" and setEnableBehavix(false), then reused.
    @NonNull
    @Override
    public PageTrackInfo getPageInfo() {
        if (mPageTrackInfo == null) {
            mPageTrackInfo = new PageTrackInfo("Chat");
            mPageTrackInfo.setEnableBehavix(false);
        }
        return mPageTrackInfo;
    }
}
