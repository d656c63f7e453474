// Stand-in for the ability SDK's callback listener (error, finish, ongoing).
package com.alibaba.ability.callback;

import com.alibaba.ability.result.ErrorResult;
import com.alibaba.ability.result.ExecutingResult;
import com.alibaba.ability.result.FinishResult;

public interface IOnCallbackListener {
    void onErrorCallback(ErrorResult result);

    void onCallback(FinishResult result);

    void ongoingCallback(ExecutingResult result);
}
