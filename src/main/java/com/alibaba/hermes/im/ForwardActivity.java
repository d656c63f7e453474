/*
 * Lets the user pick one chat target and then sends content to it: an existing message, plain
 * text, one cloud file node, or data shared in from outside the app. initRuntimeEnv reads the
 * source ids and the self account id from intent extras, falling back to URI query parameters and
 * then the current account. It then builds the tab contracts and, for an external share, starts
 * async preprocessing of the share data into mSharePojos. initBodyControl builds the pager from
 * those contracts, so it needs initRuntimeEnv to have run first, and it needs initHeadControl to
 * have set mTabLayout. A confirmed pick in onSelectItem, or the checked button, reaches
 * sendForward, which picks a send path by source kind, sets the result and finishes the activity.
 */
package com.alibaba.hermes.im;

import android.Manifest;
import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import com.galnetra.android.app.R;
import com.galnetra.android.dialog.AccioDplDialog;
import com.alibaba.hermes.im.control.forward.ForwardCheckedItem;
import com.alibaba.hermes.im.control.forward.ImForwardContract;
import com.alibaba.hermes.im.fragment.ForwardRecentFragment;
import com.alibaba.hermes.im.login.ImLoginFailedTipsView;
import com.alibaba.hermes.im.sdk.biz.BizChat;
import com.alibaba.hermes.im.sdk.pojo.TargetChatInfos;
import com.alibaba.hermes.im.share.BuyerShareDataDistributor;
import com.alibaba.hermes.im.share.BuyerShareDataPreprocessor;
import com.alibaba.hermes.im.util.ForwardUtil;
import com.alibaba.hermes.im.util.HermesBizUtil;
import com.alibaba.hermes.im.util.ImSettingsUtils;
import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.cloud.SendCallback;
import com.alibaba.im.common.cloud.SendCloudResult;
import com.alibaba.im.common.message.utils.ForwardUtils;
import com.alibaba.im.common.model.cloud.FileNode;
import com.alibaba.im.common.model.cloud.ImOssError;
import com.alibaba.im.common.presenter.ForwardPresenterImpl;
import com.alibaba.im.common.utils.ImIdHelper;
import com.alibaba.intl.android.graphics.resizelayout.ResizeLinearLayout;
import com.alibaba.intl.android.picture.widget.CircleImageView;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.model.MessageCompat;
import com.alibaba.openatm.openim.service.PaasMessageFactory;
import com.alibaba.openatm.util.ImUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import unnamed.AccioDPLToast;

/**
 * just deal with forward/share msg
 */
@RouteScheme(scheme_host = "forward")
public class ForwardActivity extends ActivityAtmBase implements View.OnClickListener {

    public static final int CHECK_MAX = 1;

    public static final String KEY_TYPE_FILE = "msgTypeFile";

    /**
     * Intent extra key read in sendForward as a parcelable FileNode, used only when the intent
     * gives neither a source message id and conversation id nor source text.
     */
    public static final String KEY_FILE_NODE = "msgFileNode";

    /**
     * Result extra key under which getCheckedImTargets' list is returned with RESULT_OK while
     * select mode is on.
     */
    public static String EXTRA_SELECT_IM_TARGET_LIST = "EXTRA_SELECT_IM_TARGET_LIST";

    /**
     * Boolean intent extra read in initBodyControl; when true, the checked button returns the
     * picked targets to the caller instead of sending anything.
     */
    public static String EXTRA_SELECT_MODE = "EXTRA_SELECT_MODE";

    /**
     * Initial capacity of mForwardContracts; initRuntimeEnv adds one contract, the recent-chat
     * tab.
     */
    private static final int TAB_COUNT = 1;
    /**
     * Request code used both for the all-files-access settings screen and for the runtime
     * READ_EXTERNAL_STORAGE request.
     */
    private static final int CHECK_PERMISSION_REQUEST_CODE = 101;

    /**
     * onDestroy removes every pending callback and message queued on this handler.
     */
    private final Handler mQueryHandler = new Handler();
    /**
     * The picked targets. onSelectItem replaces its content with the confirmed item, and the
     * getChecked* methods build ImTarget objects from it on each call.
     */
    private final ArrayList<ForwardCheckedItem> mCheckItems = new ArrayList<>();

