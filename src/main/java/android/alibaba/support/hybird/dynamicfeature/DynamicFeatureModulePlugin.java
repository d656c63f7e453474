/*
 * Lets web pages check whether a dynamic feature module is installed and install one while the
 * page's Activity waits. installModule, used by pages, and blockingInstall, used by native
 * callers, run the same checks and steps: the context must be both a loading container and a
 * ComponentActivity, and a module name must be given. Both install a LoadingCallbackAdapter on the
 * container before sending a blocking request. The adapter receives the outcome as an activity
 * result with request code 4105, maps it to "success", "cancel" or "failed", and forwards it
 * either to the page's ResultCallback or to the native callback. The two install paths differ only
 * in how failures and results are reported.
 */
package android.alibaba.support.hybird.dynamicfeature;

import android.alibaba.support.dynamicfeature.DynamicFeatureLoadingActivity;
import android.alibaba.support.dynamicfeature.DynamicFeatureManager;
import android.alibaba.support.dynamicfeature.DynamicFeatureRequest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.activity.ComponentActivity;

import com.alibaba.android.intl.hybrid.interfaces.IDynamicFeatureLoadingCallback;
import com.alibaba.android.intl.hybrid.interfaces.IDynamicFeatureLoadingContainer;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;

import unnamed.Logger;

public class DynamicFeatureModulePlugin extends BaseModulePlugin {
    public static final String TAG = "DynamicFeatureModulePlugin";

    public DynamicFeatureModulePlugin(){

    }

