package com.alibaba.android.intl.teldrassil.base.inter;

import androidx.annotation.Nullable;

/**
 * Answer of a call into a Flutter method channel: a result, an error, or that no handler exists.
 */
public interface MethodChannelResult {

    void success(@Nullable Object result);

    void error(String errorCode, @Nullable String errorMessage, @Nullable Object errorDetails);

    void notImplemented();
}