    /**
     * Self account id used to build every ImTarget and to reach the IM services; see
     * initRuntimeEnv for the order of its sources.
     */
    private String mSelfAliId;
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    /**
     * One contract per tab, built in initRuntimeEnv and read by TabPagerAdapter's constructor and
     * by refreshPage.
     */
    private ArrayList<ImForwardContract> mForwardContracts;

    // for outside share
    public boolean mInnerShare;
    /**
     * Read from the "externalShare" extra. When true, sendForward hands off to doExternalShare,
     * and the page is tracked as "Share".
     */
    public boolean mExternalShare;
    /**
     * Filled by the preprocessing callback started in initRuntimeEnv; it stays null until that
     * callback runs.
     */
    private List<BuyerShareDataPreprocessor.SharePojo> mSharePojos;

    private boolean mSelectMode = false;

    // for check target
    private HashMap<String, Boolean> mTargetUserIsIfmMap;

    /**
     * Text to forward, taken from the "forwardContent" extra or, when that is empty, from the URI
     * "content" parameter.
     */
    private String mSourceContent;

    /**
     * When this id and mSourceConvId are both non-null, sendForward forwards that stored message
     * and ignores the text and file sources.
     */
    private String mSourceMessageId;
    private String mSourceConvId;

    private ImLoginFailedTipsView mImLoginTipsView;

    /**
     * Set by the container's resize listener; true after a resize that made the container shorter,
     * which is taken to mean the soft keyboard is showing.
     */
    private boolean mImeActive;

