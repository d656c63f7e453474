package com.alibaba.openatm.callback;

/**
 * Hears each new item (a message) pushed to the signed-in account, and the account's sign-out.
 */
public interface ImPushListener<T> {
    void onPush(T item);

    default void logout() {
    }
}
