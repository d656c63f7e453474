package com.alibaba.im.common.oss;

import android.content.Context;
import android.widget.Toast;

import com.galnetra.android.app.R;

import unnamed.FileSizeUtil;
import unnamed.ToastHelper;

/**
 * One step of a cloud-file flow (prepare, upload, save ...). A step that succeeds hands the request
 * to the next step, mFlowHandler; the helpers below close the request's loading dialog and tell
 * the user how a step ended.
 */
public abstract class FlowHandler {

    protected FlowHandler mFlowHandler;

    public abstract void handle(Request request);

    /** The step that runs after this one succeeds. */
    public FlowHandler setNextHandler(FlowHandler next) {
        mFlowHandler = next;
        return next;
    }

    public void dismissDialog(Request request) {
        if (request != null && request.getIViewStatus() != null) {
            request.getIViewStatus().dismissLoadingDialog();
        }
    }

    public void showToast(Request request, int resId) {
        Context context = request != null ? request.getContext() : null;
        if (context != null) {
            ToastHelper.showToast(context, resId, Toast.LENGTH_SHORT);
        }
    }

    /** The file is over the largest size the chat sends (maxSize bytes). */
    public void toastFileTooLarge(Request request, long maxSize) {
        Context context = request != null ? request.getContext() : null;
        if (context != null) {
            ToastHelper.showToast(context, context.getString(R.string.alicloud_driver_file_oversize)
                    + " (" + FileSizeUtil.formatFileSize(maxSize) + ")", Toast.LENGTH_SHORT);
        }
    }

    public void onSaveSuccess(Request request) {
        showToast(request, R.string.common_success);
    }

    public void onSaveFailed(Request request, String message) {
        Context context = request != null ? request.getContext() : null;
        if (context != null) {
            ToastHelper.showToast(context, message, Toast.LENGTH_SHORT);
        }
    }
}
