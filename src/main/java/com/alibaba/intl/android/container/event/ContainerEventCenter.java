/*
 * Process-wide event hub: listeners register once, and notifyEventHappend calls each of them in
 * registration order under a shared lock. initialize attaches a ContainerAuthLifecycle to the
 * member service so that logins and logouts become events here, and later calls to initialize do
 * nothing.
 */
package com.alibaba.intl.android.container.event;

import android.alibaba.member.base.MemberInterface;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * @packageName com.alibaba.intl.android.container.event
 */
public class ContainerEventCenter {

    // 单例模式
    private static final ContainerEventCenter S_INSTANCE = new ContainerEventCenter();

    /**
     * 获取全局唯一单例
     */
    public static ContainerEventCenter getInstance() {
        return S_INSTANCE;
    }

    private final Object mLocker = new Object();
    /**
     * Prevents a second auth listener from being added.
     */
    private boolean hasInitialized = false;

    private final List<ContainerEventListener> mEventListenerList = new ArrayList<>();   // 消息的监听列表

    /**
     * 私有构造函数
     */
    private ContainerEventCenter() {
    }

    public void initialize() {
        if(hasInitialized) {
            return;
        }
        hasInitialized = true;
        MemberInterface.getInstance().addAuthLifecycleListener(new ContainerAuthLifecycle());
    }

    /**
     * 通知事件发生
     *
     * @param eventName     事件的名称
     * @param param         参数
     */
    public void notifyEventHappend(final String eventName, final Map<String, Object> param) {
        // Listeners run synchronously on the caller's thread while the lock is held, so a register
        // or unregister call from another thread waits until delivery finishes.
        synchronized (mLocker) {
            // 通知监听者
            for(ContainerEventListener eventListener : mEventListenerList) {
                eventListener.onEventHappened(eventName, param);
            }
        }
    }

    /**
     * 注册事件监听
     * @param listener
     */
    public void registerContainerEventListener(ContainerEventListener listener) {
        if(listener == null){
            return;
        }
        synchronized (mLocker) {
            // Duplicates by equals are ignored, so a listener is called at most once per event.
            if (!mEventListenerList.contains(listener)) {
                mEventListenerList.add(listener);
            }
        }
    }

    /**
     * 取消订阅
     * @param listener
     */
    public void unregisterContainerEventListener(ContainerEventListener listener){
        if(listener == null){
            return;
        }
        synchronized (mLocker) {
            // Removing a listener that was never registered has no effect.
            mEventListenerList.remove(listener);
        }
    }

}
