package com.alibaba.intl.android.tc.flowin;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Something that can find the device's OAID (the CN advertising id) for the traffic center; it
 * answers once through the callback, with the id (null when the device has none) or a fail reason.
 */
public interface ITcOaidProvider {

    void requestOaid(@NonNull Context context, @NonNull Callback callback);

    interface Callback {
        void onResult(@Nullable String oaid);

        void onFail(@NonNull String reason);
    }
}
