/*
 * Runs a portrait camera scanner on the BQC/mPaaS scan service and hands the first decoded text
 * back to whoever launched it. onCreate builds the service, its camera handler and a ScanHandler,
 * then opens the camera once camera permission is held. The service's onParametersSetted callback
 * sets bqcServiceSetup and postcode, and only then can the texture view and recognition engines be
 * wired up. A decode from the live preview (makeScanResultCallback) or from a picked album image
 * (topViewCallback.onAlbumResult) ends in onScanMaResult, which either sets an activity result or
 * sends a local broadcast, then finishes. onPause closes and releases the camera, a later onResume
 * reopens it unless a result was already found, and onDestroy tears down the service and the
 * executor.
 */
package com.alibaba.intl.android.scan;

import android.Manifest;
import android.alibaba.image.base.ImageRouteInterface;
import android.alibaba.support.analytics.PageTrackInfo;
import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.support.base.listener.OnPermissionResultListener;
import android.alibaba.track.base.BusinessTrackInterface;
import android.alibaba.track.base.MonitorTrackInterface;
import android.alibaba.track.base.model.TrackMap;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.net.Uri;
import android.nirvana.core.bus.route.annotation.RouteScheme;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.PermissionChecker;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alibaba.intl.android.scan.camera.ScanHandler;
import com.alibaba.intl.android.scan.executor.ScanExecutor;
import com.alibaba.intl.android.scan.util.AutoZoomOperator;
import com.alibaba.intl.android.scan.widget.APTextureView;
import com.alibaba.intl.android.scan.widget.ScanType;
import com.alibaba.intl.android.scan.widget.ma.ToolScanTopView;
import com.alibaba.intl.mediastore.MediaStoreUtil;
import com.alipay.mobile.bqcscanservice.BQCCameraParam;
import com.alipay.mobile.bqcscanservice.BQCScanCallback;
import com.alipay.mobile.bqcscanservice.BQCScanEngine;
import com.alipay.mobile.bqcscanservice.BQCScanError;
import com.alipay.mobile.bqcscanservice.BQCScanResult;
import com.alipay.mobile.bqcscanservice.CameraHandler;
import com.alipay.mobile.bqcscanservice.MPaasScanService;
import com.alipay.mobile.bqcscanservice.impl.MPaasScanServiceImpl;
import com.alipay.mobile.mascanengine.IOnMaSDKDecodeInfo;
import com.alipay.mobile.mascanengine.MaScanCallback;
import com.alipay.mobile.mascanengine.MaScanResult;
import com.alipay.mobile.mascanengine.MaScanType;
import com.alipay.mobile.mascanengine.MultiMaScanResult;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import unnamed.FileHelper;
import unnamed.WindowHelper;
import unnamed.Logger5;
import unnamed.ViewLoadStateHelper;

/**
 * Registered under the qr_scan route scheme; as a ScanResultCallbackProducer it supplies the
 * decode callbacks built in makeScanResultCallback.
 */
@RouteScheme(scheme_host = "qr_scan")
public class QrScanActivity extends ParentBaseActivity implements ScanHandler.ScanResultCallbackProducer {
    private final String TAG = "QrScanActivity";

    /**
     * Set by initParams from the launch intent; a non-empty value sends results out by local
     * broadcast instead of setResult, and back presses broadcast this value plus "_cancel".
     */
    protected String mBroadcasterAction;
    private ScanType mScanType = ScanType.SCAN_MA;
    private BQCCameraParam.MaEngineType mEngineType = BQCCameraParam.MaEngineType.DEFAULT;
    /**
     * Stays false until onParametersSetted runs on the UI thread;
     * configPreviewAndRecognitionEngine does nothing before that.
     */
    private boolean bqcServiceSetup;
    private MPaasScanService bqcScanService;
    private APTextureView mSurfaceView;
    private ToolScanTopView mScanTopView;
    private ScanHandler scanHandler;
    private CameraHandler cameraScanHandler;
    private AutoZoomOperator autoZoomOperator;

