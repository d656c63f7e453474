/*
 * Bridges a UC-based hybrid web view's page callbacks to native dialogs, logging and runtime
 * permissions. JavaScript alert and confirm calls and geolocation prompts are shown as
 * ConfirmDialog instances built on the resolved context, and each dialog's buttons or cancel
 * listener answer the page's result or callback object. Console messages that the base class
 * leaves unhandled are mapped to real-time log levels and tagged with the view's id. Camera and
 * microphone requests are filtered by origin and resource, then passed to the hosting
 * ParentBaseActivity's permission check, whose outcome grants or denies the page. Before any
 * dialog is built, isContextInvalid rejects a missing, destroyed or finishing activity.
 */
package unnamed;

import android.alibaba.support.base.activity.ParentBaseActivity;
import android.alibaba.support.base.dialog.ConfirmDialog;
import android.alibaba.support.base.listener.OnPermissionResultListener;
import android.alibaba.support.hybird.view.HybridWebView;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.taobao.windvane.extra.uc.WVUCWebView;
import android.webkit.ConsoleMessage;

import androidx.annotation.Nullable;

import com.galnetra.android.app.R;
import com.alibaba.android.intl.hybrid.hybridreallog.HybridRealTimeLogLevel;
import com.alibaba.android.intl.hybrid.interfaces.IHybridWebViewBase;
import com.uc.webview.export.GeolocationPermissions;
import com.uc.webview.export.JsResult;
import com.uc.webview.export.PermissionRequest;
import com.uc.webview.export.WebView;

import java.util.ArrayList;
import java.util.List;

public class HybridWebChromeClient extends BaseChromeClient {
    /**
     * Tag for both the WVLog calls and the logByTag calls in this class.
     */
    public static final String TAG = "HybridWebChromeClient";

    /**
     * Hands the context to the base class; every dialog and resource lookup here goes through
     * getContext rather than using it directly.
     */
    public HybridWebChromeClient(Context context) {
        super(context);
    }

