/*
 * Bridges container method calls to the WXAttachmentModule singleton: onMethodCall matches the
 * method name, each handler reads its arguments from params with defaults for missing keys, starts
 * the module call and answers through the ResultCallback, wrapping any returned data under the
 * "result" key. Exceptions thrown while starting a call become failure results through
 * sendResultFail. The Context of the latest call is kept so that onActivityResult can cast it to
 * Activity and hand activity results back to the module.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.attach.weex.WXAttachmentModule;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;

public class AttachmentModulePlugin extends BaseModulePlugin {

	public static final String TAG = "AttachmentModulePlugin";
	/**
	 * Overwritten on every callback-style call, so it holds the Context of the most recent one;
	 * onActivityResult casts it to Activity.
	 */
	public Context context;

	@Override
	public Result onMethodCall(Context context, String method, JSONObject params) {
		// The synchronous form handles no method and returns null, so all four commands work only
		// through the callback form below.
		return null;
	}
	@Override
	public boolean onMethodCall(Context context, String method, JSONObject params, ResultCallback resultCallback) {
		// Stored before dispatch, even for unknown method names, so later activity results can be
		// routed to the module.
		this.context = context;
		if(method.equals("openAttachment")) {
			openAttachment2(context, params, resultCallback);
			return true;
		} else if(method.equals("uploadImages2FB")){
			uploadImages2FB2(context, params, resultCallback);
			return true;
		} else if(method.equals("pickUpVideo")){
			pickUpVideo2(context, params, resultCallback);
			return true;
		} else if(method.equals("uploadVideo2FB")) {
			uploadVideo2FB2(context, params, resultCallback);
			return true;
		}
		// Returning false tells the caller that the method name was not handled here; names are
		// compared case-sensitively.
		return false;
	}
	
    /**
     * 打开附件
     * cmd: openAttachment
     * @param con Context
     * @param params params
     * @param resultCallback resultCallback
     */
	public void openAttachment2(Context con, JSONObject params, final ResultCallback resultCallback) {
		// A missing targetUrl key or null params leaves the URL empty rather than null.
		String targetUrl = "";
		if(params != null && params.containsKey("targetUrl")) {
			targetUrl = params.getString("targetUrl");
		}
		try {
			// A successful reply is built with data under "result"; an unsuccessful one is sent
			// as a failure. Only exceptions thrown while openAttachment runs reach the
			// catch below.
			WXAttachmentModule.getInstance().openAttachment(con, targetUrl, (success, data) -> {
                if(!success){
                    sendResultFail("openAttachment fail:" + data, resultCallback);
                    return;
                }
                // With no callback the success result is dropped; a failed open still calls
                // sendResultFail, which also returns early for a null callback.
                if(resultCallback != null){
                    JSONObject result = new JSONObject();
                    result.put("result", data);
                    Result r = Result.setResultSuccess(result);
                    resultCallback.sendResult(r);
                }
            });
        }catch (Exception e){
        	sendResultFail("openAttachment fail:" + e.toString(), resultCallback);
		}
    }

    /**
     * 上传图片到FB
     * cmd: uploadImages2FB
     * @param con Context
     * @param params params
     * @param resultCallback resultCallback
     */
    public void uploadImages2FB2(Context con, JSONObject params, final ResultCallback resultCallback){

        try {
            // Reads the "params" entry as a string and forwards it unchanged; a missing entry or
            // null params forward an empty string.
            String json = "";
            if(params != null && params.containsKey("params")) {
                json = params.getString("params");
            }
            // Unlike openAttachment, this callback has no failure flag, so every reply it delivers
            // is sent as a success.
            WXAttachmentModule.getInstance().uploadImages2FB(con, json, data -> {
                if(resultCallback != null){
                    JSONObject result = new JSONObject();
                    result.put("result", data);
                    Result r = Result.setResultSuccess(result, true);
                    resultCallback.sendResult(r);
                }
            });
        }catch (Exception e){
            sendResultFail("uploadImages2FB fail:" + e.toString(), resultCallback);
        }
    }

    /**
     * 选择视频上传
     * cmd: pickUpVideo
     * @param con Context
     * @param params params
     * @param resultCallback resultCallback
     */
    public void pickUpVideo2(Context con, JSONObject params, final ResultCallback resultCallback){
        // Each limit missing from params is passed on as 0; a present key is read with
        // getIntValue.
        int maxDuration = 0;
        int maxSize = 0;
        int maxCount = 0;

        if(params != null && params.containsKey("maxDuration")) {
            maxDuration = params.getIntValue("maxDuration");
        }
        if(params != null && params.containsKey("maxSize")) {
            maxSize = params.getIntValue("maxSize");
        }
        if(params != null && params.containsKey("maxCount")) {
            maxCount = params.getIntValue("maxCount");
        }

        try {
            WXAttachmentModule.getInstance().pickUpVideo(con, maxDuration, maxSize, maxCount, result -> {
                if(resultCallback != null){
                    JSONObject resultJson = new JSONObject();
                    resultJson.put("result", result);
                    Result r = Result.setResultSuccess(resultJson);
                    resultCallback.sendResult(r);
                }
            });
        }catch (Exception e){
            sendResultFail("pickUpVideo fail:" + e.toString(), resultCallback);

        }
    }

    /**
     * Same flow as uploadImages2FB2 but for video: the "params" string goes to uploadVideo2FB and
     * any returned data is sent as a success.
     */
    public void uploadVideo2FB2(Context con, JSONObject params, final ResultCallback resultCallback){

        try {
            String json = "";
            if(params != null && params.containsKey("params")) {
                json = params.getString("params");
            }
            WXAttachmentModule.getInstance().uploadVideo2FB(con, json, data -> {
                if(resultCallback != null){
                    JSONObject result = new JSONObject();
                    result.put("result", data);
                    Result r = Result.setResultSuccess(result, true);
                    resultCallback.sendResult(r);
                }
            });
        }catch (Exception e){
            sendResultFail("uploadVideo2FB fail:" + e.toString(), resultCallback);
        }
    }

    public final void sendResultFail(String msg, ResultCallback resultCallback){
        // Returns before logging, so a failure with no callback is neither reported nor logged.
        if(resultCallback == null){
            return;
        }
        resultCallback.sendResult(Result.setResultFail(msg));
        Logger4.log(TAG, msg);
    }

	@Override
	public String getRegisterPluginToken() {
		return "MacEs7PXceKvz8t9ad8UUIwH2SzX92TgE127VMaD1Jw=";
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Before any callback-style onMethodCall the context is null and results are not
		// forwarded; super is called first in every case.
		if(context != null) {
			WXAttachmentModule.getInstance().onActivityResult((Activity) context,
					requestCode, resultCode, data);
		}
	}
}
