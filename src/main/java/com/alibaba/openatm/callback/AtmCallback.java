package com.alibaba.openatm.callback;

import androidx.annotation.Nullable;

import com.alibaba.openatm.exception.ImException;

/**
 * Result of an IM channel call (login), naming the channel that answered ("dt").
 */
public interface AtmCallback<T> {

    void onSuccess(@Nullable T result, @Nullable String curImChannel);

    void onError(@Nullable ImException exception, @Nullable String curImChannel);

    default void onReConnecting(int times) {
    }

    default void onReConnected(int times) {
    }
}
