// Stand-in for the ANR canary SDK's listener list: register once, notify each in order.
package com.alibaba.android.dingtalk.anrcanary.base.utils;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Duplicates are kept once; startNotify walks a snapshot, so listeners may unregister meanwhile.
 */
public class ListenerMgr<T> {
    public interface INotifyCallback<T> {
        void onNotify(T listener);
    }

    private final CopyOnWriteArrayList<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.addIfAbsent(listener);
    }

    public void unregister(T listener) {
        listeners.remove(listener);
    }

    public int size() {
        return listeners.size();
    }

    public boolean isEmpty() {
        return listeners.isEmpty();
    }

    public void startNotify(INotifyCallback<T> callback) {
        for (T listener : listeners) {
            callback.onNotify(listener);
        }
    }
}
