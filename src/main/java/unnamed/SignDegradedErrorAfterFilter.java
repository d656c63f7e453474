/*
 * After a response, catches an illegal-signature return code on a request sent with a degraded
 * signature, and restarts the filter chain once for it.
 */
package unnamed;

import androidx.annotation.NonNull;

import mtopsdk.framework.filter.IAfterFilter;
import mtopsdk.framework.manager.FilterManager;
import mtopsdk.mtop.util.ErrorConstant;
import mtopsdk.mtop.util.MtopStatistics;

/**
 * 该过滤器用来拦截接口返回的非法签名错误码，并重试签名降级的请求
 *
 */
public class SignDegradedErrorAfterFilter implements IAfterFilter {

    public static final String FILTER_NAME = "mtopsdk.SignDegradedErrorAfterFilter";

    @Override
    public String doAfter(MtopCallState callState) {
        if (ErrorConstant.isIllegelSign(callState.mtopResponse.getRetCode())) {
            MtopStatistics statistics=callState.statistics;
            if (statistics.isSignDegraded && !statistics.isSignDegradedRetry) {
                // 尝试签名降级重试
                statistics.isSignDegradedRetry = true;
                FilterManager filterManager = callState.mtop.getMtopConfig().filterManager;
                if (filterManager != null) {
                    filterManager.start(new FilterNameRef(null).getName(), callState);
                    // STOP ends the current chain, since the restarted chain now handles the call.
                    return "STOP";
                }
            }
        }
        return "CONTINUE";
    }

    @NonNull
    @Override
    public String getName() {
        return FILTER_NAME;
    }
}
