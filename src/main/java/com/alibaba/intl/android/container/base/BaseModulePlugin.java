/*
 * Base for container plugins: subclasses answer method calls either through a ResultCallback or by
 * returning a Result, and share a liveness flag that the lifecycle hooks set and clear. The
 * runtime token for a module name is an HMAC-SHA256 of that name keyed with SECURITY_KEY and
 * Base64-encoded. Each instance caches that token until a different module name is asked for.
 */
package com.alibaba.intl.android.container.base;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Base64;

import com.alibaba.fastjson.JSONObject;

import java.nio.charset.StandardCharsets;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * 插件的基类
 * @packageName com.alibaba.intl.android.container.base
 */
public abstract class BaseModulePlugin {

    /**
     * The HMAC key is this constant's UTF-8 bytes, so every instance derives the same token for
     * the same module name.
     */
    public static final String SECURITY_KEY = "YOUR_SECURITY_KEY";

    /**
     * True from construction and after onResume; onPause and onDestroy clear it.
     */
    protected boolean mIsAlive = true;

    /**
     * 新plugin的调用方法，通过异步回调的方式回调
     * @param context       上下文
     * @param methodName    方法名称
     * @param param         参数
     * @param resultCallback    异步回调
     */
    public abstract boolean onMethodCall(Context context, String methodName, JSONObject param,
                                         ResultCallback resultCallback);

    /**
     * 老plugin的方法调用，通过返回值的方式回调
     */
    public abstract Result onMethodCall(Context context, String methodName, JSONObject param);

    /**
     * 生成一个安全调用凭证
     * @param content
     * @return 凭证，失败时为 null
     */
    private static String calcHMacSha256(String content){
        // Any failure, such as a missing algorithm or an init error, yields null instead of an
        // exception.
        try {
            SecretKeySpec secretKeySpec = new SecretKeySpec(SECURITY_KEY.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(secretKeySpec);
            byte[] encryptResult = mac.doFinal(content.getBytes(StandardCharsets.UTF_8));
            // NO_WRAP keeps the token on one line with no trailing newline.
            return Base64.encodeToString(encryptResult, Base64.NO_WRAP);
        }catch (Exception e) {
            return null;
        }
    }

    // 缓存的plugin token, 加密算法一致的情况下一致
    private String mRuntimePluginToken = null;
    private String mModuleName = null;

    /**
     * 获取插件的凭证
     */
    public String getRegisterPluginToken(){
        // Returns null in this class; subclasses can override it.
        return null;
    }

    /**
     * 获取运行时的插件调用凭证
     */
    public String getRuntimePluginToken(String moduleName){
        if(TextUtils.isEmpty(moduleName)){
            return null;
        }

        // The cache is tied to one remembered name. The first call stores the name, and a call
        // with another name replaces it and drops the old token, so asking for "a", "b", "a"
        // computes the HMAC three times.
        if(TextUtils.isEmpty(mModuleName)){
            mModuleName = moduleName;
        } else {
            if(!mModuleName.equals(moduleName)){
                mModuleName = moduleName;
                this.mRuntimePluginToken = null;
            }
        }
        // An empty cache also covers an earlier failed computation, which left null, so the HMAC
        // is tried again on the next call.
        if(TextUtils.isEmpty(this.mRuntimePluginToken)){
            this.mRuntimePluginToken = calcHMacSha256(mModuleName);
        }

        return this.mRuntimePluginToken;
    }

    public BaseModulePlugin(){
    }

    /*******************************************
     * 生命周期
     *******************************************/
    /**
     * 暂停
     */
    public void onPause() {
        mIsAlive = false;
    }

    /**
     * 恢复
     */
    public void onResume() {
        mIsAlive = true;
    }

    /**
     * 销毁
     */
    public void onDestroy() {
        mIsAlive = false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}
}
