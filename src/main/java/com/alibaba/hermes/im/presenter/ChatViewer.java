/*
 * Declares the callbacks that a chat screen offers its presenters: message updates, blocking,
 * profile changes, calls, input status, and turning messages into list items and showing them.
 * Default methods let implementers skip the optional features.
 */
package com.alibaba.hermes.im.presenter;

import android.alibaba.track.base.model.TrackFrom;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alibaba.hermes.im.model.ChattingMultiItem;
import com.alibaba.im.common.message.MediaAsset;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImUser;

import java.util.ArrayList;
import java.util.List;

public interface ChatViewer {

    /**
     * Returns null unless the implementer supplies a chat URI.
     */
    @Nullable
    default Uri getChatUri() {
        return null;
    }

    void onBlocked(String type);

    void onDeleted(String type);

    void onMessageUpdate(@NonNull ImMessage imMessage, int marklevel);

    void onUnblocked(String type);

    void reEditMessage(String content);

    void refuseTA(long endTime, String reason);

    void replyMessage(ImMessage message, boolean hasQuote);

    void unblockTribeOrPerson(String type);

    void updateMessage(ImMessage message);

    void updateTargetProfile(ImUser profile);

    default void showBusinessCardPanel() {
    }

    default void refreshList() {
    }

    /**
     * Allows calls by default.
     */
    default boolean canCallTarget() {
        return true;
    }

    void startVoiceTalk();

    void startVideoTalk();

    default void showLoading(boolean isLoading) {

    }

    void showInputStatus(int status);

    default Fragment getFragment(){
        return null;
    }

    default void sendImageOrVideo(MediaAsset media, boolean encrypt){

    }

    void unsubscribeRecommendMsg();

    default void reportOffline(String phone, String code) {

    }

    /**
     * ChatHistoryPresenterImpl calls this on its worker thread to turn each page of messages into
     * list items.
     */
    ArrayList<ChattingMultiItem<ImMessage>> convertMessage(List<ImMessage> messages, String selfAliId);

    /**
     * The history presenter passes null items with both flags false to clear the view after a
     * first-page failure.
     */
    void showChatItems(ArrayList<ChattingMultiItem<ImMessage>> resultList, boolean isEnd, boolean fromMessageService, @Nullable TrackFrom source);
}
