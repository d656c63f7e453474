package com.alibaba.intl.android.container.modules;

import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.ResultCallback;

/**
 * The "userTrack" module's later actions, asked by UserTrackModulePlugin for every action it does
 * not handle itself. No later action is named anywhere the app calls it, so none is answered here:
 * the call is left unhandled (false) and the bridge reports it as such.
 */
public class UserTrackModulePluginV2 {

    public boolean onMethodCall(Context context, String action, JSONObject params, ResultCallback resultCallback) {
        return false;
    }
}
