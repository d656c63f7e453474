/*
 * Shows the chat history of an inquiry as a tabbed pager with one ChatHistoryFragment per chat
 * period. Arguments come from intent extras or from the route URI. When a msgTime is given, one
 * placeholder period is shown and the tab strip is hidden; otherwise the period list is fetched in
 * the background and the tabs are built when it arrives. mPeriodItems and mFragments are shared
 * with the inner adapter, whose constructor fills mFragments from mPeriodItems, so the period list
 * must be set before initTab runs. onNewIntent removes the old fragments and reruns init with the
 * new intent.
 */
package com.alibaba.hermes.im;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.track.base.model.TrackMap;
import android.content.Intent;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.galnetra.android.app.R;
import com.alibaba.hermes.im.fragment.ChatHistoryFragment;
import com.alibaba.hermes.im.sdk.biz.BizChat;
import com.alibaba.hermes.im.sdk.pojo.ChatHistoryPeriodItem;
import com.alibaba.hermes.im.sdk.pojo.ChatHistoryPeriodList;
import com.alibaba.hermes.im.util.ChatHistorySellerBefore;
import com.alibaba.hermes.im.util.ImBizAbUtils;
import com.alibaba.hermes.im.util.LocalizationStyleManager;
import com.alibaba.im.common.presenter.PresenterBusinessCard;
import com.alibaba.intl.android.picture.widget.CircleImageView;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;
import com.google.android.material.tabs.TabLayout;

import java.util.ArrayList;
import java.util.List;

import unnamed.DensityUtil;
import unnamed.DateUtil;
import unnamed.SignInRequiredInterceptor;

/**
 * Registered for the imhistory route scheme, with two interceptor classes listed to run before the
 * activity opens.
 */
@RouteScheme(scheme_host = "imhistory", before = {SignInRequiredInterceptor.class, ChatHistorySellerBefore.class})
public class ChatHistoryActivity extends ActivityAtmBase {

    // Within this class only SOURCE_INQUIRY_HISTORY is read, as the prefix of log tags and monitor
    // names.
    public static final String SOURCE_INQUIRY_HISTORY = "SourceInquiryHistory";
    public static final String SOURCE_INQUIRY_FOLLOW = "SourceInquiryFollow";
    public static final String SOURCE_TRANSFER_RECEPTION = "SourceTransferReception";
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private TabPagerAdapter mPagerAdapter;
    // Index-aligned with mFragments and with the tabs: position i of each refers to the same
    // period.
    private List<ChatHistoryPeriodItem> mPeriodItems;
    private String mBuyerAliId;
    private String mInquiryId;
    private String mAssignId;
    private String mSellerAliId;
    private String mSelfAliId;
    // Never read from the intent; init resolves it from the ali id or the current account, and
    // onNewIntent resets it so it is resolved again.
    private String mSelfLoginId;
    // A non-empty value switches init to single-period mode instead of loading the period list.
    private String mMsgTime;
    // Filled only by the TabPagerAdapter constructor and emptied in onNewIntent, so its size is
    // the page count.
    private final List<ChatHistoryFragment> mFragments = new ArrayList<>();

    // Passes the current argument fields, so init must have set them before any fragment is
    // created.
    private ChatHistoryFragment createFragment(String chatPeriodId) {
        return ChatHistoryFragment.newInstance(mSelfLoginId, mSelfAliId, mBuyerAliId, mSellerAliId, chatPeriodId, mInquiryId, mAssignId, mMsgTime);
    }

    // Produces "start - end", with each end of the period formatted separately by DateUtil.
    private String formatTime(long startTracerLong, long endTracerLong) {
        return DateUtil.formatDateLocalized(startTracerLong) + " - " + DateUtil.formatDateLocalized(endTracerLong);
    }

