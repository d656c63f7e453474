package com.alibaba.hermes.im.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * One page of the chat history: the messages of one period of an inquiry (or around a message
 * time), for the ids it was made with. Its list is filled by the history presenter.
 */
public class ChatHistoryFragment extends Fragment {

    private static final String[] KEYS = {"selfLoginId", "selfAliId", "buyerAliId", "sellerAliId", "chatPeriodId",
            "inquiryId", "assignId", "msgTime"};

    public static ChatHistoryFragment newInstance(String selfLoginId, String selfAliId, String buyerAliId,
                                                  String sellerAliId, String chatPeriodId, String inquiryId,
                                                  String assignId, String msgTime) {
        String[] values = {selfLoginId, selfAliId, buyerAliId, sellerAliId, chatPeriodId, inquiryId, assignId, msgTime};
        Bundle args = new Bundle();
        for (int i = 0; i < KEYS.length; i++) {
            args.putString(KEYS[i], values[i]);
        }
        ChatHistoryFragment fragment = new ChatHistoryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        RecyclerView list = new RecyclerView(inflater.getContext());
        list.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        return list;
    }
}
