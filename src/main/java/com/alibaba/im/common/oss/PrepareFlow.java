/*
 * Asks the server to prepare a file send and decides whether the request moves on to the next
 * handler in the flow chain. handle checks its arguments, then on the network queue derives the
 * md5 file name, builds the scene, calls prepareSendFileWithGroup, and stores the OSS token and
 * prepare info on the request. Progress is reported at the start, midpoint and end of the range
 * set by setProgressInterval. A missing result or an exception ends the send with an error
 * callback and OssTrack.prepareFail; otherwise handlePrepareSuccess checks cloud space, maximum
 * size and existence before passing the request on. It also sets request.sentTimeBefore, which
 * OssTrack uses for completion cost times.
 */
package com.alibaba.im.common.oss;

import android.alibaba.track.base.model.TrackMap;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Success;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import com.galnetra.android.app.R;
import com.alibaba.im.common.api.BizChatDocuments;
import com.alibaba.im.common.model.cloud.BasePrepareInfo;
import com.alibaba.im.common.model.cloud.ImOssError;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import unnamed.ExecutorHolder;

public class PrepareFlow extends FlowHandler {

    /**
     * Progress range reported to the send callback; both stay 0 until setProgressInterval is
     * called.
     */
    private int mProgressEnd;
    private int mProgressStart;

    @Override
    public void handle(final Request request) {
        ImLog.tlogMsg("FlowHandler","PrepareFlow begin");
        // Bad arguments throw in debug builds; in release builds a flags-only event is reported
        // and the send stops without any callback.
        if (request == null || request.file == null) {
            if (ImLog.debug()) {
                throw new IllegalArgumentException("PrepareFlow request null or request.scene null or request.file null");
            } else {
                ImUtils.monitorUT("OssPrepareFlow", new TrackMap("case", "flowArgsError")
                        .addMap("request", request != null)
                        .addMap("requestScene", request != null && request.scene != null)
                        .addMap("requestFile", request != null && request.file != null));
                return;
            }
        }

        // Everything inside runs off the calling thread on the network queue, and its return value
        // feeds the success callback below.
        TaskFactory.forJob(() -> {
            if (request.getSendCallback() != null) {
                request.getSendCallback().onProgress(mProgressStart);
            }
            // Baseline for the completion event's costTime; it is set before the network call so
            // prepare time is included.
            request.sentTimeBefore = SystemClock.elapsedRealtime();
            String fileMd5Name = request.getMd5FileName();
            // With no stored name, it defaults to "<md5>.<ext>", e.g. md5 "ab12" and ext "pdf"
            // give "ab12.pdf", and is saved so later steps reuse it.
            if (TextUtils.isEmpty(fileMd5Name)) {
                fileMd5Name = request.md5 + "." + request.getFileExt();
                request.setMd5FileName(fileMd5Name);
            }

            request.scene = SendAssetManager.buildScene(request.getSelfAliId(), request.getTargetAliId(),
                    request.getCId());
            BasePrepareInfo prepareInfo = BizChatDocuments.getInstance()
                    .prepareSendFileWithGroup(request.getSelfAliId(), fileMd5Name, request.scene);
            // The token is null when either the prepare info or its result is null; prepare info
            // is still stored so later steps see exactly what came back.
            if (prepareInfo == null) {
                OssTrack.prepareInfoError(request);
            }
            request.mOssToken = (prepareInfo == null || prepareInfo.result == null) ? null :
                    prepareInfo.result.ossStsToken;
            request.basePrepareInfo = prepareInfo;
            if (request.getSendCallback() != null) {
                // Integer midpoint of the range, e.g. 5 and 10 give 7.
                request.getSendCallback().onProgress((mProgressStart + mProgressEnd) / 2);
            }
            return prepareInfo;
        }).success(new Success<BasePrepareInfo>() {
            @Override
            public void result(BasePrepareInfo basePrepareInfo) {
                // A response without a result is treated as failure with error code 4, the same
                // code used for exceptions below.
                if (basePrepareInfo == null || basePrepareInfo.result == null) {
                    dismissDialog(request);
                    showToast(request, R.string.alicloud_driver_file_upload_fail);
                    if (request.getSendCallback() != null) {
                        request.getSendCallback().onError(new ImOssError(4, "prepare_result_error"));
                    }
                    OssTrack.prepareFail(request, "params is null");
                } else {
                    handlePrepareSuccess(request, basePrepareInfo);
                }
            }
        }).error(new android.nirvana.core.async.contracts.Error() {
            @Override
            public void error(Exception e) {
                // The toast falls back to a generic message when the exception has none; the
                // callback and tracking still receive the raw message, which may be null.
                dismissDialog(request);
                if (request.getContext() != null) {
                    if (TextUtils.isEmpty(e.getMessage())) {
                        onSaveFailed(request, request.getContext().getString(R.string.im_file_send_common_failed));
                    } else {
                        onSaveFailed(request, e.getMessage());
                    }
                }
                if (request.getSendCallback() != null) {
                    request.getSendCallback().onError(new ImOssError(4, e.getMessage()));
                }
                OssTrack.prepareFail(request, e.getMessage());
            }
        }).fire(ExecutorHolder.getNetworkQueue());
    }

    @VisibleForTesting
    public void handlePrepareSuccess(@NonNull Request request, @NonNull BasePrepareInfo basePrepareInfo) {
        if (request.getSendCallback() != null) {
            request.getSendCallback().onProgress(mProgressEnd);
        }
        if (request.file.length() > basePrepareInfo.result.remainingPersonCloudDiskTotalSize) {
            dismissDialog(request);
            showToast(request, R.string.alicloud_driver_file_cloud_size_overflow);
            if (request.getSendCallback() != null) {
                request.getSendCallback().onError(new ImOssError(5, "no_enough_space"));
            }
            OssTrack.spaceNotEnough(request);
        } else if (request.file.length() > basePrepareInfo.result.allowSendFileMaxSize) {
            dismissDialog(request);
            toastFileTooLarge(request, basePrepareInfo.result.allowSendFileMaxSize);
            if (request.getSendCallback() != null) {
                request.getSendCallback().onError(new ImOssError(6, "exceed_max_size"));
            }
            OssTrack.fileTooLarge(request);
        } else if (basePrepareInfo.result.fileIsExist) {
            // The existence flag is set before handing on, so the next handler sees it when it
            // runs.
            dismissDialog(request);
            // 秒传
            request.isFileExist = true;
            mFlowHandler.handle(request);
            OssTrack.prepareFileExist(request);
        } else {
            mFlowHandler.handle(request);
            OssTrack.prepareSuccess(request);
        }
    }

    /**
     * Must be called before handle for progress to cover a non-zero range.
     */
    public void setProgressInterval(int startProgress, int endProgress) {
        mProgressStart = startProgress;
        mProgressEnd = endProgress;
    }
}
