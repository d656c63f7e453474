/*
 * Builds one history page from eight string arguments, creates the history presenter from them in
 * onCreate and shows a list whose adapter the presenter fills. The first load starts once the view
 * exists; scrolling to the end asks the presenter for the next page, and the presenter reports
 * back through showResult, onLoadComplete and onLoadError. Rows are made through an inner viewer
 * that hands over the presenter as the chat presenter and leaves input, translation and chat
 * context empty. The presenter is torn down in onDestroy.
 */
package com.alibaba.hermes.im.fragment;

import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.fragment.ParentBaseFragment;
import android.alibaba.track.base.model.TrackFrom;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;

import com.alibaba.hermes.im.adapter.ChatHistoryAdapter;
import com.alibaba.hermes.im.control.IInputPluginView;
import com.alibaba.hermes.im.model.ChattingMultiItem;
import com.alibaba.hermes.im.presenter.AbsChatViewer;
import com.alibaba.hermes.im.presenter.ChatHistoryPresenterImpl;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.hermes.im.presenter.PresenterTranslate;
import com.alibaba.im.common.message.ChatContext;
import com.alibaba.intl.android.material.recyclerview.RecyclerViewExtended;
import com.alibaba.openatm.model.ImMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the chat history: the messages of one period of an inquiry (or around a message
 * time), for the ids it was made with. Its list is filled by the history presenter, page by page as
 * the list scrolls to its end.
 */
public class ChatHistoryFragment extends ParentBaseFragment {

    /**
     * Argument keys, matched by index with the values in newInstance; both lists must keep the
     * same order and length.
     */
    private static final String[] KEYS = {"selfLoginId", "selfAliId", "buyerAliId", "sellerAliId", "chatPeriodId",
            "inquiryId", "assignId", "msgTime"};

    private ChatHistoryPresenterImpl mPresenter;
    private RecyclerViewExtended mList;
    private ChatHistoryAdapter mAdapter;

    public static ChatHistoryFragment newInstance(String selfLoginId, String selfAliId, String buyerAliId,
                                                  String sellerAliId, String chatPeriodId, String inquiryId,
                                                  String assignId, String msgTime) {
        // Same order as KEYS: index 0 is selfLoginId, index 7 is msgTime.
        String[] values = {selfLoginId, selfAliId, buyerAliId, sellerAliId, chatPeriodId, inquiryId, assignId, msgTime};
        Bundle args = new Bundle();
        for (int i = 0; i < KEYS.length; i++) {
            args.putString(KEYS[i], values[i]);
        }
        ChatHistoryFragment fragment = new ChatHistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Null when the fragment has no arguments or the key holds no value.
     */
    private String arg(String key) {
        return getArguments() != null ? getArguments().getString(key) : null;
    }

    public String getSelfAliId() {
        return arg("selfAliId");
    }

    public String getSellerAliId() {
        return arg("sellerAliId");
    }

    public String getBuyerAliId() {
        return arg("buyerAliId");
    }

    public String getMsgTime() {
        return arg("msgTime");
    }

    public ChatHistoryPresenterImpl getPresenter() {
        return mPresenter;
    }

    @Override
    public PageTrackInfo getPageInfo() {
        if (mPageTrackInfo == null) {
            mPageTrackInfo = new PageTrackInfo("AssignChatHistory");
        }
        return mPageTrackInfo;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Built here, before any view exists, so the viewer and the load listener can use it; it
        // takes the self ids and the period, inquiry and assign ids, while buyer, seller and
        // message time stay in the arguments for the getters.
        mPresenter = new ChatHistoryPresenterImpl(this, new HistoryViewer(), null, arg("selfLoginId"), getSelfAliId(),
                arg("chatPeriodId"), arg("inquiryId"), arg("assignId"));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The list is built in code, with no layout file; the adapter is set before the first load
        // so results have somewhere to go.
        mList = new RecyclerViewExtended(inflater.getContext());
        mList.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        mAdapter = new ChatHistoryAdapter(inflater.getContext());
        mList.setAdapter(mAdapter);
        // Reaching the list's end asks the presenter for the next page.
        mList.setOnLoadMoreListener(() -> mPresenter.loadMoreMessage());
        return mList;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The first page is loaded only once the view, and so the adapter, exists.
        mPresenter.loadMessage();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Lets the presenter release its work when the fragment goes.
        mPresenter.onDestroy();
    }

    /** The items loaded so far, in page order (the next flag tells a further page from a first one). */
    public void showResult(List<ChattingMultiItem<ImMessage>> items, boolean next) {
        // The adapter is null before onCreateView, so a result arriving then is dropped.
        if (mAdapter != null) {
            mAdapter.setArrayList(items);
        }
    }

    /** A page of count items came back for pageSize asked: a short page was the last one. */
    public void onLoadComplete(int pageIndex, int pageSize, int count) {
        if (mList != null) {
            mList.onLoadCompletedAction(pageIndex, pageSize, count);
        }
    }

    /** Whether more pages remain to be loaded. */
    public void onLoadComplete(boolean hasMore) {
        // Maps a yes/no onto the count rule: with more pages, count 0 against pageSize 0 is not a
        // short page, so loading goes on; with none, count 0 against pageSize 1 is short and marks
        // the end.
        onLoadComplete(mPresenter.getPageIndex(), hasMore ? 0 : 1, 0);
    }

    public void onLoadError(int pageIndex) {
        if (mList != null) {
            mList.onLoadError(pageIndex);
        }
    }

    /** The rows of this page, made by the chat's row kinds; the page has no input bar or translation. */
    private class HistoryViewer extends AbsChatViewer {

        HistoryViewer() {
            // Falls back to the fragment's context when no activity is attached.
            super(ChatHistoryFragment.this.getActivity() != null ? ChatHistoryFragment.this.getActivity()
                    : ChatHistoryFragment.this.getContext(), ChatHistoryFragment.this.getPageInfo());
        }

        @Override
        public PresenterTranslate getPresenterTranslate() {
            // Null here and in the two methods below means no translation, no chat context and no
            // input bar on this page.
            return null;
        }

        @Override
        public PresenterChat getPresenterChat() {
            // The history presenter serves as the chat presenter for the rows.
            return mPresenter;
        }

        @Override
        public ChatContext getChatContext() {
            return null;
        }

        @Nullable
        @Override
        public IInputPluginView.OnChildInputViewAction getInputViewAction() {
            return null;
        }

        /**
         * These chat actions do nothing on the read-only history page.
         */
        @Override
        public void reEditMessage(String content) {
        }

        @Override
        public void refuseTA(long endTime, String reason) {
        }

        @Override
        public void replyMessage(ImMessage message, boolean hasQuote) {
        }

        @Override
        public void unblockTribeOrPerson(String type) {
        }

        @Override
        public void unsubscribeRecommendMsg() {
        }

        @Override
        public void showChatItems(ArrayList<ChattingMultiItem<ImMessage>> resultList, boolean isEnd, boolean fromMessageService, @Nullable TrackFrom source) {
            // A null list is shown as an empty one, so the adapter gets an empty list instead of
            // null from here.
            showResult(resultList != null ? resultList : new ArrayList<>(), false);
        }
    }
}
