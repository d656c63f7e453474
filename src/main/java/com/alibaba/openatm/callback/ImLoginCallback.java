package com.alibaba.openatm.callback;

import androidx.annotation.NonNull;

import com.alibaba.openatm.exception.ImException;
import com.alibaba.openatm.model.ImLoginInfo;

/**
 * Told how an IM sign-in attempt goes: started, done with a result, or failed.
 */
public interface ImLoginCallback<T> {
    void onLoginStart(@NonNull ImLoginInfo loginInfo);

    void onSuccess(T result, @NonNull ImLoginInfo loginInfo);

    void onError(ImException e, @NonNull ImLoginInfo loginInfo);
}
