package com.alibaba.openatm.callback;

import androidx.annotation.Nullable;

/**
 * Result of an IM call: onSuccess or onError, with optional progress (0..100) and completion.
 */
public interface ImCallback<T> {

    void onSuccess(@Nullable T result);

    void onError(Throwable throwable, @Nullable String errorMsg);

    default void onProgress(int progress) {
    }

    default void onComplete() {
    }
}