    private Rect scanRect;
    /**
     * Set when onCreate or the permission callback starts the camera and cleared in onPause, so
     * the first onResume after onCreate does not open the camera a second time.
     */
    private boolean firstAutoStarted = false;
    private boolean isPermissionGranted = false;
    /**
     * 0 before the first resume, 1 after onResume, -1 after onPause; preview-frame and surface
     * callbacks are ignored while it is -1.
     */
    private int pauseOrResume = 0;
    private static final int REQUEST_CAMERA_CODE = 1;
    private static final int LOCAL_PICS_REQUEST = 2;
    private static final int REQUEST_STORAGE_CODE = 3;
    /**
     * Once true, setScanType no longer re-enables scanning and onResume no longer restarts the
     * camera; only restartScan clears it.
     */
    private boolean scanSuccess = false;
    /**
     * Stays -1 until onParametersSetted delivers a code; onPause passes it to
     * cameraScanHandler.release.
     */
    private long postcode = -1;

    @Override
    public boolean enableFacebookLifecycleCallback() {
        return false;
    }

    @Override
    public int getScreenOrientation() {
        return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
    }

    /**
     * Values sent in the SCAN_TYPE extra; convertType maps EXPRESS to Express (2) and every other
     * type to QR (1).
     */
    protected int QR = 1;

    protected int Express = 2;

    /**
     * A null type also falls to QR, because the == comparison with EXPRESS is simply false.
     */
    public int convertType(MaScanType type) {
        if (type == MaScanType.EXPRESS) {
            return Express;
        } else {
            return QR;
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        registerBackPressedCallbacks();
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Passing 0 for both animations shows the scanner without an enter transition.
        this.overridePendingTransition(0, 0);
        // 低于 Android 15 或 targetSdk 低于 35 时设置透明导航栏
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM
                || getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            WindowHelper.setEdgeToEdge(getWindow(), true, null, null);
            window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION,
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
        }
        WindowHelper.setStatusBarLightMode(getWindow(), false);
        WindowHelper.setNavigationBarLightMode(getWindow(), false);
        setContentView(R.layout.activity_qr_scan);
        // Reads the broadcast action before any result can be delivered, because onScanMaResult
        // and the back callback depend on it.
        initParams();
        // Paired with ScanExecutor.close at the end of onDestroy.
        ScanExecutor.open();
        autoZoomOperator = new AutoZoomOperator(this);
        bqcScanService = new MPaasScanServiceImpl();
        bqcScanService.serviceInit(null);
        // The camera handler comes from the freshly initialised service, and the ScanHandler is
        // bound to that same service.
        cameraScanHandler = bqcScanService.getCameraHandler();
        scanHandler = new ScanHandler();
        scanHandler.setBqcScanService(bqcScanService);
        // Without the permission, the camera opens only from onSucceed; onNotAskAgain and onFailed
        // do nothing, so isPermissionGranted stays false and onResume and onPause never touch the
        // camera.
        if (PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            checkPermission(new OnPermissionResultListener() {
                @Override
                public void onSucceed(String[] permissionGroups1) {
                    isPermissionGranted = true;
                    firstAutoStarted = true;
                    // A failure while opening the camera is only logged, so the activity stays
                    // open with no preview.
                    try {
                        autoStartScan();
                    } catch (Exception e) {
                        Logger5.log(TAG, e.toString());
                    }
                }

                @Override
                public void onNotAskAgain(String[] permissionGroups) {
                }

                @Override
                public void onFailed(String[] permissionGroups) {
                }
            }, new String[]{Manifest.permission.CAMERA});
        } else {
            isPermissionGranted = true;
            firstAutoStarted = true;
            try {
                autoStartScan();
            } catch (Exception e) {
                Logger5.log(TAG, e.toString());
            }
        }
        // Views are bound after the camera start. Setup needs both mSurfaceView and
        // bqcServiceSetup, so whichever of initViews and onParametersSetted runs last performs it.
        initViews();
        ViewLoadStateHelper.notifyLoadFinished(findViewById(R.id.content));
    }

