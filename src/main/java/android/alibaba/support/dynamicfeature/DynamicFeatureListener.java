/*
 * Callback contract for a feature-module install request: failure gets the exception, while state
 * updates and success get the request and the Play Core session state.
 */
package android.alibaba.support.dynamicfeature;

import com.google.android.play.core.splitinstall.SplitInstallSessionState;

/**
 * 动态大版本的请求的Listener，以及获取下载进度更新等
 * */
public interface DynamicFeatureListener {


    public void onFailure(Exception exception);

    public void onStateUpdate(DynamicFeatureRequest request, SplitInstallSessionState state);

    public void onSuccess(DynamicFeatureRequest request, SplitInstallSessionState state);
}