    /**
     * Builds the pager, tabs and login tips view. It reads mForwardContracts, filled in
     * initRuntimeEnv, and mTabLayout, set in initHeadControl.
     */
    @Override
    public void initBodyControl() {
        super.initBodyControl();

        mSelectMode = getIntent().getBooleanExtra(EXTRA_SELECT_MODE, false);

        ResizeLinearLayout container = findViewById(R.id.id_container_im_search);
        // Height 800 shrinking to 500 gives oldh 800 > h 500, so mImeActive becomes true; growing
        // back from 500 to 800 sets it false.
        container.setOnResizeListener((w, h, oldw, oldh) -> {
            mImeActive = oldh > h;
        });
        mViewPager = findViewById(R.id.id_view_pager_im_search);
        // The adapter builds its fragments in its constructor from mForwardContracts, so that list
        // must already exist here.
        TabPagerAdapter tabPageAdapter = new TabPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(tabPageAdapter);
        mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Position 0 is tracked as "Recentchat" and any other position as "Contacts".
                String page = position == 0 ? "Recentchat" : "Contacts";
                TrackMap trackMap = new TrackMap();
                if (mInnerShare) {
                    trackMap.addMap("source", "innerShare");
                }
                BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), page, trackMap);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mTabLayout.setupWithViewPager(mViewPager);

        // isSystemEntry returns false in this class, so page loading is reported finished here
        // only when an override returns true.
        if (isSystemEntry()) {
            notifyDataPageLoadingFinished();
        }


        // The layout may lack this view, so it is null-checked here and again in onResume and
        // onPause.
        mImLoginTipsView = findViewById(R.id.id_view_login_tips);

        if (mImLoginTipsView != null) {
            mImLoginTipsView.setSelfInfo(mSelfAliId);
            mImLoginTipsView.setImTrackFrom("Forward");
        }

    }

    /**
     * Hook read once in initBodyControl; it returns false here.
     */
    public boolean isSystemEntry() {
        return false;
    }

    /**
     * Built once and cached, so the page name reflects mExternalShare as it was on the first call.
     * initRuntimeEnv sets that flag before its own first call.
     */
    @Override
    public PageTrackInfo getPageInfo() {
        if (mPageTrackInfo == null) {
            String name = (mExternalShare ? "Share" : "SelectContact");
            mPageTrackInfo = new PageTrackInfo(name);
            mPageTrackInfo.setEnableBehavix(false);
        }
        return mPageTrackInfo;
    }

    @Override
    public boolean enableFacebookLifecycleCallback() {
        return false;
    }

    /**
     * Resolves the inputs before the body is built. Intent extras come first. The URI fills only
     * what the extras left invalid or empty. Then the current account id covers a still-empty self
     * id.
     */
    @Override
    public void initRuntimeEnv() {
        super.initRuntimeEnv();
        Intent intent = getIntent();
        if (null != intent) {
            mInnerShare = intent.getBooleanExtra("innerShare", false);
            mExternalShare = intent.getBooleanExtra("externalShare", false);
            mSourceMessageId = intent.getStringExtra("messageId");
            mSourceConvId = intent.getStringExtra("conversationId");
            mSourceContent = intent.getStringExtra("forwardContent");
            mSelfAliId = intent.getStringExtra("selfAliId");
            // If the "selfAliId" extra fails the id check, the "selfLoginId" extra is mapped to an
            // id instead.
            if (ImUtils.isAliIdError(mSelfAliId)) {
                String selfLoginId = intent.getStringExtra("selfLoginId");
                mSelfAliId = ImIdHelper.getInstance().aliIdBySelfLoginId(selfLoginId);
            }
            Uri uri = intent.getData();
            if (null != uri) {
                // The URI parameters are tried only when both extras still gave an invalid id, in
                // the same order: id first, then login id.
                if (ImUtils.isAliIdError(mSelfAliId)) {
                    mSelfAliId = uri.getQueryParameter("selfAliId");
                    if (ImUtils.isAliIdError(mSelfAliId)) {
                        String selfLoginId = uri.getQueryParameter("selfLoginId");
                        mSelfAliId = ImIdHelper.getInstance().aliIdBySelfLoginId(selfLoginId);
                    }
                }
                // Content from the URI is used only when the "forwardContent" extra was empty.
                if (TextUtils.isEmpty(mSourceContent)) {
                    mSourceContent = uri.getQueryParameter("content");
                }
            }

        }
        // Last fallback; this checks only for emptiness, not for the id error check used above.
        if (TextUtils.isEmpty(mSelfAliId)) {
            mSelfAliId = MemberInterface.getInstance().getCurrentAccountAliId();
        }

        PageTrackInfo pageTrackInfo = getPageInfo();

        mForwardContracts = new ArrayList<>(TAB_COUNT);
        Collections.addAll(mForwardContracts,
                ForwardRecentFragment.newImForwardContract(pageTrackInfo, mInnerShare));

        // A loading dialog covers the async share preprocessing; complete dismisses it once the
        // pojo list, or null, is delivered.
        if (mExternalShare) {
            showDialogLoading();
            BuyerShareDataPreprocessor.initShareData(this, intent, new BuyerShareDataPreprocessor.IShareDataAction() {
                @Override
                public void complete(List<BuyerShareDataPreprocessor.SharePojo> list) {
                    // A null list means the shared data can't be used: the user sees the
                    // unsupported toast and the activity finishes, unless it is already finishing.
                    if (list == null && !isFinishing()) {
                        ForwardActivity.this.showToastMessage(R.string.im_pro_message_unsupport, Toast.LENGTH_SHORT);
                        finish();
                    }
                    mSharePojos = list;
                    dismissDialogLoading();
                }

                @Override
                public boolean isPermissionGranted() {
                    return ForwardActivity.this.isPermissionGranted();
                }

                @Override
                public void requestPermission() {
                    // Does nothing while the activity is finishing, because a settings screen or
                    // permission prompt would then have no screen to return to.
                    if (isFinishing()) {
                        return;
                    }
                    // On Android 11 and later, when all-files access is missing, the app's
                    // all-files-access settings page is opened. Earlier versions ask for
                    // READ_EXTERNAL_STORAGE at runtime only when it is not granted.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        if (!Environment.isExternalStorageManager()) {
                            Intent intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                            intent.setData(Uri.parse("package:" + getPackageName()));
                            startActivityForResult(intent, CHECK_PERMISSION_REQUEST_CODE);
                        }
                    } else {
                        if (ContextCompat.checkSelfPermission(ForwardActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(ForwardActivity.this,
                                    new String[] {Manifest.permission.READ_EXTERNAL_STORAGE},
                                    CHECK_PERMISSION_REQUEST_CODE);
                        }
                    }
                }
            });
        }
    }

    @Override
    public int getLayoutContent() {
        return R.layout.activity_im_forward;
    }

    @Override
    public int getAppbarLayout() {
        return R.layout.appbar_with_tab;
    }

    /**
     * Sets mTabLayout, which initBodyControl and getCurrentForwardActionPage read.
     */
    @Override
    public void initHeadControl() {
        super.initHeadControl();

        mTabLayout = findViewById(R.id.tabs);
    }

    /**
     * Handles the search field and the checked button. Any other view id is ignored.
     */
    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == R.id.toolbar_edit_text) {
            // A search click is tracked only while mImeActive is false, so taps made while the
            // keyboard is showing are not tracked.
            if (mImeActive) {
            } else {
                TrackMap trackMap = new TrackMap();
                if (mInnerShare) {
                    trackMap.addMap("source", "innerShare");
                }
                BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "Search",
                        trackMap);
            }
        } else if (id == R.id.id_hermes_forward_checked_btn) {
            // In select mode the checked targets go back to the caller and nothing is sent.
            if (mSelectMode) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_SELECT_IM_TARGET_LIST, getCheckedImTargets());
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // sendForward calls finish, but finish does not stop this method, so the tracking
                // below still runs.
                sendForward();
                // Tracked only when the button text matches the send string, compared without
                // regard to case.
                if (v instanceof TextView && getString(R.string.common_send).equalsIgnoreCase(((TextView) v)
                        .getText().toString())) {
                    //for track
                    TrackMap trackMap = new TrackMap("source", "outshare");
                    BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "forwar_list_send",
                            trackMap);
                }
            }
        }
    }

    /**
     * Tears down queued work and the static share state.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mQueryHandler != null) {
            mQueryHandler.removeCallbacksAndMessages(null);
        }
        // The finish broadcast goes out only when both share flags were set.
        if (mInnerShare && mExternalShare) {
            LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("share.im.finish"));
        }
        // Both share helpers are cleared on every destroy, whatever the share mode.
        BuyerShareDataPreprocessor.clear();
        BuyerShareDataDistributor.clear();
    }

    /**
     * Forwards resume to the login tips view, if the layout has one.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (mImLoginTipsView != null) {
            mImLoginTipsView.setContextOnResume();
        }
    }

    /**
     * Forwards pause to the login tips view, if the layout has one.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mImLoginTipsView != null) {
            mImLoginTipsView.setContextOnPause();
        }
    }

    /**
     * Asks every tab contract to reload its data. It returns at once when the contracts are not
     * built yet or the list is empty.
     */
    public void refreshPage() {
        if (mForwardContracts == null || mForwardContracts.isEmpty()) {
            return;
        }
        for (ImForwardContract contract : mForwardContracts) {
            contract.refreshData();
        }
    }


    /**
     * Builds one fragment and one title per contract in its constructor and serves those same
     * instances for the life of the adapter.
     */
    public class TabPagerAdapter extends FragmentPagerAdapter {

        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mTitles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);

            for (ImForwardContract contract : mForwardContracts) {
                mFragments.add(contract.newFragment(mSelfAliId));
                mTitles.add(contract.getTitle(ForwardActivity.this));
            }
        }

        /**
         * POSITION_NONE marks every item as changed when notifyDataSetChanged runs, so ViewPager
         * rebuilds its pages.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles.get(position);
        }
    }

    /**
     * Same as getCheckedTargets, but also sets each target's login id and returns an ArrayList,
     * the form put into the result intent.
     */
    @Deprecated
    public ArrayList<ImTarget> getCheckedImTargets() {
        final ArrayList<ImTarget> checkedImTargets = new ArrayList<>(mCheckItems.size());
        for (ForwardCheckedItem item : mCheckItems) {
            ImTarget imTarget = ImTarget.create(mSelfAliId, item.aliId, item.toCId, item.chatToken);
            imTarget.setTargetLoginId(item.loginId);
            checkedImTargets.add(imTarget);
        }
        return checkedImTargets;
    }

    /**
     * Builds a new list of targets from the picked items on each call, without login ids; an empty
     * selection gives an empty list.
     */
    public List<ImTarget> getCheckedTargets() {
        final List<ImTarget> checkedTargets = new ArrayList<>(mCheckItems.size());
        for (ForwardCheckedItem item : mCheckItems) {
            ImTarget imTarget = ImTarget.create(mSelfAliId, item.aliId, item.toCId, item.chatToken);
            checkedTargets.add(imTarget);
        }
        return checkedTargets;
    }

    /**
     * Returns the live selection list itself, so changes made by a caller change what sendForward
     * sends.
     */
    public ArrayList<ForwardCheckedItem> getCheckedItems() {
        return mCheckItems;
    }

    /**
     * Shows a confirm dialog with the item's avatar, name and company, hiding the company line
     * when it is empty. OK makes this item the only pick and sends; Cancel just dismisses.
     */
    public void onSelectItem(final ForwardCheckedItem item) {
        final AccioDplDialog dialog = new AccioDplDialog(this);
        final View contentView = LayoutInflater.from(this).inflate(
                R.layout.layout_forward_confirm_content, null
        );
        CircleImageView headView = contentView.findViewById(R.id.avatar);
        headView.loadAvatar(item.avatar, item.name);
        TextView customDes = contentView.findViewById(R.id.custom_desc);
        TextView descTxt = contentView.findViewById(R.id.company_and_country_desc);
        customDes.setText(item.name);
        descTxt.setText(item.company);
        if (TextUtils.isEmpty(item.company)) {
            descTxt.setVisibility(View.GONE);
        } else {
            descTxt.setVisibility(View.VISIBLE);
        }
        dialog.setCustomView(contentView);
        dialog.setCancelableOutside(true);
        dialog.setTitleText(getString(R.string.accio_im_forward_to_title));
        dialog.setPositiveButtonText(getString(R.string.common_ok));
        dialog.setNegativeButtonText(getString(R.string.common_cancel));
        dialog.setOnButtonClickListener(which -> {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                // Clearing before adding keeps exactly one target, so each confirmed send goes to
                // this item alone.
                mCheckItems.clear();
                mCheckItems.add(item);
                sendForward();
            } else if (which == DialogInterface.BUTTON_NEGATIVE){
                dialog.dismiss();
            }

        });
        dialog.show();
    }

    /**
     * Picks one path. No targets finishes at once. External share goes to doExternalShare. A
     * message id plus a conversation id forwards that message. Text becomes one text message per
     * target. Otherwise the intent's file node is uploaded per target. All non-external paths then
     * share one tail.
     */
    public void sendForward() {
        final List<ImTarget> targets = getCheckedTargets();
        if (targets == null || targets.isEmpty()) {
            finish();
            return;
        }
        if (mExternalShare) {
            doExternalShare();
            return;
        }
        if (targets.isEmpty()) {
            finish();
            return;
        }
        // The tracking source is the selected tab: position 1 is the contact tab, anything else is
        // the recent tab.
        final TrackFrom trackFrom = TrackFrom.fromPage(getCurrentForwardActionPage());
        final ImUser loginUser = ImEngine.withAliId(mSelfAliId).getImContactService().getSelfUser();
        // Precedence example: with a message id, a conversation id and text all set, only the
        // stored message is forwarded.
        if (mSourceMessageId != null && mSourceConvId != null) {
            ForwardUtil.forwardMsg(mSourceMessageId, mSourceConvId, loginUser, targets, trackFrom);
        } else if (mSourceContent != null) {
            trackFrom.setStart("SendForwardCreateText");
            ImTarget msgTarget;
            // Each target gets its own async message creation, and the message is sent from that
            // target's success callback.
            for (int i = 0, N = targets.size(); i < N; i++) {
                msgTarget = targets.get(i);
                PaasMessageFactory.createTextMessage(msgTarget,
                        mSourceContent,
                        new ImCallback<MessageCompat>() {
                            @Override
                            public void onError(Throwable throwable, String errorMsg) {
                                TrackMap trackMap = new TrackMap()
                                        .addMap("case", "createMsgFailed")
                                        .addMap("errorMsg", errorMsg)
                                        .addMap(trackFrom);
                                ImUtils.monitorUT("ImSendForwardTextMsgContentError", trackMap);
                            }

                            @Override
                            public void onSuccess(@Nullable MessageCompat messageCompat) {
                                if (messageCompat != null) {
                                    // The login state is checked again inside each success
                                    // callback. On failure a send-failed toast replaces the send,
                                    // and the outcome is tracked either way.
                                    boolean loginFailed = HermesBizUtil.checkLoginFailedBeforeSendMsg(mSelfAliId);
                                    if (loginFailed) {
                                        AccioDPLToast.showText(getApplicationContext(),
                                                getString(R.string.common_send_failed));
                                    } else {
                                        ImEngine.withAliId(mSelfAliId).getImMessageService().sendMessage(messageCompat.message,
                                                null,
                                                trackFrom);
                                    }
                                    TrackMap trackMap = new TrackMap()
                                            .addMap("loginFailed", String.valueOf(loginFailed));
                                    ImUtils.monitorUT("ImSendForwardTextMsgContent", trackMap);
                                }
                            }
                        }, trackFrom);
            }

        } else {
            // When the intent carries no file node, nothing is sent on this path, and control
            // falls through to the common tail.
            FileNode fileNode = null;

            if (getIntent() != null) {
                fileNode = getIntent().getParcelableExtra(KEY_FILE_NODE);
            }

            if (fileNode != null) {
                trackFrom.setStart("forwardMsgByFileNode");
                for (int i = 0, N = targets.size(); i < N; i++) {
                    //check login status
                    boolean loginResult = HermesBizUtil.checkLoginFailedBeforeSendMsg(mSelfAliId);
                    if (loginResult) {
                        ForwardUtil.toastSendFailed(mSelfAliId, trackFrom, "login failed");
                        continue;
                    }

                    final ImTarget target = targets.get(i);
                    // Targets for which the settings check returns true are skipped without a
                    // toast.
                    if (ImSettingsUtils.checkAvoidSendImMessage(target.aliId)) {
                        continue;
                    }

                    // batchForward takes a list, so each target gets a one-element list holding
                    // the same file node.
                    List<FileNode> fileNodes = new ArrayList<>();
                    fileNodes.add(fileNode);

                    // A separate presenter per target, so each callback captures its own final
                    // target.
                    ForwardPresenterImpl forwardPresenter = new ForwardPresenterImpl(new SendCallback() {
                        @Override
                        public void onReady() {

                        }

                        @Override
                        public void onFinish(List<SendCloudResult> list) {
                            // Only the first result is used; a null or empty list, or a null first
                            // entry, ends the callback silently.
                            if (list == null || list.size() < 1) {
                                return;
                            }
                            SendCloudResult sendCloudResult = list.get(0);
                            if (sendCloudResult == null) {
                                return;
                            }
                            String url;
                            // The file card URL is preferred; when it is empty, the redirect URL
                            // is used instead.
                            if (TextUtils.isEmpty(sendCloudResult.fileCardUrl)) {
                                url = sendCloudResult.redirectFileUrl;
                            } else {
                                url = sendCloudResult.fileCardUrl;
                            }

                            // An image uses the chosen URL as its thumbnail and no video URL. A
                            // video uses its own thumbnailUrl and the chosen URL as the video URL.
                            if (sendCloudResult.isImage() || sendCloudResult.isVideo()) {
                                String thumbnailUrl = null;
                                String videoUrl = null;

                                if (sendCloudResult.isVideo()) {
                                    thumbnailUrl = sendCloudResult.thumbnailUrl;
                                } else {
                                    thumbnailUrl = url;
                                }

                                if (sendCloudResult.isVideo()) {
                                    videoUrl = url;
                                }

                                final String thumbnailNodeUrl = thumbnailUrl;
                                final String videoNodeUrl = videoUrl;
                                ForwardUtils.createImageOrVideoMessage(target,
                                        thumbnailNodeUrl,
                                        videoNodeUrl,
                                        sendCloudResult.width,
                                        sendCloudResult.height,
                                        0L,
                                        sendCloudResult.size,
                                        new ImCallback<MessageCompat>() {
                                            @Override
                                            public void onError(Throwable throwable, String errorMsg) {
                                                TrackMap trackMap = new TrackMap()
                                                        .addMap("case", "createImageVideoMsgFailed")
                                                        .addMap("errorMsg", errorMsg)
                                                        .addMap(trackFrom);
                                                ImUtils.monitorUT("ImSendForwardMsgByFileNode", trackMap);
                                            }

                                            @Override
                                            public void onSuccess(@Nullable MessageCompat messageCompat) {
                                                if (messageCompat != null) {
                                                    // Image and video messages go through forwardMessage
                                                    // with the explicit target, and the outcome is
                                                    // tracked even when creation returned null.
                                                    ImEngine.withAliId(mSelfAliId).getImMessageService().forwardMessage(messageCompat.message, target, null, trackFrom);
                                                }

                                                TrackMap trackMap = new TrackMap()
                                                        .addMap("selfId", mSelfAliId)
                                                        .addMap("toAliId", target.aliId)
                                                        .addMap("toCId", target.getCId())
                                                        .addMap("fileType", "imageVideo");
                                                ImUtils.monitorUT("ImSendForwardMsgByFileNode", trackMap);
                                            }
                                        },
                                        trackFrom);
                            } else {
                                PaasMessageFactory.createTextMessage(target, url,
                                        new ImCallback<MessageCompat>() {
                                            @Override
                                            public void onError(Throwable throwable, String errorMsg) {
                                                showToastMessage(R.string.common_send_failed, Toast.LENGTH_SHORT);
                                                TrackMap trackMap = new TrackMap()
                                                        .addMap("case", "createFileMsgFailed")
                                                        .addMap("errorMsg", errorMsg)
                                                        .addMap(trackFrom);
                                                ImUtils.monitorUT("ImSendForwardMsgByFileNode", trackMap);
                                            }

                                            @Override
                                            public void onSuccess(@Nullable MessageCompat messageCompat) {
                                                // A null message from a successful creation counts
                                                // as a failure for both the toast and the tracked
                                                // "success" flag.
                                                if (messageCompat != null) {
                                                    ImEngine.withAliId(mSelfAliId).getImMessageService().sendMessage(messageCompat.message, null, trackFrom);
                                                    showToastMessage(R.string.common_success, Toast.LENGTH_SHORT);
                                                } else {
                                                    showToastMessage(R.string.common_send_failed, Toast.LENGTH_SHORT);
                                                }

                                                TrackMap trackMap = new TrackMap()
                                                        .addMap("selfId", mSelfAliId)
                                                        .addMap("toAliId", target.aliId)
                                                        .addMap("toCId", target.getCId())
                                                        .addMap("fileType", "file")
                                                        .addMap("success", messageCompat != null);
                                                ImUtils.monitorUT("ImSendForwardMsgByFileNode", trackMap);
                                            }
                                        },
                                        trackFrom);
                            }

                        }

                        @Override
                        public void onError(@NonNull ImOssError imOssError) {
                            // Upload or forward failure shows a retry toast and tracks the OSS
                            // error code and message.
                            showToastMessage(R.string.common_failed_retry, Toast.LENGTH_SHORT);
                            TrackMap trackMap = new TrackMap()
                                    .addMap("case", "batchForwardError")
                                    .addMap("errorMsg", imOssError.getMsg())
                                    .addMap("errorCode", imOssError.getCode())
                                    .addMap(trackFrom);
                            ImUtils.monitorUT("ImSendForwardMsgByFileNode", trackMap);
                        }
                    });
                    forwardPresenter.batchForward(mSelfAliId, fileNodes, mSelfAliId, target.aliId, target.getCId());

                }
            }
        }

        // Reached as soon as the sends are dispatched, before any async callback reports. The
        // success toast, result and finish do not depend on those callbacks.
        AccioDPLToast.showSuccess(getApplicationContext(), getString(R.string.accio_forward_success));
        // Select mode returns the picked targets with RESULT_OK; otherwise RESULT_OK carries no
        // data.
        if (mSelectMode) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_SELECT_IM_TARGET_LIST, getCheckedImTargets());
            setResult(RESULT_OK, intent);
        } else {
            setResult(RESULT_OK);
        }
        finish();
        // Tracking after finish still runs, because finish only schedules the activity to close.
        TrackMap trackMap = new TrackMap();
        if (mInnerShare) {
            trackMap.addMap("source", "innerShare");
        }
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "Forward",
                trackMap);
    }

    /**
     * Hands the picked targets and the preprocessed pojos to the distributor, which reports
     * through toasts and returns whether the share worked. sendForward has already checked that
     * the target list is not empty, so index 0 exists.
     */
    private void doExternalShare() {
        List<ImTarget> imTargets = getCheckedTargets();
        if (BuyerShareDataDistributor.shareMessages(imTargets, mSharePojos, new BuyerShareDataDistributor.IShareDataAction() {
            @Override
            public void showToastMessage(int strId) {
                ForwardActivity.this.showToastMessage(strId, Toast.LENGTH_LONG);
            }
        })) {
            // On success, an inner share broadcasts a chat scheme for the first target back to its
            // entry point; otherwise the first target's chat is opened with a success toast.
            if (mInnerShare) {
                // send success, broadcast the chat scheme to the inner share entry
                String sourceInfo = ForwardUtil.buildShareToChatScheme(imTargets.get(0));
                // The broadcast is skipped when no scheme could be built for the target.
                if (!TextUtils.isEmpty(sourceInfo)) {
                    Intent intent = new Intent("share.im.success");
                    intent.putExtra("scheme", sourceInfo);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
                }
            } else {
                ImUtils.openChat(this, imTargets.get(0), "shareSendForward", "1");
                AccioDPLToast.showSuccess(this, getString(R.string.common_sendsuccess));
            }
        } else {
            AccioDPLToast.showText(this, getString(R.string.common_send_failed));
        }
        // Tracked and finished whether the share worked or not.
        TrackMap trackMap = new TrackMap();
        if (mInnerShare) {
            trackMap.addMap("source", "innerShare");
        }
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "ShareForward", trackMap);
        finish();
    }

    /**
     * Reads the per-id flags filled by fetchTargetUsersInfo and returns at once when that map is
     * null or empty. Any tracking joins the map's keys with underscores.
     */
    private void filterIfmSellerTarget(final List<ImTarget> targets) {
        if (mTargetUserIsIfmMap == null || mTargetUserIsIfmMap.size() <= 0) {
            return;
        }
        int targetSizeBefore = targets.size();
        int targetSizeAfter = targets.size();
        if (targetSizeAfter < targetSizeBefore) {
            TrackMap trackMap = new TrackMap().addMap("IfmFilterIds", TextUtils.join("_", mTargetUserIsIfmMap.keySet()));
            ImUtils.monitorUT("ImSendForwardTextMsgIfm", trackMap);
        }
    }

    /**
     * Runs the fetch as a background job tied to this activity. Success merges each result's
     * aliId-to-ifm flag into mTargetUserIsIfmMap, creating the map on first use, and a later fetch
     * overwrites the same keys. A null or empty result leaves the map unchanged.
     */
    public void fetchTargetUsersInfo(final String[] targetAliIds) {
        TaskFactory.forFragmentActivityJob(this, () -> BizChat.getInstance().fetchTargetUsersInfo(targetAliIds))
                .success(result -> {
                    if (result != null && result.object != null && !result.object.isEmpty()) {
                        if (mTargetUserIsIfmMap == null) {
                            mTargetUserIsIfmMap = new HashMap<>();
                        }
                        for (TargetChatInfos.ChatInfo chatInfo : result.object) {
                            mTargetUserIsIfmMap.put(chatInfo.aliId, chatInfo.ifm);
                        }
                    }
                }).fire();
    }

    /**
     * Only tab position 1 counts as the contact tab. Position 0, and -1 when no tab is selected,
     * both give the recent tab.
     */
    private String getCurrentForwardActionPage() {
        return mTabLayout.getSelectedTabPosition() == 1 ? "ForwardContactTab" : "ForwardRecentTab";
    }

    /**
     * On Android 11 and later this means all-files access; earlier versions need the
     * READ_EXTERNAL_STORAGE runtime permission. requestPermission branches on the same version.
     */
    private boolean isPermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            return Environment.isExternalStorageManager();
        }
        return ContextCompat.checkSelfPermission(
                        this,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                ) == PackageManager.PERMISSION_GRANTED;
    }

}
