// Stand-in for the scan SDK's camera/service callback: the camera's life cycle as the service reports it.
package com.alipay.mobile.bqcscanservice;

public interface BQCScanCallback {

    void onEngineLoadSuccess();

    void onPreOpenCamera();

    void onCameraOpened();

    void onCameraClose();

    void onStartingPreview();

    void onPreviewFrameShow();

    void onCameraReady();

    void onFirstFrameRecognized();

    void onSetEnable();

    void onOuterEnvDetected(boolean detected);

    void onParametersSetted(long pcode);

    void onParametersConfirmed();

    void onSurfaceAvaliable();

    void onCameraParametersSetFailed();

    void onCameraErrorResult(int error);

    void onCameraAutoFocus(boolean success);

    void onCameraFrameRecognized(boolean recognized, long frameCount);

    void onCameraManualFocusResult(boolean result);

    void onSurfaceUpdated();

    void onError(BQCScanError error);

    String getBizToken();
}
