/*
 * Dispatches JS bridge calls to container modules. execute splits the action at its first dot into
 * module and method, then takes the page's module instance, creating it from the ContainerModules
 * registry on first use. It parses the params and tries the callback form of onMethodCall before
 * the returning form. Returning false tells the bridge the action was not handled. Lifecycle
 * events go to every module created so far.
 */
package com.alibaba.intl.android.container.init;

import android.content.Context;
import android.content.Intent;
import android.taobao.windvane.jsbridge.WVApiPlugin;
import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.jsbridge.WVResult;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.container.base.BaseModulePlugin;
import com.alibaba.intl.android.container.base.HybridResultCallback;
import com.alibaba.intl.android.container.base.Result;

import java.util.HashMap;
import java.util.Map;

/**
 * The web page's door to the container modules: action "module.method" with a JSON params
 * object. Each page keeps one instance per module, so a module's state lives as long as the page.
 */
public class ContainerModuleBridge extends WVApiPlugin {

    /**
     * The name ContainerInit registers this plugin under, which pages call.
     */
    public static final String PLUGIN_NAME = "ContainerModule";

    private final Map<String, BaseModulePlugin> mModules = new HashMap<>();

    @Override
    public boolean execute(String action, String params, WVCallBackContext callback) {
        // Example: "network.request" gives dot 7, module "network" and method "request"; "a.b.c"
        // gives module "a" and method "b.c".
        int dot = action == null ? -1 : action.indexOf('.');
        // Rejects an action with no dot, a leading dot (".x") or a trailing dot ("x.").
        if (dot <= 0 || dot == action.length() - 1) {
            return false;
        }
        String moduleName = action.substring(0, dot);
        String methodName = action.substring(dot + 1);
        BaseModulePlugin module = getModule(moduleName);
        if (module == null) {
            return false;
        }
        JSONObject param;
        try {
            // Empty params become an empty object. A parse failure is answered with PARAM_ERR and
            // returns true because an answer was sent.
            param = TextUtils.isEmpty(params) ? new JSONObject() : JSON.parseObject(params);
        } catch (Exception e) {
            callback.error(new WVResult(WVResult.PARAM_ERR));
            return true;
        }
        // Prefers the plugin's own context and falls back to the web view's.
        Context context = mContext != null ? mContext : mWebView._getContext();
        HybridResultCallback resultCallback = new HybridResultCallback(mWebView, callback);
        // Hands the callback this call's module, method and params.
        resultCallback.update(moduleName, methodName, param);
        // True means the module answers, now or later, through resultCallback.
        if (module.onMethodCall(context, methodName, param, resultCallback)) {
            return true;
        }
        // Otherwise the returning form is tried; a null result marks the method as unhandled.
        Result result = module.onMethodCall(context, methodName, param);
        if (result == null) {
            return false;
        }
        resultCallback.sendResult(result);
        return true;
    }

    private BaseModulePlugin getModule(String moduleName) {
        BaseModulePlugin module = mModules.get(moduleName);
        if (module == null) {
            Class<? extends BaseModulePlugin> moduleClass = ContainerModules.getModuleClass(moduleName);
            if (moduleClass == null) {
                return null;
            }
            try {
                // Needs a no-argument constructor. A failure is not cached, so the next call tries
                // again and execute returns false meanwhile.
                module = moduleClass.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                return null;
            }
            mModules.put(moduleName, module);
        }
        return module;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (BaseModulePlugin module : mModules.values()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        for (BaseModulePlugin module : mModules.values()) {
            module.onResume();
        }
    }

    @Override
    public void onPause() {
        for (BaseModulePlugin module : mModules.values()) {
            module.onPause();
        }
    }

    @Override
    public void onDestroy() {
        for (BaseModulePlugin module : mModules.values()) {
            module.onDestroy();
        }
        // Clearing the map makes any later call on this bridge create fresh modules.
        mModules.clear();
    }
}
