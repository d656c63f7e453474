package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;

/**
 * Opens the chat record page and returns the chosen evidence to the caller.
 */
public class ChatEvidenceModulePlugin extends BaseModulePlugin {
    public static final String TAG = "ChatEvidenceModulePlugin";
    //request code for call start activity
    public static final int REQUEST_CODE = 101;
    /**
     * Holds only the callback from the latest startEvidence call; an earlier callback that has not
     * been answered yet is replaced.
     */
    public ResultCallback callback;

    @Override
    public String getRegisterPluginToken() {
        return "7WWGcy+iYti5LJx/5k7W6nd1gjo/qgj+U0mkU5WHhmQ=";
    }

    @Override
    public boolean onMethodCall(Context context, String method, JSONObject params, ResultCallback resultCallback) {
        // Only "startChatEvidence" is handled and reported as true. A null method throws
        // NullPointerException here.
        if (method.equals("startChatEvidence")) {
            startEvidence(context, params, resultCallback);

            return true;
        }

        return false;
    }

    @Override
    public Result onMethodCall(Context pContext, String method, JSONObject params) {
        // The synchronous form handles no method and always returns null.
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled result or a null Intent sends a failure to the callback. An unrelated
        // result, or any exception while building the reply, sends nothing to the callback.
        if (requestCode ==REQUEST_CODE && resultCode == Activity.RESULT_OK){
            try {
                if(null == data){
                    sendResultFail("no evidence returned", callback);
                    return;
                }

                // This is null when the page returned no "evidence" extra; it is still sent, with
                // item set to null.
                String item = data.getStringExtra("evidence");

                JSONObject result = new JSONObject();
                result.put("item",item);
                if(callback!= null){
                    callback.sendResult(Result.setResultSuccess(result));
                }
            } catch (Exception e) {
            }
        } else if (requestCode == REQUEST_CODE) {
            sendResultFail("evidence selection cancelled", callback);
        }
    }

    public void startEvidence(Context context, JSONObject params, ResultCallback resultCallback) {
        // Missing params or keys fall back to an empty member id and a left count of 0.
        String memberId = "";
        int leftFileNums = 0;
        if (null != params && params.containsKey("key")) {
            memberId = params.getString("key");
        }

        if ( null != params && params.containsKey("leftFileNums")){
            leftFileNums = params.getIntValue("leftFileNums");
        }

        Bundle bundle = new Bundle();
        bundle.putString("_member_id",memberId);
        bundle.putInt("_ext_record_left_count", leftFileNums);
        // The callback is stored before the jump. With a non-Activity context, no page opens and
        // the callback is sent a failure.
        callback = resultCallback;
        if(context instanceof Activity) {
            RouteConfig.getInstance().getRouteApi().jumpPageForResult((Activity) context, "enalibaba://im_record", bundle, REQUEST_CODE);
        } else {
            sendResultFail("context is not an Activity", resultCallback);
        }
    }


    private void sendResultFail(String error, ResultCallback resultCallback) {
        if (resultCallback == null) {
            return;
        }
        resultCallback.sendResult(Result.setResultFail(error));
        Logger4.j(TAG, error);
    }
}
