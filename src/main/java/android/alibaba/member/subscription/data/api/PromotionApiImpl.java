package android.alibaba.member.subscription.data.api;

import android.alibaba.member.sdk.enums.ErrorCodeEnum;
import android.alibaba.member.subscription.data.model.PromotionInfo;
import android.nirvana.core.async.TaskFactory;

import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;

/**
 * Asks the gateway for a coupon's promotion off the main thread. The API name is this build's
 * own. A refused code comes back as its
 * ErrorCodeEnum code (the gateway names it, e.g. INVALID_COUPON_CODE = 4101), any other failure as -1.
 */
public class PromotionApiImpl implements PromotionApi {

    public static final String API_PROMOTION = "mtop.alibaba.intl.buyeragent.user.account.subscription.promotion.query";

    @Override
    public void queryPromotionInfo(String couponCode, String platform, Callback<PromotionInfo> callback) {
        TaskFactory.forJob(() -> {
                    MtopRequestWrapper request = MtopRequestWrapper.build(API_PROMOTION, "1.0", "POST");
                    request.addRequestParameters("couponCode", couponCode);
                    request.addRequestParameters("platform", platform);
                    request.setNeedLogin(true);
                    request.appendDefaultParams = false;
                    return MtopClient.syncRequest(request, PromotionInfo.class);
                })
                .success(callback::onSuccess)
                .error(e -> callback.onError(errorCode(e), String.valueOf(e.getMessage())))
                .fireNetworkAsync();
    }

    private static int errorCode(Exception e) {
        ErrorCodeEnum code = e instanceof MtopException
                ? ErrorCodeEnum.getByMessage(String.valueOf(((MtopException) e).getErrorCode())) : null;
        return code != null ? code.getCode() : -1;
    }
}