    @Override
    public void onResume() {
        super.onResume();
        pauseOrResume = 1;
        // Recreated if missing and bound to the same service, so the later calls on it have an
        // instance.
        if(scanHandler == null) {
            scanHandler = new ScanHandler();
            scanHandler.setBqcScanService(bqcScanService);
        }
        // Example: right after onCreate, firstAutoStarted is true, so this is skipped. After
        // onPause clears it, a later resume reopens the camera unless a result was found;
        // mScanTopView being non-null shows initViews has run.
        if (!firstAutoStarted && !scanSuccess && mScanTopView != null && isPermissionGranted) {
            try {
                autoStartScan();
            } catch (Exception e) {
                Logger5.log(TAG, e.toString());
            }
        }
    }

    /**
     * Order matters: the camera handler gets bqcCallback so camera events reach this activity, the
     * scan handler gets its context, and only then is the camera opened.
     */
    private void autoStartScan() {
        cameraScanHandler.init(this, bqcCallback);
        scanHandler.setContext(this, this);
        startPreview();
    }

    @Override
    public void onPause() {
        super.onPause();
        pauseOrResume = -1;
        firstAutoStarted = false;
        // The camera is opened only once permission is granted, so it is only closed in that case.
        if (isPermissionGranted) {
            realStopPreview();
        }
        if (bqcScanService != null) {
            if(cameraScanHandler != null) {
                // Releases with the code from onParametersSetted, or -1 if it never arrived.
                cameraScanHandler.release(postcode);
            }
        }
        if (scanHandler != null) {
            scanHandler.reset();
        }
    }

    @Override
    public void onDestroy() {
        // Teardown order: the service is shut down, the scan handler is unbound and destroyed, the
        // top view and zoom operator drop their activity, pending camera messages are cleared, and
        // the executor is closed last.
        super.onDestroy();
        if (bqcScanService != null) {
            bqcScanService.serviceOut(null);
        }
        if (scanHandler != null) {
            scanHandler.removeContext();
            scanHandler.destroy();
        }
        if (mScanTopView != null) {
            mScanTopView.detachActivity();
        }
        if (autoZoomOperator != null) {
            autoZoomOperator.clearActivity();
            autoZoomOperator.releaseCurrentResource();
            autoZoomOperator = null;
        }
        if(cameraScanHandler != null){
            Handler handler = cameraScanHandler.getCameraHandler();
            if(handler != null){
                // A null token removes every pending callback and message, so nothing queued on
                // the camera thread runs against the destroyed activity.
                handler.removeCallbacksAndMessages(null);
            }
        }
        ScanExecutor.close();
    }

    private void initViews() {
        mSurfaceView = findViewById(R.id.surfaceView);
        configPreviewAndRecognitionEngine();
        mScanTopView = findViewById(R.id.top_view);
        mScanTopView.setTopViewCallback(topViewCallback);
        mScanTopView.attachActivity(this);
    }

    private void configPreviewAndRecognitionEngine() {
        // Both the texture view and the service parameters must be ready; each of the two callers
        // reaches here before the other is ready, and that first call does nothing.
        if (mSurfaceView != null && bqcServiceSetup) {
            bqcScanService.setDisplay(mSurfaceView);
            cameraScanHandler.onSurfaceViewAvailable();
            if (scanHandler == null) {
                scanHandler = new ScanHandler();
                scanHandler.setBqcScanService(bqcScanService);
            }
            // Engines are registered first, then force=true applies the current scan and engine
            // type even though they have not changed.
            scanHandler.registerAllEngine(false);
            setScanType(mScanType, mEngineType, true);
        }
    }

