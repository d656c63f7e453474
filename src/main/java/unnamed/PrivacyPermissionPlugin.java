/*
 * Container plugin offering two asynchronous methods to the host. checkPermission reports, for
 * each requested permission group name, whether the app holds it. openSysPermissionSettingPage
 * opens this app's system settings screen. Both reply through the ResultCallback, and the boolean
 * onMethodCall returns false for any other method name. The synchronous onMethodCall overload
 * returns null for every call.
 */
package unnamed;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.ContextCompat;

import com.alibaba.android.sourcingbase.SourcingBase;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;

import java.util.ArrayList;
import java.util.List;

public class PrivacyPermissionPlugin extends BaseModulePlugin {
    public static final String TAG = "PrivacyPermissionManagerPlugin";

    @Override
    public String getRegisterPluginToken() {
        // Returns a fixed constant string.
        return "+HC8hnpX2+Mwjhen/bSoZaGqGmionY8R5b0Hce7lUfw=";
    }

    @Override
    public Result onMethodCall(Context context, String s, JSONObject jsonObject) {
        return null;
    }

    @Override
    public boolean onMethodCall(Context context, String method, JSONObject params, final ResultCallback resultCallback) {
        // Method names are matched exactly and are case sensitive.
        if ("checkPermission".equals(method)) {
            checkPermission(context, params, resultCallback);
            return true;
        } else if ("openSysPermissionSettingPage".equals(method)) {
            openAppSettings(context, resultCallback);
            return true;
        }
        return false;
    }

    /**
     * Expects params like {"permissionList":["CAMERA","GPS"]} and answers, for example,
     * {"authResult":{"CAMERA":true,"GPS":false}}. A missing, null or empty list is reported as a
     * failure instead.
     */
    public void checkPermission(Context context, JSONObject param, ResultCallback resultCallback) {
        String requestPermissionKey = "permissionList";
        List<String> requestPermissionList = null;
        if (param != null && param.containsKey(requestPermissionKey)) {
            JSONArray permissionArray = param.getJSONArray(requestPermissionKey);
            if (permissionArray != null) {
                requestPermissionList = permissionArray.toJavaList(String.class);
            }
        }
        if (requestPermissionList == null || requestPermissionList.size() <= 0) {
            Result result = Result.setResultFail("not permissions in params");
            resultCallback.sendResult(result);
            return;
        }

        JSONObject responseMap = new JSONObject();
        // Results are keyed by the requested name, so a name listed twice produces a single entry.
        for (String permission : requestPermissionList) {
            boolean b = this.hasPermission(context, permission);
            responseMap.put(permission, b);
        }
        JSONObject resultMap = new JSONObject();
        resultMap.put("authResult", responseMap);
        Result result = Result.setResultSuccess(resultMap);
        resultCallback.sendResult(result);
    }

    /**
     * Maps a group name to Android permissions and returns true as soon as any one of them is
     * granted. For example, GPS is true with only coarse location granted. Unrecognised names give
     * an empty list and so false. A null name would throw NullPointerException from the String
     * switch.
     */
    public final boolean hasPermission(Context context, String permission) {
        List<String> permissionList = new ArrayList<>();
        switch (permission) {
            case "CALENDAR":
                permissionList.add(Manifest.permission.READ_CALENDAR);
                permissionList.add(Manifest.permission.WRITE_CALENDAR);
                break;
            case "CAMERA":
                permissionList.add(Manifest.permission.CAMERA);
                break;
            case "CONTACTS":
                permissionList.add(Manifest.permission.READ_CONTACTS);
                permissionList.add(Manifest.permission.WRITE_CONTACTS);
                break;
            case "GPS":
                permissionList.add(Manifest.permission.ACCESS_FINE_LOCATION);
                permissionList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                break;
            case "RECORD_AUDIO":
                permissionList.add(Manifest.permission.RECORD_AUDIO);
                break;
            case "STORAGE":
                // STORAGE uses the list from MediaPermissionUtil in place of the fixed names.
                permissionList = MediaPermissionUtil.buildMediaPermissionList(context, false, true);
                break;
        }
        if (permissionList.size() == 0) {
            return false;
        }

        for (String p : permissionList) {
            Logger5.log(TAG, p);
            int ret = ContextCompat.checkSelfPermission(context, p);
            if (ret == PackageManager.PERMISSION_GRANTED) {
                Logger5.log(TAG, "granted");
                return true;
            }
            Logger5.log(TAG, "not granted");
        }
        return false;
    }

    /**
     * The package name comes from the application context, not the passed context, and it is
     * checked before the context is checked.
     */
    public void openAppSettings(Context context, ResultCallback resultCallback) {
        Context appContext = SourcingBase.getInstance().getApplicationContext();
        String packageName = appContext != null ? appContext.getPackageName() : "";
        if (TextUtils.isEmpty(packageName)) {
            Result result = Result.setResultFail("pakcageName is empty");
            resultCallback.sendResult(result);
            return;
        }

        if (context == null) {
            Result result = Result.setResultFail("context is null");
            resultCallback.sendResult(result);
            return;
        }

        //跳转到应用详情页
        Intent localIntent = new Intent();
        localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
        localIntent.addCategory("android.intent.category.DEFAULT");
        localIntent.setData(Uri.parse("package:" + packageName));
        // NEW_TASK is needed because the passed context may not be an Activity. NO_HISTORY and
        // EXCLUDE_FROM_RECENTS keep the settings screen out of the back stack and out of recent
        // apps.
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        localIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        localIntent.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(localIntent);
        // Success is sent as soon as the activity is started, not when the user returns from it.
        Result result = Result.setResultSuccess(null);
        resultCallback.sendResult(result);
    }
}