    // Reads the arguments, fills in the caller's own ids, reports them, then either loads the
    // period list or builds a single tab.
    private void init(boolean isNewIntent) {
        Intent intent = getIntent();
        Bundle extras = intent.getExtras();
        // Extras win only when they carry inquiryId; otherwise the route URI query parameters are
        // used.
        if (extras != null && intent.hasExtra("inquiryId")) {
            mSelfAliId = extras.getString("_self_aliId");
            mInquiryId  = extras.getString("inquiryId");
            mAssignId = extras.getString("assignId");
            mBuyerAliId = extras.getString("buyerAliId");
            mSellerAliId = extras.getString("sellerAliId");
            mMsgTime = extras.getString("msgTime");
        } else {
            Uri uri = intent.getData();
            if (uri != null) {
                mSelfAliId = uri.getQueryParameter("_self_aliId");
                mInquiryId  = uri.getQueryParameter("inquiryId");
                mAssignId = uri.getQueryParameter("assignId");
                mBuyerAliId = uri.getQueryParameter("buyerAliId");
                mSellerAliId = uri.getQueryParameter("sellerAliId");
                mMsgTime  = uri.getQueryParameter("msgTime");
                // a msgTime parameter that is present but empty is stored as "-1"
                if (TextUtils.isEmpty(mMsgTime) && uri.getQueryParameter("msgTime") != null) {
                    mMsgTime = "-1";
                }
            }
        }
        // With no ali id supplied, the current account's ali id is used.
        if (TextUtils.isEmpty(mSelfAliId)) {
            mSelfAliId = MemberInterface.getInstance().getCurrentAccountAliId();
        }
        // Tries the login id of the chosen ali id first and falls back to the current account's
        // login id if that lookup is empty.
        if (TextUtils.isEmpty(mSelfLoginId)) {
            mSelfLoginId = MemberInterface.getInstance().getLoginIdByAliId(mSelfAliId);
            if (TextUtils.isEmpty(mSelfLoginId)) {
                mSelfLoginId = MemberInterface.getInstance().getCurrentAccountLoginId();
            }
        }
        // "Empty" stands in for missing ids so the monitor record shows which one was absent.
        TrackMap trackMap = new TrackMap("case", "initArgs")
            .addMap("selfLoginId", TextUtils.isEmpty(mSelfLoginId) ? "Empty" : mSelfLoginId)
            .addMap("selfAliId", TextUtils.isEmpty(mSelfAliId) ? "Empty" : mSelfAliId);
        ImUtils.monitorUT("ImChatHistoryMonitor", trackMap);
        // Empty msgTime loads the periods remotely; otherwise one default ChatHistoryPeriodItem
        // forms a single page.
        if (TextUtils.isEmpty(mMsgTime)) {
            loadPeriodList(isNewIntent);
        } else {
            ChatHistoryPeriodItem item = new ChatHistoryPeriodItem();
            mPeriodItems = new ArrayList<>();
            mPeriodItems.add(item);
            initTab(isNewIntent);
            // Hidden after initTab has run; onNewIntent makes it visible again before the next
            // init.
            mTabLayout.setVisibility(View.GONE);
        }
    }

