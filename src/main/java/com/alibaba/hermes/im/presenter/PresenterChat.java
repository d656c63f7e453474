/*
 * Declares the contract a chat page presenter implements: conversation and participant ids,
 * sending, forwarding, replying and re-editing messages, paging of the message list, upload-state
 * observers and teardown. Many methods carry empty or constant defaults, so implementations
 * override only the features they support; the abstract ones must always be provided.
 */
package com.alibaba.hermes.im.presenter;

import android.alibaba.track.base.model.TrackFrom;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.alibaba.hermes.im.model.ChattingMultiItem;
import com.alibaba.im.common.message.ForwardMessage;
import com.alibaba.im.common.message.MediaAsset;
import com.alibaba.im.common.model.im.ChatSearchArgs;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImTarget;

import java.util.ArrayList;
import java.util.List;

/**
 * 聊天页面逻辑
 */
public interface PresenterChat {
    /**
     * Chat page types 0 to 4, returned by getChatType and passed to setChatType; the interface
     * itself does no range check.
     */
    int CHAT_NORMAL = 0;

    int CHAT_HISTORY = 1;

    int CHAT_EVIDENCE = 2;

    int CHAT_ASSISTANT = 3;

    int CHAT_EVA = 4;

    /**
     * 进入页面时，该页面的 type
     *
     * @see {@link com.alibaba.hermes.im.presenter.PresenterChat#CHAT_NORMAL} {@link com.alibaba.hermes.im.presenter.PresenterChat#CHAT_HISTORY}
     *      {@link com.alibaba.hermes.im.presenter.PresenterChat#CHAT_ASSISTANT}
     */
    int getChatType();

    void setChatType(int type);

    String getChatToken();

    int getPageIndex();

    /**
     * 获得会话ID
     * */
    String getConversationId();

    /**
     * 获得会话的本人ID
     * */
    String getSelfAliId();

    String getSelfLoginId();

    /**
     * 获得会话的对方ID
     * */
    @Nullable
    String getTargetAliId();

    /**
     * 获得会话的对方ID
     * */
    @Nullable
    String getTargetLoginId();


    /**
     * Unlike sendMessage, this returns nothing, so the outcome reaches the caller only through the
     * callback.
     */
    void sendLocalMessage(final ImMessage imMessage, final ImCallback callback, TrackFrom trackFrom);

    /**
     * unblock 当前会话的群或用户
     * */
    void unblockTribeOrPerson(String reason);

    /**
     * 是否进入第一页的加载
     * */
    default boolean firstPageLoad() {
        // The default answers false, so pages that do not override it never report a first-page
        // load.
        return false;
    }

    @Nullable
    default String getProductId() {
        // The default is null; callers must handle a missing product id.
        return null;
    }

    /**
     * reload所有的会话信息
     * */
    default void refreshUI() {

    }

    /**
     * Marked NonNull, so every implementation must return a target.
     */
    @NonNull
    ImTarget getImTarget();

    @Nullable
    default Uri getChatUri() {
        // The default is null; callers must check before use.
        return null;
    }

    /**
     * 添加图片或者视频消息
     * **/
    default void sendImageOrVideo(MediaAsset mediaBean, boolean compress) {

    }

    /**
     * 发送文本/默认卡片/电话/位置
     * 有ImCallback回调
     * */
    boolean sendMessage(final ImMessage imMessage, final ImCallback callback, TrackFrom trackFrom);

    /**
     * 多媒体的转发
     */
    void forwardCheckUser(final ForwardMessage message);


    /**
     * The default ignores the product id.
     */
    default void handleSendInquiry(String productId) {

    }

    /**
     * 回复消息
     * */
    void replyMessage(final ImMessage replyMessage, boolean isMsgCard);

    /**
     * 录制短视频消息
     * */
    default void startVideoTalk() {

    }

    /**
     * 开始录制语音消息
     * */
    default void startVoiceTalk() {

    }

    /**
     * The default ignores both the catalog type and the stop-play flag.
     */
    default void processCatalog(int type, boolean stopPlayIfNeeded) {

    }

    default void checkShowBusinessCardPanel() {

    }

    /**
     * 是否显示AI推荐信息
     *
     * @param messageItems 消息列表
     * @param position 滚动的下标
     */
    default void checkSmartQuestionCountDownStatus(ArrayList<ChattingMultiItem<ImMessage>> messageItems, int position) {

    }

    /**
     * 不显示AI推荐卡片
     * */
    default void releaseSmartQuestionCountDownIfNeeded() {

    }

    /**
     * 重新打开AI推荐卡片
     * */
    default void restartSmartQuestionCountDownIfNeeded() {

    }

    /**
     * 修改一条未发送的消息
     */
    void modifyMessage();


    /**
     * The default is a no-op, so the rate-supplier card check runs only in implementations that
     * override it.
     */
    default void checkRateSupplierCardMessageInTime(ArrayList<ChattingMultiItem<ImMessage>> messageItems) {}

    /**
     * Abstract senders for the old and new supplier rating cards; every implementation must supply
     * both.
     */
    void sendOldRateSupplierCard();

    void sendNewRateSupplierCard();

    /**
     * The default getter always returns 0 and the default setter below drops its value, so an
     * implementation must override both to keep a send time.
     */
    default long getLatestSellerSendTime() {
        return 0;
    }

    default void setLatestSellerSendTime(long latestSellerSendTime) {

    }

    default void doInvokeRateSupplierCardMessageAsync(){

    }

    /**
     * The default discards both arguments.
     */
    default void reportOffline(String greetingTemplateId, String scene) {

    }

    /**
     * 初次加载首页数据
     */
    void loadMessage(@Nullable ChatSearchArgs searchArgs, @Nullable TrackFrom trackFrom);

    /**
     * 加载更多消息
     * */
    void loadMoreMessage();

    /////////////////////////////////////////////////////////////////////////////////
    // loadNewMessages
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * 加载最新消息
     * */
    default void loadNewMessages() {

    }

    /**
     * 读取消息列表数据
     * */
    List<ImMessage> listAllMessages();

    /**
     * 添加上传消息状态的观察
     * */
    void addUploadStateObserver(UploadStateChangeHandler.UploadStateObserver uploadObserver);

    /**
     * 移除上传消息的状态观察
     * @param uploadObserver
     */
    void removeUploadStateObserver(UploadStateChangeHandler.UploadStateObserver uploadObserver);


    /////////////////////////////////////////////////////////////////////////////////
    // activity
    /////////////////////////////////////////////////////////////////////////////////

    /**
     * 获取当前的Chat对应的Fragment
     * */
    default Fragment getFragment() {
        // Returns null by default even though it is not annotated, so callers must check before
        // use.
        return null;
    }

    /**
     * Abstract; each implementation defines its own teardown.
     */
    void onDestroy();

    /////////////////////////////////////////////////////////////////////
    // fragment
    /////////////////////////////////////////////////////////////////////

    void reEditMessage(ImMessage imMessage);

    /**
     * 拒绝对方交易
     * */
    void refuseTA(long durationMinutes, String reason);

    /**
     * Abstract; no constants for the status values are declared in this interface.
     */
    void setInputStatus(int inputStatus);

}
