/*
 * Sends a device-score request that carries the device model through the Mtop client. It turns the
 * asynchronous response into DeviceScoreListener callbacks: onScoreReceive for a usable level,
 * onFailed otherwise. The listener is fixed at construction and receives every outcome of this
 * instance's request.
 */
package com.alibaba.android.intl.device.evaluator;

import android.os.Build;
import android.text.TextUtils;

import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRequestListener;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class RemoteDeviceManager implements MtopRequestListener {

    public static final String TAG = "ICBUDeviceEvaluator";

    private final DeviceScoreListener mScoreListener;

    public RemoteDeviceManager(DeviceScoreListener listener) {
        mScoreListener = listener;
    }

    /**
     * A null response, an API failure or missing data each report onFailed. A missing or empty
     * deviceLevel, or a JSON error, also reports onFailed.
     */
    @Override
    public void onFinished(MtopResponseWrapper mtopResponseWrapper) {
        String failedMessage = "";

        if (mtopResponseWrapper == null) {
            failedMessage = "Remote response is null";
            mScoreListener.onFailed(failedMessage);
            return;
        }

        if (!mtopResponseWrapper.isApiSuccess()) {
            failedMessage = "Remote request error [retCode: " + mtopResponseWrapper.getRetCode() + ", retMsg: " + mtopResponseWrapper.getRetMsg() + "]";
            mScoreListener.onFailed(failedMessage);
            return;
        }

        // Mtop结果正确
        JSONObject data = mtopResponseWrapper.getDataJsonObject();
        if (data == null) {
            failedMessage = "Remote error: data is empty";
            mScoreListener.onFailed(failedMessage);
            return;
        }

        try {
            // getString throws when the key is missing, and the outer catch reports this through
            // onFailed. The same happens when deviceScore is missing, even if the level is
            // present.
            String deviceLevel = data.getString("deviceLevel");
            if (!TextUtils.isEmpty(deviceLevel)) {
                // 成功
                String scoreStr = data.getString("deviceScore");
                // -1 marks an unparseable score, so a deviceScore of "abc" still reports the
                // level, with score -1.
                float score = -1.0f;
                try {
                    score = Float.parseFloat(scoreStr);
                } catch (Throwable ignore) {}
                mScoreListener.onScoreReceive(deviceLevel, score);
            } else {
                mScoreListener.onFailed("Remote error: deviceLevel is empty");
            }
        } catch (Throwable e) {
            // This catch also receives anything thrown by the listener's onScoreReceive, and the
            // listener then gets an onFailed after it.
            mScoreListener.onFailed("Remote error: " + e.getMessage());
        }
    }

    @Override
    @Deprecated
    public void onHeader(int i, Map<String, List<String>> map) {

    }

    /**
     * Builds a POST without default parameters; the result arrives later through onFinished on
     * this instance. Any exception while building or sending is caught, and no listener callback
     * follows.
     */
    public void requestRemoteDeviceScore() {
        try {
            MtopRequestWrapper wrapper = MtopRequestWrapper.build("mtop.international.appclient.deviceScore.get", "1.0", "POST");
            wrapper.setAppendDefaultParams(false);
            wrapper.setWithSimplifyDefaultParams(false);
            wrapper.setStreamMode(false);

            // 带上设备型号
            wrapper.addRequestParameters("model", Build.MODEL);

            MtopClient.asyncRequest(wrapper, this);
        } catch (Throwable e) {
        }
    }

    /**
     * Receives the outcome of onFinished: the level given to onScoreReceive is non-empty, and the
     * score may be -1.
     */
    public interface DeviceScoreListener {
        void onScoreReceive(String deviceLevel, float deviceScore);
        void onFailed(String message);
    }

}