    // Builds the adapter and tabs from mPeriodItems, which must be non-null here.
    private void initTab(boolean isNewIntent) {
        final int itemCount = mPeriodItems.size();
        // For example, 3 periods give a scrollable strip, while 1 or 2 periods share the width in
        // fixed mode.
        mTabLayout.setTabMode(itemCount > 2 ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
        // Keeps every period page alive, so swiping between tabs never recreates a fragment.
        mViewPager.setOffscreenPageLimit(itemCount);
        // The constructor appends one fragment per period to mFragments, so mPeriodItems must
        // already hold the new list.
        mPagerAdapter = new TabPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        // With getItemPosition returning POSITION_NONE, this makes the pager drop pages from the
        // previous intent and rebuild them.
        if (isNewIntent) {
            mPagerAdapter.notifyDataSetChanged();
        }
        // Creates one default tab per page; the loop below swaps in custom views where a period
        // has data.
        mTabLayout.setupWithViewPager(mViewPager);
        ViewGroup.LayoutParams layoutParams = mTabLayout.getLayoutParams();
        // Sets the strip to 60dp in pixels on its existing layout params before the tabs are
        // checked.
        layoutParams.height = DensityUtil.dip2px(this, 60.0f);
        // Becomes true as soon as one period produces a custom tab view.
        boolean hasValidTab = false;
        for (int i = 0; i < itemCount; i++) {
            TabLayout.Tab tab = mTabLayout.getTabAt(i);
            if (tab != null) {
                View view = mPagerAdapter.getTabView(i);
                if (view != null) {
                    tab.setCustomView(view);
                    hasValidTab = true;
                }
            }
        }

        // No period has displayable data: under the AB switch the strip collapses to zero height,
        // and the case is always reported.
        if (!hasValidTab) {
            if (ImBizAbUtils.hideHistoryInvalidTab()) {
                layoutParams.height = 0;
            }
            TrackMap map = new TrackMap("fromNewIntent", String.valueOf(isNewIntent))
                .addMap("selfAliId", mSelfAliId)
                .addMap("inquiryId", mInquiryId)
                .addMap("assignId", mAssignId)
                .addMap("hideHistoryInvalidTab", ImBizAbUtils.hideHistoryInvalidTab());
            ImUtils.monitorUT("ChatHistoryNoTabMonitor", map);
        }
    }

    // A tab is invalid only when all four fields are empty or zero; a period with a name but zero
    // times still gets a tab.
    private boolean isInvalidTab(ChatHistoryPeriodItem periodItem) {
        return TextUtils.isEmpty(periodItem.portraitUrl) && TextUtils.isEmpty(periodItem.name) &&
            periodItem.startTimeLong == 0 && periodItem.endTimeLong == 0;
    }

    // Shows a loading dialog, fetches the periods in a job tied to this activity, and dismisses
    // the dialog on completion whether it succeeded or failed.
    private void loadPeriodList(boolean isNewIntent) {
        showDialogLoading(false);
        TaskFactory.forFragmentActivityJob(this, new Job<ChatHistoryPeriodList>() {
            @Override
            public ChatHistoryPeriodList doJob() throws Exception {
                return BizChat.getInstance().getChatHistoryPeriodList(mInquiryId, mAssignId);
            }
        }).onSuccess(new Success<ChatHistoryPeriodList>() {
            @Override
            public void result(ChatHistoryPeriodList chatHistoryPeriodList) {
                // A null response, null object or empty list leaves the pager unbuilt, but the
                // success monitor below still runs.
                if (chatHistoryPeriodList != null && chatHistoryPeriodList.object != null) {
                    mPeriodItems = chatHistoryPeriodList.object.chatPeriodList;
                    if (mPeriodItems != null && mPeriodItems.size() > 0) {
                        initTab(isNewIntent);
                    }
                }
                ImLog.tlogMsg(SOURCE_INQUIRY_HISTORY + "Step1", "ChatHistoryActivityLoadPeriodListSuccess selfAliId=" + mSelfAliId);
                TrackMap map = new TrackMap("case", "ChatHistoryActivityLoadPeriodListSuccess")
                        .addMap("selfAliId", mSelfAliId)
                        .addMap("inquiryId", mInquiryId)
                        .addMap("assignId", mAssignId);
                String pageUtName = SOURCE_INQUIRY_HISTORY + "Step1";
                List<ChatHistoryPeriodItem> chatPeriodList = chatHistoryPeriodList == null ? null : chatHistoryPeriodList.object == null ? null : chatHistoryPeriodList.object.chatPeriodList;
                // -1 marks a missing list so it can be told apart from an empty one (0).
                int periodListSize = chatPeriodList == null ? -1 : chatPeriodList.size();
                map.addMap("chatPeriodListSize", periodListSize);
                ImUtils.monitorUT("SellerNewHistoryPageMonitor" + pageUtName, map);
            }
        }).onError(new android.nirvana.core.async.contracts.Error() {
            @Override
            public void error(Exception e) {
                String errorMessage;
                // A null exception or blank message falls back to the generic common_error text.
                if (e != null && !TextUtils.isEmpty(e.getMessage())) {
                    errorMessage = e.getMessage();
                } else {
                    errorMessage = getString(R.string.common_error);
                }
                showToastMessage(errorMessage, Toast.LENGTH_SHORT);
                ImLog.tlogMsg(SOURCE_INQUIRY_HISTORY + "Step1", "ChatHistoryActivityLoadPeriodListError selfAliId=" + mSelfAliId);
                TrackMap map = new TrackMap("case", "ChatHistoryActivityLoadPeriodListError")
                        .addMap("selfAliId", mSelfAliId)
                        .addMap("inquiryId", mInquiryId)
                        .addMap("assignId", mAssignId)
                        .addMap("errorMessage", errorMessage);
                String pageUtName = SOURCE_INQUIRY_HISTORY + "Step1";
                ImUtils.monitorUT("SellerNewHistoryPageMonitor" + pageUtName, map);
            }
        }).onComplete(this::dismissDialogLoading).fire();
    }

    @Override
    public boolean enableFacebookLifecycleCallback() {
        return false;
    }

    @Override
    public String getActivityNavTitle() {
        return getString(R.string.atm_chat_history_title);
    }

    @Override
    public int getAppbarLayout() {
        return R.layout.appbar_with_tab;
    }

    @Override
    public int getLayoutContent() {
        return R.layout.activity_atm_chat_history;
    }

    // Looks up the tab strip and pager that init and initTab use, so it has to run before init.
    @Override
    public void initBodyControl() {
        super.initBodyControl();
        mTabLayout = findViewById(R.id.tabs);
        mViewPager = findViewById(R.id.id_view_pager_chat_history);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate; init follows it because it needs the views found in
        // initBodyControl.
        LocalizationStyleManager.getInstance().initColorConfig(this);
        super.onCreate(savedInstanceState);
        init(false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the per-activity presenter engine and the business-card and first-page caches
        // when the screen goes away.
        PresenterBusinessCard.getInstance().removeFreeBlockEngine(this);
        PresenterBusinessCard.getInstance().clearFbBizCardViewCache();
        BizChat.getInstance().clearHistoryFirstPageCache();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // init reads getIntent, so the new intent must be stored first.
        setIntent(intent);
        // Clearing forces init to resolve the login id again for the new ali id.
        mSelfLoginId = null;
        // The old fragments are removed synchronously so they are gone before init creates the new
        // set; state loss is allowed because this can run after state is saved.
        if (mFragments.size() > 0) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            for (ChatHistoryFragment f : mFragments) {
                fragmentTransaction.remove(f);
            }
            fragmentTransaction.commitNowAllowingStateLoss();
            mFragments.clear();
            if (mPagerAdapter != null) {
                mPagerAdapter.notifyDataSetChanged();
            }
        }
        // Undoes the hiding done by single-period mode; init may hide it again.
        mTabLayout.setVisibility(View.VISIBLE);
        init(true);
    }

    // Serves the prebuilt fragments from mFragments and builds each tab's avatar, name and time
    // view from mPeriodItems.
    public class TabPagerAdapter extends FragmentPagerAdapter {
        public TabPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
            // Relies on mFragments being empty beforehand; otherwise the new pages would be
            // appended after the old ones.
            for (ChatHistoryPeriodItem item : mPeriodItems) {
                ChatHistoryFragment chatHistoryFragment = createFragment(item.chatPeriodId);
                mFragments.add(chatHistoryFragment);
            }
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @NonNull
        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        /**
         * Returns null for an invalid period so the caller keeps the default tab.
         */
        @Nullable
        private View getTabView(int position) {
            ChatHistoryPeriodItem item = mPeriodItems.get(position);
            if (isInvalidTab(item)) {
                return null;
            }
            View v = LayoutInflater.from(ChatHistoryActivity.this).inflate(R.layout.item_hermes_chat_history_tab, null);
            CircleImageView avatar = (CircleImageView) v.findViewById(R.id.id_avatar);
            TextView tvName = (TextView) v.findViewById(R.id.id_name);
            TextView tvTime = (TextView) v.findViewById(R.id.id_time);
            // Sets the name as the letter for the avatar, then loads the portrait URL.
            avatar.setDrawLetter(item.name);
            avatar.load(item.portraitUrl);
            tvName.setText(item.name);
            tvTime.setText(formatTime(item.startTimeLong, item.endTimeLong));
            return v;
        }

        /**
         * Every page is reported as gone, so notifyDataSetChanged rebuilds all pages from the new
         * fragment list.
         */
        @Override
        public int getItemPosition(@NonNull Object object) {
            return POSITION_NONE;
        }
    }

    @Override
    public PageTrackInfo getPageInfo() {
        // Created lazily on first request and reused afterwards.
        if (mPageTrackInfo == null) {
            mPageTrackInfo = new PageTrackInfo("AssignChatHistory");
        }
        return mPageTrackInfo;
    }
}