    /**
     * The bridge through which the top view drives the activity: preview start and stop, album
     * decoding, image picking and the torch.
     */
    private ToolScanTopView.TopViewCallback topViewCallback = new ToolScanTopView.TopViewCallback() {
        @Override
        public void scanSuccess() {
            scanSuccess = true;
        }

        @Override
        public void stopPreview(boolean force) {
            realStopPreview();
        }

        @Override
        public void startPreview() {
            if (scanHandler == null) {
                scanHandler = new ScanHandler();
                scanHandler.setBqcScanService(bqcScanService);
            }
            // Reopens only when the service reports no camera, so a camera that is already open is
            // not configured again.
            if (bqcScanService != null && bqcScanService.getCamera() == null) {
                autoStartScan();
            }
        }

        @Override
        public void onAlbumResult(MaScanResult result) {
            // Success is marked and albumRecognizing cleared before scanning is disabled, so
            // setScanType will not turn scanning back on before the result finishes the activity.
            if(isDestroyed()){
                return;
            }
            scanSuccess = true;
            albumRecognizing = false;
            if(scanHandler != null){
                scanHandler.disableScan();
            }
            onScanMaResult(result);
        }

        @Override
        public void setOnAlbumRecognized(boolean onAlbumRecognized) {
            // While true, setScanType and startPreview leave live scanning off so the camera does
            // not compete with the album decode.
            albumRecognizing = onAlbumRecognized;
        }

        @Override
        public void selectPic() {
            if(isDestroyed()){
                return;
            }
            try {
                // The picked image comes back in onActivityResult under LOCAL_PICS_REQUEST; if no
                // picker activity exists, a monitoring event is sent instead.
                ImageRouteInterface.getInstance().startImagePicker(QrScanActivity.this, LOCAL_PICS_REQUEST, null, 1);
                BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "picselect", null);
            } catch (ActivityNotFoundException e) {
                MonitorTrackInterface.getInstance().sendCustomEvent("onImportAndParseQrCodeNoActivity", new TrackMap());
            }
        }

