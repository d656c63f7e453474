package com.alibaba.hermes.im.presenter;

import com.alibaba.im.common.model.translate.TranslateResultWrapper;
import com.alibaba.openatm.model.ImMessage;

/**
 * Presenter执行层，用户调用该执行层来进行相关的业务操作，主要为翻译相关
 */

public interface PresenterTranslate {


    /**
     * 外部需要监听该接口，主要用于chatting页面UI刷新
     */
    interface OnTranslateUpdateListener {

        /**
         * Takes no arguments, so it only signals that the send translation should now be shown in
         * the top area of the result. Any detail has to come from the presenter itself.
         */
        void onSendTranslateMsgShow();

        /**
         * 翻译结果更新
         *
         * @param message          origin message
         * @param translateWrapper result
         */
        void onTranslateUpdated(ImMessage message, TranslateResultWrapper translateWrapper);

        /**
         * toggle open translate tag for receive tab
         *
         * @param open
         */
        void onTranslateSourceToggle(boolean open);

        /**
         * toggle open auto translate tip for receive tab
         *
         * @param langCode
         * @param aliId
         */
        void onOpenReceiveAutoTranslateTip(String langCode, String aliId);

    }


    /**
     * 翻译执行层需要对外提供的配置变更的监听
     */
    interface OnTranslateConfigChangeListener {

        /**
         * Called when receive auto-translate is turned on or off. Unlike setReceiveAutoEnable and
         * isReceiveAutoEnable, it carries no senderId, so a listener cannot tell from this call
         * which sender's setting changed.
         */
        void onReceiveAutoTranslateStateChanged(boolean b);

    }


    /**
     * 翻译请求
     *
     * @param message send/resend message
     */
    void post(ImMessage message);

    /**
     * 翻译请求
     */
    void post(ImMessage message, PresenterChat presenterChat);


    /**
     * 给 Message 标记一个状态，在它(+其 opt 假消息）再次发送失败时显示翻译结果
     *
     * @param clientMsgId 原消息的 cmsgID
     */
    void setShowTranslatedMessageWhenFailed(String clientMsgId);

    /**
     * 移除一个跟 message 相关的标记，使其在 resend 失败时，显示原消息（即使之前做过翻译
     *
     * @param clientMsgId 原消息的 cmsgID
     */
    void removeShowTranslatedMessageWhenFailed(String clientMsgId);

    /**
     * 该消息存在上述标记，则好需显示翻译结果
     *
     * @param clientMsgId 原消息的 cmsgID
     * @return 是否该显示翻译结果
     */
    boolean shouldShowTranslatedMessageWhenFailed(String clientMsgId);

    /**
     * 获取接收时的语言翻译对应的语言
     */
    String getDetectReceiveSourceLanguage();

    /**
     * 获取当前本地语言对应的mcms key code
     */
    String getTargetLangCode();

    /**
     * 添加翻译配置变化监听器
     *
     * @param listener
     */
    void addTranslateConfigChangeListener(OnTranslateConfigChangeListener listener);

    /**
     * 删除翻译配置变化监听器
     *
     * @param listener
     */
    void removeTranslateConfigChangeListener(OnTranslateConfigChangeListener listener);

    /**
     * 添加相关监听
     *
     * @param listener
     */
    void addTranslateUpdateListener(OnTranslateUpdateListener listener);

    /**
     * 移除对应监听
     *
     * @param listener
     */
    void removeTranslateUpdateListener(OnTranslateUpdateListener listener);

    /**
     * 获取当前对于 sender 的自动翻译状态
     *
     * @param senderId 接收消息 target user's aliId
     * @return 是否开启自动翻译
     */
    boolean isReceiveAutoEnable(String senderId);

    /**
     * 打开/关闭 senderId 的自动翻译
     *
     * @param enable
     * @param senderId
     */
    void setReceiveAutoEnable(boolean enable, String senderId);

    /**
     * 翻译结果顶部区域展示发送翻译
     */
    void onSendTranslateMsgShow();

    /**
     * 关闭消息预览翻译入口
     */
    void toggleSource(boolean isForce);

    /**
     * 消息重置翻译状态
     * @param message message
     */
    void resetTranslate(ImMessage message);
}