    @Override
    public String getRegisterPluginToken() {
        return "MCdT0kWnFPE+iCDzHXpCpHC18xlVPA0S0geR3/TsGWI=";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    @Override
    public Result onMethodCall(Context context, String method, JSONObject param) {
        return null;
    }

    @Override
    public boolean onMethodCall(final Context context, String methodName, JSONObject paramObj, final ResultCallback callback) {
        if (methodName.equals("isDynamicFeatureInstalled")) {
            isDynamicFeatureInstalled(context, paramObj, callback);
            return true;
        } else if(methodName.equals("dynamicInstall")){
            installModule(context,paramObj,callback);
            return true;
        }
        return false;
    }

    /**
     * With a null callback nothing is sent and nothing is logged.
     */
    private void sendResultFail(String log,ResultCallback callback){
        if(callback == null){
            return;
        }
        callback.sendResult(Result.setResultFail(log));
        Logger.log(TAG,log);
    }

    /**
     * Returns null for any context that does not implement the container interface, and both
     * install paths then fail early.
     */
    public static IDynamicFeatureLoadingContainer getLoadingContainer(Context context){
        return context instanceof IDynamicFeatureLoadingContainer ? (IDynamicFeatureLoadingContainer) context : null;
    }
    /**
     * Bridges the container's activity result to one of two receivers: a page ResultCallback or a
     * native NativeBlockInstallCallback. The constructor that is used sets isBlocking, which picks
     * the receiver.
     */
    public static class LoadingCallbackAdapter implements IDynamicFeatureLoadingCallback {

        public ResultCallback resultCallback;

        public NativeBlockInstallCallback blockCallback;

        public boolean isBlocking;

        public LoadingCallbackAdapter(ResultCallback callback,String isMainThreadCallback){
            this.resultCallback = callback;
            this.mainThreadFlag = isMainThreadCallback;
            this.isBlocking = false;
        }

        public LoadingCallbackAdapter(NativeBlockInstallCallback callback,String isMainThreadCallback){
            this.blockCallback = callback;
            this.mainThreadFlag = isMainThreadCallback;
            this.isBlocking = true;
        }

        /**
         * Only the exact string "true" moves result handling onto the main looper. Any other
         * value, including "false" or null, handles it on the thread that delivers
         * onActivityResult.
         */
        public String mainThreadFlag;

        /**
         * RESULT_OK (-1) maps to "success", RESULT_CANCELED (0) to "cancel", and any other code,
         * such as 1, to "failed". Pages always receive a success Result holding {"result": ...},
         * even for "cancel" or "failed". The native callback receives the bare string.
         */
        public final void handleInstallResult(int resultCode){
            JSONObject resultObj = new JSONObject();
            String installResult = "success";
            switch (resultCode)
            {
                case Activity.RESULT_OK:
                    installResult = "success";
                    break;
                case Activity.RESULT_CANCELED:
                    installResult = "cancel";
                    break;
                default:
                    installResult = "failed";
                    break;
            }
            // On an exception, the native callback receives the error text in place of one of the
            // three status words, so native callers must handle arbitrary strings.
            String errorLog = "";
            try {
                resultObj.put("result", installResult);
                if(isBlocking){
                    if(blockCallback != null){
                        blockCallback.result(installResult);
                    }
                }else{
                    if(resultCallback != null){
                        resultCallback.sendResult(Result.setResultSuccess(resultObj));
                    }
                }
                Logger.log(TAG,"DynamicFeature install result:" + resultObj.toString());
            } catch (Exception e) {
                errorLog +=  "DynamicFeature install result error:" + e.toString();
                Logger.log(TAG,errorLog);
                if(isBlocking){
                    if(blockCallback != null){
                        blockCallback.result(errorLog);
                    }
                }else{
                    if(resultCallback != null){
                        resultCallback.sendResult(Result.setResultFail(errorLog));
                    }
                }
            }
        }

        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            // Only request code 4105 is treated as the install result, and true marks it as
            // consumed. When handling is posted to the main looper, true is returned before the
            // callback has run.
            if (requestCode == 4105) {
                if("true".equals(mainThreadFlag)){
                    new Handler(Looper.getMainLooper()).post(()->{
                        handleInstallResult(resultCode);
                    });
                }else{
                    handleInstallResult(resultCode);
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Receives exactly one string per call: a status word or an error message.
     */
    public interface NativeBlockInstallCallback{
        void result(String result);
    }

    /**
     * Every failure, including validation errors and exceptions, is reported through
     * nativeCallback.result, so nativeCallback must not be null.
     */
    public static void blockingInstall(Context context, JSONObject params,NativeBlockInstallCallback nativeCallback){
        try{
            // 确保container实现了对应的接口
            IDynamicFeatureLoadingContainer loadingContainer = getLoadingContainer(context);
            if(loadingContainer == null){
                String errorLog =  "dynamicInstall fail: the activity container did not implement IDynamicFeatureLoadingContainer";
                nativeCallback.result(errorLog);
                return;
            }

            // 1.是否在异步线程回调前端
            String isMainThreadCallback = "true";
            // Defaults to "true". The key is removed from the caller's params object, which
            // changes that object.
            if(params != null && params.containsKey("isMainThreadCallback")){
                isMainThreadCallback = params.getString("isMainThreadCallback");
                params.remove("isMainThreadCallback");
            }

            // 2.业务参数
            String moduleName = "";
            if(params != null && params.containsKey("module")){
                moduleName = params.getString("module");
            }
            // A missing or empty module name fails before any adapter is registered or any request
            // is sent.
            if(TextUtils.isEmpty(moduleName)){
                String errorLog =  "dynamicInstall fail: the module name is empty";
                nativeCallback.result(errorLog);
                return;
            }
            Logger.log(TAG,"dynamicInstall start");
            // 3.确保当前的Activity继承自ComponentActivity，以便接收DynamicFeature安装的回调
            ComponentActivity activity = null;
            // The context must itself be the Activity, because it is handed to the request as the
            // current activity.
            if(context instanceof ComponentActivity){
                activity = (ComponentActivity)context;
            }
            if(activity == null){
                String errorLog =  "dynamicInstall fail: the activity must extend ComponentActivity";
                nativeCallback.result(errorLog);
                return;
            }

            // 4.前端设置DynamicFeature安装的回调
            loadingContainer.setDynamicFeatureLoadingCallback(new LoadingCallbackAdapter(nativeCallback,isMainThreadCallback));

            // 5. 触发Feature的安装
            DynamicFeatureRequest request = DynamicFeatureRequest.newBuilder()
                    .addRequestModuleName(moduleName)
                    .setRequestMode(DynamicFeatureRequest.DynamicRequestMode.BLOCK_REQUEST)
                    .setCurrentActivity(activity)
                    .setBlockInstallFinishType(DynamicFeatureLoadingActivity.FinishType.ON_ACTIVITY_RESULT.getValue())
                    .build();
            // The call only starts the install; the result arrives later through the adapter, not
            // as a return value.
            DynamicFeatureManager.getInstance().requestFeature(request);
        }catch(Exception e){
            String errorLog =  "dynamicInstall fail:" + e.toString();
            nativeCallback.result(errorLog);
        }

    }


    /**
     * Same sequence as blockingInstall, but failures go to sendResultFail, which skips a null
     * callback. The final result goes to the page through the adapter.
     */
    public void installModule(Context context, JSONObject params,ResultCallback callback){
        try{
            // 确保container实现了对应的接口
            IDynamicFeatureLoadingContainer loadingContainer = getLoadingContainer(context);
            if(loadingContainer == null){
                String errorLog =  "dynamicInstall fail: the activity container did not implement IDynamicFeatureLoadingContainer";
                sendResultFail(errorLog,callback);
                return;
            }

            // 1.是否在异步线程回调前端
            String isMainThreadCallback = "true";
            if(params != null && params.containsKey("isMainThreadCallback")){
                isMainThreadCallback = params.getString("isMainThreadCallback");
                params.remove("isMainThreadCallback");
            }

            // 2.业务参数
            String moduleName = "";
            if(params != null && params.containsKey("module")){
                moduleName = params.getString("module");
            }
            if(TextUtils.isEmpty(moduleName)){
                String errorLog =  "dynamicInstall fail: the module name is empty";
                sendResultFail(errorLog,callback);
                return;
            }
            Logger.log(TAG,"dynamicInstall start");
            // 3.确保当前的Activity继承自ComponentActivity，以便接收DynamicFeature安装的回调
            ComponentActivity activity = null;
            if(context instanceof ComponentActivity){
                activity = (ComponentActivity)context;
            }
            if(activity == null){
                String errorLog =  "dynamicInstall fail: the activity must extend ComponentActivity";
                sendResultFail(errorLog,callback);
                return;
            }

            // 4.前端设置DynamicFeature安装的回调
            loadingContainer.setDynamicFeatureLoadingCallback(new LoadingCallbackAdapter(callback,isMainThreadCallback));

            // 5. 触发Feature的安装
            DynamicFeatureRequest request = DynamicFeatureRequest.newBuilder()
                    .addRequestModuleName(moduleName)
                    .setRequestMode(DynamicFeatureRequest.DynamicRequestMode.BLOCK_REQUEST)
                    .setCurrentActivity(activity)
                    .setBlockInstallFinishType(DynamicFeatureLoadingActivity.FinishType.ON_ACTIVITY_RESULT.getValue())
                    .build();
            DynamicFeatureManager.getInstance().requestFeature(request);
        }catch(Exception e){
            String errorLog =  "dynamicInstall fail:" + e.toString();
            sendResultFail(errorLog,callback);
        }

    }

    /**
     * Reports {"result": true|false} as a success from the manager's installed check. A missing or
     * empty module name is reported as a failure instead.
     */
    public void isDynamicFeatureInstalled(Context page, JSONObject param,ResultCallback callback){
        try{
            String moduleName = "";
            if(param != null && param.containsKey("module")){
                moduleName = param.getString("module");
            }
            if(!TextUtils.isEmpty(moduleName)){
                boolean installed = DynamicFeatureManager.getInstance().isModuleInstalled(moduleName);
                JSONObject resObj = new JSONObject();
                resObj.put("result",installed);
                callback.sendResult(Result.setResultSuccess(resObj));
            }else{
                String errorLog =  "module name is empty";
                sendResultFail(errorLog,callback);
                return;
            }
        }catch(Exception e){
            String errorLog =  "isDynamicFeatureInstalled fail:" + e.toString();
            sendResultFail(errorLog,callback);
        }

    }
}
