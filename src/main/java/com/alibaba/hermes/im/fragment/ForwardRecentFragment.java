/*
 * Lists recent conversations as forward targets and hands the chosen one to the hosting
 * ForwardActivity. A conversation presenter created in onCreate pushes lists into a CacheDataView,
 * which caches each list and calls ConversationUpdateMgr; that filters, sorts and converts them
 * into ForwardCheckedItem rows for the adapter and asks the activity to fetch the target users'
 * info. Refreshes are requested from onCreateView and from the ImForwardContract built by
 * newImForwardContract, which keeps the fragment it last created. A row click passes the item to
 * the activity and logs a click event, tagged when the forward is an inner share.
 */
package com.alibaba.hermes.im.fragment;

import android.alibaba.member.base.MemberInterface;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.fragment.ParentBaseFragment;
import android.alibaba.support.func.AFunc1;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galnetra.android.app.R;
import com.alibaba.hermes.im.ForwardActivity;
import com.alibaba.hermes.im.adapter.ForwardRecentAdapter;
import com.alibaba.hermes.im.control.forward.ForwardCheckedItem;
import com.alibaba.hermes.im.control.forward.ImForwardContract;
import com.alibaba.hermes.im.model.ConversationModel;
import com.alibaba.hermes.im.model.impl.ImConversationModel;
import com.alibaba.hermes.im.presenter.ConversationAtmPluginImpl;
import com.alibaba.hermes.im.presenter.ConversationPlugin;
import com.alibaba.hermes.im.util.ChatTokenUtils;
import com.alibaba.hermes.im.util.HermesBizUtil;
import com.alibaba.im.common.utils.HermesUtils;
import com.alibaba.intl.android.material.recyclerview.RecyclerViewExtended;
import com.alibaba.intl.android.material.recyclerview.listener.OnItemClickListener;
import com.alibaba.openatm.model.ImConversation;
import com.alibaba.openatm.model.ImUser;
import com.alibaba.openatm.model.ImUserProfile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ForwardRecentFragment extends ParentBaseFragment implements OnItemClickListener {


    private ConversationPlugin.ConversationPresenter mPresenter;
    private ForwardRecentAdapter mAdapter;
    private boolean mInnerShare; // 内分享转发

    /**
     * Returns null unless the model is an ImConversationModel holding a conversation, so rows
     * without a resolvable user are skipped by the update manager.
     */
    @Nullable
    private ImUser getImUser(ConversationModel conversationModel) {
        if(!(conversationModel instanceof ImConversationModel)) {
            return null;
        }
        ImConversationModel imConversationModel = (ImConversationModel)conversationModel;
        if(imConversationModel.getImConversation() == null) {
            return null;
        }

        return imConversationModel.getImConversation().getUser();
    }

    /**
     * Wraps the fragment in a tab contract: newFragment creates and remembers a fragment with the
     * given page info, and refreshData reaches only that last fragment, doing nothing before
     * newFragment has been called.
     */
    public static ImForwardContract newImForwardContract(final PageTrackInfo pageInfo, final boolean isInnerShare) {
        return new ImForwardContract() {
            private ForwardRecentFragment mFragment;

            @Override
            public String getTitle(Context context) {
                return context.getString(R.string.im_forward_tab_recent_chats);
            }

            @Override
            public Fragment newFragment(String param) {
                mFragment = ForwardRecentFragment.newInstance(param, isInnerShare);
                mFragment.setPageInfo(pageInfo);
                return mFragment;
            }

            @Override
            public void refreshData() {
                if(mFragment != null)
                    mFragment.refreshConversationDataH();
            }

            @Override
            public void update(ArrayList<ForwardCheckedItem> arrayList) {
                // 暂不支持
            }
        };
    }

    /**
     * param is the self aliId; both values are read back in onCreate.
     */
    public static ForwardRecentFragment newInstance(String selfAliId, boolean innerShare) {
        ForwardRecentFragment fragment = new ForwardRecentFragment();
        Bundle args = new Bundle();
        args.putString("selfAliId", selfAliId);
        args.putBoolean("innerShare", innerShare);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public boolean useHidenChangePageTrack() {
        return false;
    }

    /**
     * Skips the request when the activity is not available; any list the presenter then shows
     * reaches ConversationUpdateMgr.call through the CacheDataView viewer.
     */
    private void refreshConversationDataH() {
        if(!isActivityAvaiable()) {
            return;
        }

        if(mPresenter != null) {
            mPresenter.requestUpdate();
        }
    }

    @Override
    public void onCreate(Bundle savedInstancedState) {
        super.onCreate(savedInstancedState);
        mAdapter = new ForwardRecentAdapter(getActivity());
        mAdapter.setOnItemClickListener(this);
        String selfAliId = null;
        if(getArguments() != null) {
            // A missing selfAliId key falls back to the logged-in member's aliId, but with no
            // arguments at all selfAliId stays null and mInnerShare stays false.
            selfAliId = getArguments().getString("selfAliId", MemberInterface.get().getAliId());
            mInnerShare = getArguments().getBoolean("innerShare", false);
        }

        // getConversationViewer must run before the presenter can deliver data, since it creates
        // the CacheDataView that call reads its list from.
        ConversationUpdateMgr updateMgr = new ConversationUpdateMgr();
        mPresenter = new ConversationAtmPluginImpl().createConversationPresenter(selfAliId, updateMgr.getConversationViewer());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_hermes_forward_layout, container, false);
        RecyclerViewExtended recyclerView = (RecyclerViewExtended) v.findViewById(R.id.id_hermes_search_contacts);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        recyclerView.setAdapter(mAdapter);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // 拖动列表时强制隐藏键盘
                if (newState == RecyclerView.SCROLL_STATE_DRAGGING) {
                    HermesUtils.hideSoftInputAlways(getActivity().getCurrentFocus());
                }
            }
        });
        // Requests data each time the view is created; onCreate has already built mPresenter by
        // this point.
        refreshConversationDataH();
        return v;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Releases the presenter created in onCreate.
        if(mPresenter != null) {
            mPresenter.onDestroy();
        }
    }

    @Override
    public void onItemClick(View itemView, int position) {
        // Assumes the host is a ForwardActivity; the item is passed on only when it exists and the
        // activity is not destroyed, and only then is the click logged.
        ForwardActivity activity = (ForwardActivity)getActivity();
        ForwardCheckedItem item = mAdapter.getItem(position);
        if (item != null && activity != null && !activity.isDestroyed()) {
            activity.onSelectItem(item);

            TrackMap trackMap = new TrackMap();
            if (mInnerShare) {
                trackMap.addMap("source", "innerShare");
            }

            BusinessTrackInterface.getInstance().onClickEvent(
                    getPageInfo(),
                    "ChatClk",
                    trackMap);
        }
    }

    @Override
    public boolean onItemLongClick(View itemView, int position) {
        return false;
    }

    /**
     * Turns each conversation list shown by the presenter into adapter rows; it is an inner class
     * because it writes to the fragment's adapter and reads its activity.
     */
    public class ConversationUpdateMgr implements AFunc1<List<ConversationModel>> {

        private CacheDataView mCacheDataView;

        private ConversationUpdateMgr() {
        }

        public ConversationPlugin.ConversationViewer getConversationViewer() {
            mCacheDataView = new CacheDataView(this);
            return mCacheDataView;
        }

        @Override
        public void call(List<ConversationModel> conversationModels) {

            // Reads the list from the viewer's cache rather than the argument; CacheDataView
            // stores the list before calling here, so both are the same list.
            List<ConversationModel> conversationModelList = mCacheDataView.getCachedData();

            // An empty list while the adapter is already empty returns early; an empty list with
            // rows on screen continues and clears them, and a null list also falls through to an
            // empty result.
            if (conversationModelList != null && conversationModelList.isEmpty() && mAdapter.getItemCount() == 0) {
                return;
            }
            List<ConversationModel> data = new ArrayList<ConversationModel>();
            if(conversationModelList != null && !conversationModelList.isEmpty()) {
                for(ConversationModel conversationModel : conversationModelList) {
                    // Null entries and conversations whose target isChatEva are dropped before
                    // sorting by the models' natural order.
                    if(conversationModel != null && !HermesBizUtil.isChatEva(conversationModel.getTargetAliId())) {
                        data.add(conversationModel);
                    }
                }
            }

            Collections.sort(data);

            ForwardActivity forwardActivity = null;
            List<String> aliIds = null;
            // Target aliIds are only collected when the host is a ForwardActivity, so the
            // user-info fetch below never runs under another host.
            if (getActivity() instanceof ForwardActivity) {
                forwardActivity = (ForwardActivity) getActivity();
                aliIds = new ArrayList<>();
            }

            ArrayList<ForwardCheckedItem> arrayList = new ArrayList<ForwardCheckedItem>();

            for (ConversationModel conversationModel : data) {
                ImUser fromUserInfo = getImUser(conversationModel);

                if(fromUserInfo == null) {
                    continue;
                }

                // Every row is marked P2P, whatever conversation it came from.
                int type = ImConversation.ImConversationType.P2P.getValue();
                ImUserProfile profile = fromUserInfo.getUserProfile();

                String loginId = fromUserInfo.getDisplayName();
                String showCompany = profile.getCompanyName();
                String tag = profile.getTag();
                String icon = profile.getAvatar();
                String token = null;
                // getImUser already required an ImConversationModel, so every row that reaches
                // this point gets a token lookup.
                if(conversationModel instanceof ImConversationModel) {
                    token = ChatTokenUtils.getChatTokenByConversation(((ImConversationModel) conversationModel).getImConversation());
                }

                if(loginId == null) {
                    loginId = "";
                }

                if(showCompany == null) {
                    showCompany = "";
                }

                // After construction aliId is set to the conversation's target aliId, which is
                // also the id collected for the user-info fetch.
                ForwardCheckedItem item = new ForwardCheckedItem(fromUserInfo.getLoginId(), fromUserInfo.getAliId(), icon, loginId, showCompany);
                item.tag = tag;
                item.toCId = conversationModel.getId();
                item.aliId = conversationModel.getTargetAliId();
                item.convType = type;
                item.chatToken = token;
                arrayList.add(item);
                if (aliIds != null)
                    aliIds.add(item.aliId);
            }

            if (aliIds != null && aliIds.size() > 0) {
                // 转发的时候之前需要拉取一下用户信息
                forwardActivity.fetchTargetUsersInfo(aliIds.toArray(new String[0]));
            }

            // Hands the complete new list to the adapter on each update.
            mAdapter.setArrayList(arrayList);

        }

    }

    /**
     * Acts as the presenter's viewer: it stores each shown list, which may be null, and then
     * notifies the listener with that same list.
     */
    public static class CacheDataView implements ConversationPlugin.ConversationViewer {

        private List<ConversationModel> mCachedData;

        private final AFunc1<List<ConversationModel>> mUpdateListener;

        public CacheDataView(AFunc1<List<ConversationModel>> updateListener) {
            mUpdateListener = updateListener;
        }

        @Nullable
        public List<ConversationModel> getCachedData() {
            return mCachedData;
        }

        @Override
        public void showConversation(@Nullable List<ConversationModel> dataList) {
            mCachedData = dataList;
            if(mUpdateListener != null) {
                mUpdateListener.call(dataList);
            }
        }
    }

}
