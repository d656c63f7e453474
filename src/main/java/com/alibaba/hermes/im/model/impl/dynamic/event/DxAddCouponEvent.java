/*
 * Handles a dynamic card's coupon-claim button. onSend pulls a spreadId out of the first event
 * payload's actionParams, finds the hosting activity, and hands both to asyncApplyPromotionCoupon,
 * which claims the coupon while a loading dialog shows. The success and error callbacks both
 * dismiss the dialog, re-fetch the card through the inherited refreshCard and toast the outcome.
 * Only the success callback also records a tracking event.
 */
package com.alibaba.hermes.im.model.impl.dynamic.event;

import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.app.Activity;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.galnetra.android.app.R;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.hermes.im.control.IInputPluginView;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.hermes.im.sdk.biz.BizChat;
import com.alibaba.hermes.im.sdk.pojo.ApplyPromotionCoupon;
import com.alibaba.intl.android.freeblock.event.FbEventData;
import com.alibaba.openatm.model.ImMessage;

import unnamed.ToastHelper;

/**
 * DinamicX 卡片领取优惠券
 */
public class DxAddCouponEvent extends DxCardBusinessEventFactory.IDxCardBusinessEvent {

    /**
     * The activity must be a live ParentBaseActivity, because the loading dialog, the job binding
     * and the toasts all use it. message and presenterChat are only passed through for the card
     * refresh and the tracking data.
     */
    private void asyncApplyPromotionCoupon(final ParentBaseActivity activity, final String spreadId, final ImMessage message, final PresenterChat presenterChat) {
        activity.showDialogLoading();
        // The job is bound to the activity through TaskFactory. doJob performs the claim, and its
        // return value or thrown exception decides which callback below runs.
        TaskFactory.forFragmentActivityJob(activity, new Job<ApplyPromotionCoupon>() {
            @Override
            public ApplyPromotionCoupon doJob() throws Exception {
                return BizChat.getInstance().applyPromotionCoupon(spreadId);
            }
        }).success(new Success<ApplyPromotionCoupon>() {
            @Override
            public void result(ApplyPromotionCoupon applyPromotionCoupon) {
                // A destroyed activity can no longer show dialogs or toasts, so the callback stops
                // before touching the UI, and the card is then not refreshed either.
                if (activity.isDestroyed()) {
                    return;
                }
                activity.dismissDialogLoading();
                // The refresh happens whether or not the claim succeeded, so the card is fetched
                // again in both cases.
                refreshCard(message, presenterChat);
                // A null result and mtopSuccess false both count as failure and show the generic
                // failed text.
                if (applyPromotionCoupon != null && applyPromotionCoupon.mtopSuccess) {
                    ToastHelper.showToast(activity, activity.getString(R.string.common_success));
                } else {
                    ToastHelper.showToast(activity, activity.getString(R.string.common_failed));
                }
                // Tracked as card type 2006, with the spreadId and the message content as cardUrl.
                // This fires even when the claim reported failure, as long as doJob threw no
                // exception.
                TrackMap trackMap = new TrackMap("cardType", "2006").addMap("spreadId", spreadId)
                        .addMap("cardUrl", message.getMessageElement().content());
                BusinessTrackInterface.getInstance().onCustomEvent("dynamiccard_apply_coupon_success", trackMap);
            }
        }).error(new android.nirvana.core.async.contracts.Error() {

            @Override
            public void error(Exception e) {
                if (activity.isDestroyed()) {
                    return;
                }
                // Only an exception from doJob reaches this callback. It does the same cleanup and
                // refresh as the success path but records no tracking event.
                activity.dismissDialogLoading();
                refreshCard(message, presenterChat);
                ToastHelper.showToast(activity, activity.getString(R.string.common_failed));
            }
        }).execute();
    }

    @Override
    public void onSend(@Nullable IInputPluginView.OnChildInputViewAction action, ImMessage message, FbEventData eventData, PresenterChat presenterChat) {
        // 解析action里面的coupon信息，发起请求，领取优惠券
        Object[] datas = eventData.data;
        // Only the first element of the event data is read. Missing or empty data, a non-JSON
        // element, missing actionParams or an empty spreadId each end the event without any
        // feedback.
        if (datas == null || datas.length == 0) {
            return;
        }

        Object data = datas[0];

        if (!(data instanceof JSONObject)) {
            return;
        }

        JSONObject jsonObject = (JSONObject) data;
        JSONObject actionParams = jsonObject.getJSONObject("actionParams");
        if (actionParams != null) {
            String spreadId = actionParams.getString("spreadId");
            if (!TextUtils.isEmpty(spreadId)) {
                Activity activity = DxCardBusinessEventFactory.getActivity(action, eventData.view);
                // The coupon flow needs the loading-dialog methods of ParentBaseActivity, so the
                // request is skipped when no activity is found or it is of another type.
                if (activity instanceof ParentBaseActivity) {
                    asyncApplyPromotionCoupon((ParentBaseActivity) activity, spreadId, message, presenterChat);
                }
            }
        }
    }

}
