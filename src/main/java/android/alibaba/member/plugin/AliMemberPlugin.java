/*
 * Answers two container method calls for social sign-in. The single-login method opens a blank
 * routing page for the requested platform with request code 86. It also registers a local
 * broadcast receiver: on the login-success action, the receiver unregisters itself and finishes
 * the calling activity. The receiver is also unregistered when an activity result arrives. The
 * unsupported-list method replies with the platforms that can't be used on this device. That list
 * holds the Google platform only when the Google app checker reports it unavailable.
 */
package android.alibaba.member.plugin;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nirvana.core.bus.route.RouteConfig;
import android.os.Bundle;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ali.user.mobile.log.TLogAdapter;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.Result;
import com.alibaba.intl.android.container.base.ResultCallback;
import com.taobao.android.sns4android.SNSPlatform;

import unnamed.GoogleAppChecker;

public class AliMemberPlugin extends BaseModulePlugin {

    public Activity activity;
    public BroadcastReceiver loginReceiver;

    @Override
    public Result onMethodCall(Context context, String method, JSONObject params) {
        // The synchronous variant handles nothing; each supported method is served by the callback
        // overload below.
        return null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LocalBroadcastManager.getInstance(activity).unregisterReceiver(loginReceiver);
    }

    @Override
    public boolean onMethodCall(Context context, String method, JSONObject params, final ResultCallback callback) {
        if ("sns_single_login_method".equals(method)) {
            if (params != null) {
                String platformStr = params.getString("platform");

                // Without an activity context or a platform name, the call is still reported as
                // handled (true), but nothing is launched and no receiver is registered.
                if (context instanceof Activity && platformStr != null) {
                    Bundle b = new Bundle();
                    b.putString("platform", platformStr);
                    activity = (Activity) context;
                    RouteConfig.getInstance().getRouter().jumpPageForResult(activity, "enalibaba://snsLoginBlankPage", b, 86);
                } else {
                    return true;
                }

                // Drops the receiver left by an earlier call before the field is replaced, so only
                // the latest call's receiver stays registered.
                LocalBroadcastManager.getInstance(activity).unregisterReceiver(loginReceiver);

                loginReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        TLogAdapter.d("login.IcbuBaseActivity", "onReceive action=" + (intent == null ? "" : intent.getAction()));
                        // Unregisters itself before finishing the activity so the receiver does
                        // not outlive the screen it closes.
                        LocalBroadcastManager.getInstance(activity).unregisterReceiver(loginReceiver);
                        activity.finish();
                    }
                };
                LocalBroadcastManager.getInstance(activity).registerReceiver(loginReceiver, new IntentFilter("com.ali.user.sdk.login.SUCCESS"));
                return true;
            }
        } else if ("sns_unsupported_list_method".equals(method)) {
            JSONObject data = new JSONObject();
            JSONArray unsupportted = new JSONArray();
            data.put("unsupportedList", unsupportted);
            // The reply always carries the unsupportedList key; the array is empty when the
            // checker reports the Google app available.
            if (!GoogleAppChecker.isAvailable(context)) {
                unsupportted.add(SNSPlatform.PLATFORM_GOOGLE.getPlatform());
            }
            callback.sendResult(Result.setResultSuccess(data));
            return true;
        }
        // Unknown methods, and the single-login method called with null params, fall through to
        // false so the container treats the call as unhandled.
        return false;
    }
}