    /**
     * 获取当前context是否无效(Activity是否已销毁或正在结束)
     */
    @SuppressLint("NewApi")
    public final boolean isContextInvalid(){
        // A null context counts as invalid. A non-Activity context, such as an application
        // context, is always treated as valid, because only an Activity is checked for being
        // destroyed or finishing.
        Context context = getContext();
        if (context == null) {
            return true;
        }

        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            if (activity.isDestroyed() || activity.isFinishing()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Every dialog, string and resource lookup in this class goes through this method, so changing
     * it changes where all of them are created.
     */
    public Context getContext() {
        return ContextResolver.resolve(mContext);
    }

    @Nullable
    @Override
    public Bitmap getDefaultVideoPoster() {
        // The md_transparent drawable is decoded only when the base class supplies no poster, so
        // the video element gets that placeholder instead of null.
        Bitmap defaultPoster = super.getDefaultVideoPoster();
        if(defaultPoster == null){
            defaultPoster = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.md_transparent);
        }

        return defaultPoster;
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        // Only messages the base class did not handle are logged here, and the base result is
        // returned unchanged either way.
        boolean handled = super.onConsoleMessage(consoleMessage);
        if (!handled) {
            HybridRealTimeLogLevel hybridRealTimeLogLevel;
            // DEBUG, ERROR and WARNING map to their matching levels; every other level, such as
            // LOG or TIP, falls to Verbose.
            switch (consoleMessage.messageLevel()) {
                case DEBUG: {
                    hybridRealTimeLogLevel = HybridRealTimeLogLevel.Debug;
                } break;
                case ERROR: {
                    hybridRealTimeLogLevel = HybridRealTimeLogLevel.Error;
                } break;
                case WARNING: {
                    hybridRealTimeLogLevel = HybridRealTimeLogLevel.Warn;
                } break;
                default: {
                    hybridRealTimeLogLevel = HybridRealTimeLogLevel.Verbose;
                } break;
            }

            HybridRealTimeLogger.logByWebViewId(
                    hybridRealTimeLogLevel,
                    mWebView instanceof IHybridWebViewBase ? ((IHybridWebViewBase) mWebView).getWebViewId() : "",
                    String.format("onConsoleMessage: %s at %s: %s",
                            consoleMessage.message(),
                            consoleMessage.sourceId(),
                            String.valueOf(consoleMessage.lineNumber()))
            );
        }
        return handled;
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(final String origin,  final GeolocationPermissions.Callback callback) {
        // With no usable context, the method returns without showing a dialog and without invoking
        // the callback.
        if(isContextInvalid()){
            return;
        }

        ConfirmDialog dialog = new ConfirmDialog(getContext());
        dialog.setContentText("Location is required by " + origin);
        dialog.setConfirmText(getContext().getString(android.R.string.ok));
        dialog.setCancelText(getContext().getString(android.R.string.cancel));
        dialog.setOnDialogClickListener(new ConfirmDialog.OnDialogClickListener() {
            @Override
            public void onDialogClick(int index) {
                // Both answers pass false as the third argument, so the choice applies to this
                // prompt only and is not retained for the origin.
                if (index == DialogInterface.BUTTON_POSITIVE) {
                    callback.invoke(origin, true, false);
                } else if (index == DialogInterface.BUTTON_NEGATIVE) {
                    callback.invoke(origin, false, false);
                }
            }
        });
        // Closing the dialog without pressing a button counts as a refusal for the origin.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                callback.invoke(origin, false, false);
            }
        });
        dialog.show();
    }

    @Override
    public boolean onJsAlert(WebView webView, String s, String s1, final JsResult jsResult) {
        // A destroyed view reports the alert as handled without confirming or cancelling jsResult.
        if (webView == null || webView.isDestroied()) {
            WVLog.d(TAG, "cannot call [onJsAlert], for webview has been destroyed");
            return true;
        }

        // When the page's own activity is finishing, the alert is confirmed at once and no dialog
        // is shown. This check uses the view's context, while isContextInvalid below checks the
        // client's resolved context.
        if (webView instanceof WVUCWebView) {
            Context context = ((WVUCWebView) webView)._getContext();
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                jsResult.confirm();
                return true;
            }
        }

        // Returning false leaves the alert to the web view's default handling.
        if(isContextInvalid()){
            return false;
        }

        // Any failure while building or showing the dialog is logged and the alert is confirmed,
        // so jsResult is still answered.
        try{
            ConfirmDialog dialog = new ConfirmDialog(getContext());
            dialog.setContentText(s1);
            dialog.setConfirmText(getContext().getString(android.R.string.ok));
            dialog.setCancelText(null);
            dialog.setOnDialogClickListener(new ConfirmDialog.OnDialogClickListener() {
                @Override
                public void onDialogClick(int index) {
                    // Only the positive index confirms; closing the dialog is answered by the
                    // cancel listener below, which cancels.
                    if (index == DialogInterface.BUTTON_POSITIVE) {
                        jsResult.confirm();
                    }
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    jsResult.cancel();
                }
            });
            dialog.show();
        } catch (Throwable e) {
            WVLog.d(TAG, e.getMessage());
            jsResult.confirm();
        }

        return true;
    }

    @Override
    public boolean onJsConfirm(WebView webView, String s, String s1, final JsResult jsResult) {
        if (webView == null || webView.isDestroied()) {
            WVLog.d(TAG, "cannot call [onJsConfirm], for webview has been destroyed");
            return true;
        }

        // These are the same early exits as onJsAlert; a finishing activity here makes the page's
        // confirm() read true, because jsResult.confirm is used.
        if (webView instanceof WVUCWebView) {
            Context context = ((WVUCWebView) webView)._getContext();
            if (context instanceof Activity && ((Activity) context).isFinishing()) {
                jsResult.confirm();
                return true;
            }
        }

        if(isContextInvalid()){
            return false;
        }

        // Unlike onJsAlert, a failure here cancels, so the page's confirm() reads false.
        try {
            ConfirmDialog dialog = new ConfirmDialog(getContext());
            dialog.setContentText(s1);
            dialog.setConfirmText(getContext().getString(android.R.string.ok));
            dialog.setCancelText(getContext().getString(android.R.string.cancel));
            dialog.setOnDialogClickListener(new ConfirmDialog.OnDialogClickListener() {
                @Override
                public void onDialogClick(int index) {
                    // Positive maps to true and negative to false in the page; any other index is
                    // ignored by this listener.
                    if (index == DialogInterface.BUTTON_POSITIVE) {
                        jsResult.confirm();
                    } else if (index == DialogInterface.BUTTON_NEGATIVE) {
                        jsResult.cancel();
                    }
                }
            });
            dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    jsResult.cancel();
                }
            });
            dialog.show();
        } catch (Throwable e) {
            WVLog.d(TAG, e.getMessage());
            jsResult.cancel();
        }

        return true;
    }

    @Override
    public void onPermissionRequest(final PermissionRequest request) {
        // With no usable context, the request is denied at once instead of being left pending.
        if (isContextInvalid()) {
            request.deny();
            return;
        }

        // A null origin becomes an empty string, which is what the origin checks and the log lines
        // below receive.
        final String capturedOrigin;
        if (request.getOrigin() != null) {
            capturedOrigin = request.getOrigin().toString();
        } else {
            capturedOrigin = "";
        }

        boolean isOpenByThirdPartyUrl = false;
        if (mWebView instanceof HybridWebView) {
            isOpenByThirdPartyUrl = ((HybridWebView) mWebView).isOpenByThirdPartyPaymentUrl();
        }

        // The request continues only if isBlockedUrl or isWhitelistedUrl reports the origin, or
        // the view was opened by a third-party payment URL; otherwise it is denied before any
        // resource is examined.
        if (!WebUrlUtils.isBlockedUrl(capturedOrigin)
                && !WebUrlUtils.isWhitelistedUrl(capturedOrigin)
                && !isOpenByThirdPartyUrl) {
            // deny untrusted origins
            HybridRealTimeLogger.logByTag(
                    HybridRealTimeLogLevel.Debug,
                    TAG,
                    "onPermissionRequest denied for untrusted origin: " + capturedOrigin
            );
            request.deny();
            return;
        }

        String[] resources = request.getResources();
        List<String> capturedWebResources = new ArrayList<>();
        List<String> permissions = new ArrayList<>();

        // Only video and audio capture are kept, each paired with its runtime permission. For
        // {VIDEO_CAPTURE, PROTECTED_MEDIA_ID}, the lists become {CAMERA} and {VIDEO_CAPTURE}, and
        // the other resource is never granted. A repeated resource adds its permission twice.
        for (String resource : resources) {
            if ("android.webkit.resource.VIDEO_CAPTURE".equals(resource)) {
                permissions.add(android.Manifest.permission.CAMERA);
                capturedWebResources.add(resource);
            } else if ("android.webkit.resource.AUDIO_CAPTURE".equals(resource)) {
                permissions.add(android.Manifest.permission.RECORD_AUDIO);
                capturedWebResources.add(resource);
            }
        }

        if (capturedWebResources.isEmpty()) {
            HybridRealTimeLogger.logByTag(
                    HybridRealTimeLogLevel.Debug,
                    TAG,
                    "onPermissionRequest denied, no supported resources requested"
            );
            request.deny();
            return;
        }

        Context context = getContext();
        // Runtime permissions are requested through ParentBaseActivity.checkPermission, so any
        // other context type leads to a denial.
        if (!(context instanceof ParentBaseActivity)) {
            HybridRealTimeLogger.logByTag(
                    HybridRealTimeLogLevel.Debug,
                    TAG,
                    "onPermissionRequest denied, context is not ParentBaseActivity"
            );
            request.deny();
            return;
        }

        // These effectively final arrays are captured by the listener. onSucceed grants exactly
        // the supported subset, not the page's full resource list.
        String[] capturedPermissions = permissions.toArray(new String[0]);
        String[] finalCapturedWebResources = capturedWebResources.toArray(new String[0]);

        ParentBaseActivity activity = (ParentBaseActivity) context;
        HybridRealTimeLogger.logByTag(
                HybridRealTimeLogLevel.Debug,
                TAG,
                "onPermissionRequest requesting permissions for origin: " + capturedOrigin
        );
        // Both a refusal and a "don't ask again" refusal deny the page; only onSucceed grants, and
        // each path answers the request once.
        activity.checkPermission(new OnPermissionResultListener() {
            @Override
            public void onFailed(String[] grantResults) {
                HybridRealTimeLogger.logByTag(
                        HybridRealTimeLogLevel.Debug,
                        TAG,
                        "onPermissionRequest denied by user for origin: " + capturedOrigin
                );
                request.deny();
            }

            @Override
            public void onNotAskAgain(String[] grantResults) {
                HybridRealTimeLogger.logByTag(
                        HybridRealTimeLogLevel.Debug,
                        TAG,
                        "onPermissionRequest not ask again for origin: " + capturedOrigin
                );
                request.deny();
            }

            @Override
            public void onSucceed(String[] grantResults) {
                HybridRealTimeLogger.logByTag(
                        HybridRealTimeLogLevel.Debug,
                        TAG,
                        "onPermissionRequest granted for origin: " + capturedOrigin
                );
                request.grant(finalCapturedWebResources);
            }
        }, capturedPermissions);
    }
}
