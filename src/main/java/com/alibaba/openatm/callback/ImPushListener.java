package com.alibaba.openatm.callback;

/**
 * Hears each new item (a message) pushed to the signed-in account.
 */
public interface ImPushListener<T> {
    void onPush(T item);
}