        @Override
        public boolean turnTorch() {
            if (isDestroyed()) {
                return false;
            }
            BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "flashlight", null);
            if (bqcScanService != null) {
                // Toggles the torch and returns the state read back from the service rather than
                // the requested one, so the caller shows the real torch state.
                boolean ifTorchOn = bqcScanService.isTorchOn();
                bqcScanService.setTorch(!ifTorchOn);
                return bqcScanService.isTorchOn();
            }
            return false;
        }

        @Override
        public void turnEnvDetection(boolean enable) {

        }

        @Override
        public void clearSurface() {
        }
    };

    /**
     * Camera-service events; only onPreviewFrameShow, onParametersSetted, onSurfaceAvaliable and
     * onError do anything.
     */
    private BQCScanCallback bqcCallback = new BQCScanCallback() {
        @Override
        public void onEngineLoadSuccess() {

        }

        @Override
        public void onPreOpenCamera() {

        }

        @Override
        public void onCameraOpened() {
        }

        @Override
        public void onCameraClose() {

        }

        @Override
        public void onStartingPreview() {

        }

        @Override
        public void onPreviewFrameShow() {
            // Frames that arrive after onPause or while finishing are ignored; otherwise the scan
            // region is set up on the UI thread, because initScanRect touches views.
            if (pauseOrResume == -1 || isFinishing()) {
                return;
            }
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    initScanRect();
                }
            });
        }

        @Override
        public void onCameraReady() {

        }

        @Override
        public void onFirstFrameRecognized() {

        }

        @Override
        public void onSetEnable() {

        }

        @Override
        public void onOuterEnvDetected(boolean b) {

        }

        @Override
        public void onParametersSetted(final long pcode) {
            // isDestroyed is checked again inside the Runnable, because the activity can be
            // destroyed between posting and running.
            if (!isFinishing()) {
                QrScanActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isDestroyed()) {
                            return;
                        }
                        postcode = pcode;
                        bqcServiceSetup = true;
                        configPreviewAndRecognitionEngine();
                    }
                });
            }
        }

        @Override
        public void onParametersConfirmed() {

        }

        @Override
        public void onSurfaceAvaliable() {
            if (isDestroyed()) {
                return;
            }
            // A surface that appears while paused is ignored; onResume opens the camera again
            // through autoStartScan.
            if (pauseOrResume == -1 || isFinishing()) {
                return;
            }
            if (bqcScanService != null) {
                cameraScanHandler.onSurfaceViewAvailable();
            }
        }

        /**
         * camera parameters setting failed
         */
        @Override
        public void onCameraParametersSetFailed() {

        }

        @Override
        public void onCameraErrorResult(int i) {

        }

        @Override
        public void onCameraAutoFocus(boolean success) {

        }

        @Override
        public void onCameraFrameRecognized(boolean recognized, long framecnt) {

        }

        @Override
        public void onCameraManualFocusResult(boolean result) {

        }

        @Override
        public void onSurfaceUpdated() {
        }

        @Override
        public void onError(BQCScanError error) {
            // A null error is reported as "Unknown Error".
            MonitorTrackInterface.getInstance().sendCustomEvent("ScanError", new TrackMap("error", error != null ? error.msg : "Unknown Error"));
        }

        @Override
        public String getBizToken() {
            return null;
        }
    };

    /**
     * Returns a new empty map on each call, so the key added in startPreview never builds up
     * across calls.
     */
    private Map<String, Object> initCameraControlParams() {
        return new HashMap<String, Object>();
    }

    private boolean albumRecognizing;

    /**
     * Acts only when forced or when the type changes; for example, setScanType(SCAN_MA, DEFAULT,
     * false) while already on SCAN_MA does nothing. Scanning is switched off, the new type
     * applied, and it is switched on again only if neither an album decode nor a success is
     * pending.
     */
    public void setScanType(ScanType scanType, BQCCameraParam.MaEngineType engineType, boolean force) {
        if (force || mScanType != scanType) {
            if (bqcScanService == null) {
                return;
            }
            scanHandler.disableScan();
            mScanType = scanType;
            mEngineType = engineType;
            scanHandler.setScanType(scanType, engineType);
            if (!albumRecognizing) {
                if (!scanSuccess) {
                    scanHandler.enableScan();
                }
            }
        }
    }

    public void setZoom(int num) {
        if (bqcScanService != null) {
            bqcScanService.setZoom(num);
        }
    }

    public void startContinueZoom(int zoomFlag) {
        if (autoZoomOperator != null) {
            autoZoomOperator.startAutoZoom(zoomFlag, 0);
        }
    }

    public void revertZoom() {
        if (bqcScanService != null) {
            bqcScanService.setZoom(Integer.MIN_VALUE);
        }
    }

    public void startPreview() {
        if (isDestroyed()) {
            return;
        }
        Map<String, Object> params = initCameraControlParams();
        // "key_support_frame_callback" is the only camera control parameter passed in.
        params.put("key_support_frame_callback", "yes");
        cameraScanHandler.configAndOpenCamera(params);
        // The camera still opens during an album decode, but live scanning stays off.
        if (!albumRecognizing) {
            bqcScanService.setScanEnable(true);
        }
    }

    /**
     * Closes the camera, then disables scanning; used by onPause and by the top view's
     * stopPreview.
     */
    private void realStopPreview() {
        cameraScanHandler.closeCamera();
        scanHandler.disableScan();
    }

    @Override
    public BQCScanEngine.EngineCallback makeScanResultCallback(ScanType scanType) {

        // Only SCAN_MA gets a result callback; any other type returns null.
        if (scanType == ScanType.SCAN_MA) {
            return new MaScanCallbackWithDecodeInfoSupport() {
                @Override
                public void onResultMa(final MultiMaScanResult result) {
                    // Marks success and disables scanning before delivering, so setScanType and
                    // onResume will not restart recognition.
                    scanSuccess = true;
                    if(scanHandler != null){
                        scanHandler.disableScan();
                    }
                    onScanMaResult(result);
                }

                @Override
                public void onLostMaPosition() {
                }

                @Override
                public void onGetMaPosition(int left, int top, int width) {
                }

                @Override
                public void onGetRecognizeStage(int stage) {
                }

                // The size ratio of the detected code is passed to the top view; onGetAvgGray
                // below forwards the average gray level the same way.
                @Override
                public void onGetMaProportion(final float proportion) {
                    if (mScanTopView != null) {
                        mScanTopView.onGetMaProportion(proportion);
                    }
                }

                @Override
                public void onGetMaProportionAndSource(float proportion, int source) {

                }

                @Override
                public void onGetAvgGray(int avgGrey) {
                    if (mScanTopView != null) {
                        mScanTopView.onGetAvgGray(avgGrey);
                    }
                }

                @Override
                public void onScanResultType(int type, MultiMaScanResult info) {
                }

                @Override
                public void onGetWhetherFrameBlur(float margin, float spacial, boolean whetherBlur) {

                }

                @Override
                public void onGetWhetherFrameBlurSVM(boolean whetherBlur, long frameTimeStamp, long frameCount) {

                }

                @Override
                public boolean onMaCodeInterceptor(List<String> decodeInfoList) {
                    return false;
                }
            };

        }
        return null;
    }

    /**
     * LocalBroadcastManager delivers only inside this app's process; receivers read the
     * "_scan_result" and "SCAN_TYPE" extras.
     */
    public void sendBroadCasterIntent(String textResult, int type) {
        Intent intent = new Intent(mBroadcasterAction);
        intent.putExtra("_scan_result", textResult);
        intent.putExtra("SCAN_TYPE", type);
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
    }

    public void sendBroadCasterIntentByCancel() {
        // String concatenation means a null mBroadcasterAction gives the action "null_cancel".
        Intent intent = new Intent(mBroadcasterAction + "_cancel");
        LocalBroadcastManager.getInstance(getBaseContext()).sendBroadcast(intent);
    }

    /**
     * success is cleared only when a scan handler exists to re-enable.
     */
    public void restartScan() {
        if(scanHandler != null){
            scanHandler.enableScan();
            scanSuccess = false;
        }
    }

    /**
     * For a multi result, the first entry with non-empty text wins; for example, entries ["" as
     * QR, "abc" as EXPRESS] give text "abc" and type 2. Any exception while reading, such as a
     * null result list, is swallowed, leaving text "" and type QR, and that is still delivered.
     */
    public void onScanMaResult(BQCScanResult result) {
        String text = "";
        int type = QR;
        try {
            if (result instanceof MultiMaScanResult) {
                MultiMaScanResult multiMaScanResult = (MultiMaScanResult) result;
                List<MaScanResult> maScanResults = multiMaScanResult.maScanResults;
                for (MaScanResult r : maScanResults) {
                    if (!TextUtils.isEmpty(r.text)) {
                        text = r.text;
                        type = convertType(r.type);
                        break;
                    }
                }
            } else if (result instanceof MaScanResult) {
                MaScanResult r = (MaScanResult) result;
                text = r.text;
                type = convertType(r.type);
            }
        } catch (Exception e) {
        }

        // With no broadcast action the result goes back to the caller through setResult; otherwise
        // it is broadcast. The activity finishes in both cases.
        if (!isSendBroadCaster()) {
            Intent intent = new Intent();
            intent.putExtra("_scan_result", text);
            intent.putExtra("SCAN_TYPE", type);
            setResult(Activity.RESULT_OK, intent);
        } else {
            sendBroadCasterIntent(text, type);
        }
        finishActivity();
        BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "scansuccess", null);
    }

    /**
     * Combines the two callback interfaces so that one anonymous class in makeScanResultCallback
     * can serve as the engine callback.
     */
    public interface MaScanCallbackWithDecodeInfoSupport
            extends MaScanCallback, IOnMaSDKDecodeInfo {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only picker results with data are handled; resultCode is passed on to getPickedImages to
        // interpret.
        if (data != null && requestCode == LOCAL_PICS_REQUEST) {
            try {
                ArrayList<String> images = ImageRouteInterface.getInstance().getPickedImages(resultCode, data);
                if (images != null && images.size() >= 1) {
                    Uri photoUri = null;
                    String path = images.get(0);
                    // Only the first picked image is used. content: paths are completed through
                    // MediaStoreUtil, and plain file paths are turned into a Uri by FileHelper.
                    if (path.startsWith("content:")) {
                        String uriPath = MediaStoreUtil.completeContentUri(path);
                        photoUri = Uri.parse(uriPath);
                    } else {
                        File photoFile = new File(path);
                        photoUri = FileHelper.getUriForFile(this, photoFile);
                    }
                    if (mScanTopView != null) {
                        mScanTopView.onPictureSelected(photoUri);
                    }

                }
            } catch (Exception e) {
                Logger5.log(TAG, e.toString());
            }
        }
    }

    /**
     * Runs on the UI thread from onPreviewFrameShow. The region is computed once from the camera
     * and surface size, cached in scanRect, then applied to the service on every call.
     */
    private void initScanRect() {
        if (isDestroyed()) {
            return;
        }
        mScanTopView.onStartScan();
        if (scanRect == null) {
            scanRect = mScanTopView.getScanRect(bqcScanService.getCamera(),mSurfaceView.getWidth(),mSurfaceView.getHeight());
            mScanTopView.getCropWidth();
        }
        bqcScanService.setScanRegion(scanRect);
    }

    /**
     * 是否发送广播
     */
    public boolean isSendBroadCaster() {
        // True only for a non-empty action; both null and "" mean the result goes back through
        // setResult.
        return !TextUtils.isEmpty(mBroadcasterAction);
    }

    /**
     * An "action" extra wins even when its value is null or empty, and then the data URI is not
     * consulted; the URI's query parameter is used only when it is non-empty.
     */
    private void initParams() {
        Intent intent = getIntent();
        if (intent == null) {
            return;
        }
        if (intent.hasExtra("action")) {
            mBroadcasterAction = intent.getStringExtra("action");
            return;
        }
        if (intent.getData() != null) {
            String action = intent.getData().getQueryParameter("action");
            if (!TextUtils.isEmpty(action)) {
                mBroadcasterAction = action;
            }
        }
    }

    private void registerBackPressedCallbacks() {
        // Sends the cancel broadcast and a tracking event, then disables itself before dispatching
        // back again, so the next handler or the default back behaviour runs instead of this
        // callback in a loop.
        OnBackPressedCallback onBackPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                QrScanActivity.this.sendBroadCasterIntentByCancel();
                BusinessTrackInterface.getInstance().onClickEvent(getPageInfo(), "scancancel", null);
                setEnabled(false);
                QrScanActivity.this.getOnBackPressedDispatcher().onBackPressed();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, onBackPressedCallback);
    }

    @Override
    public PageTrackInfo getPageInfo() {
        // Created lazily under the page name "Scan", with behavior, delayed-resume and exposure
        // tracking switched off.
        if (mPageTrackInfo == null) {
            mPageTrackInfo = new PageTrackInfo("Scan");
            mPageTrackInfo.setEnableBehavix(false);
            mPageTrackInfo.setEnableDelayOnResume(false);
            mPageTrackInfo.setEnableExpoTrack(false);
        }
        return mPageTrackInfo;
    }
}
