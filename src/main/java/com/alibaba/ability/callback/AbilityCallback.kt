/*
 * Forwards error, finish and ongoing results to the matching method of one wrapped listener.
 */
package com.alibaba.ability.callback

import com.alibaba.ability.result.ErrorResult
import com.alibaba.ability.result.ExecutingResult
import com.alibaba.ability.result.FinishResult

/**
 * Ability回调
 */
open class AbilityCallback (private val listener: IOnCallbackListener) {
    fun errorCallback(result: ErrorResult) = listener.onErrorCallback(result)
    /**
     * Finish results map to the listener's onCallback, not a finish-named method.
     */
    fun finishCallback(result: FinishResult) = listener.onCallback(result)
    fun ongoingCallback(result: ExecutingResult) = listener.ongoingCallback(result)
}
