/*
 * Uploads a local file path or content URI to the configured OSS bucket under the key uid, without
 * blocking the caller. Progress is reported to the listener as a percentage. Success is reported
 * as a presigned public URL, and failure as a message. The client field from BaseUploader must be
 * set before upload is called.
 */
package unnamed;

import android.alibaba.support.fs2.oss.UploaderListener;
import android.content.Context;
import android.net.Uri;

import com.alibaba.intl.mediastore.MediaStoreUtil;
import com.alibaba.sdk.android.oss.ClientException;
import com.alibaba.sdk.android.oss.ServiceException;
import com.alibaba.sdk.android.oss.callback.OSSCompletedCallback;
import com.alibaba.sdk.android.oss.callback.OSSProgressCallback;
import com.alibaba.sdk.android.oss.model.PutObjectRequest;
import com.alibaba.sdk.android.oss.model.PutObjectResult;

/**
 * Description:上传器封装
 */

public class OssUploader extends BaseUploader {

    public OssUploader(Context context, String endPoint, String bucket, String tokenRefreshUrl, String pfxToken, String pfxSts) {
        super(context, endPoint, bucket, tokenRefreshUrl, pfxToken, pfxSts);
    }

    @Override
    public void upload(String uid, String net, UploaderListener uploadListener) {
        if (client == null) {
            throw new RuntimeException("You should call OssHandler#init() first!");
        }
        // A missing path returns without any listener callback, so callers get no success or
        // failure signal for it.
        if (!MediaStoreUtil.isFilePathExists(net)){
            return;
        }
        PutObjectRequest put;
        // Content URIs are uploaded from a parsed Uri; anything else is passed on as a file path.
        if(MediaStoreUtil.isContentUri(net)) {
            put = new PutObjectRequest(bucket, uid, Uri.parse(net));
        }else {
            put = new PutObjectRequest(bucket, uid, net);
        }
        put.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                if (uploadListener != null) {
                    // For example, 512 of 2048 bytes gives 0.25 * 100, which is reported as 25.
                    uploadListener.onProgress((int) (currentSize/(float)totalSize*100));
                }
            }
        });
        client.asyncPutObject(put, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                if (uploadListener != null && request != null) {
                    // The URL is built from the bucket and object key carried by the finished
                    // request.
                    uploadListener.onUploadSuccess(client.presignPublicObjectURL(request.getBucketName(), request.getObjectKey()));
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                if (uploadListener != null) {
                    // A client exception's message is preferred; otherwise the text is "Upload
                    // Error:" followed by the service exception's message, or by nothing.
                    uploadListener.onUploadFail(clientExcepion != null ? clientExcepion.getMessage(): "Upload Error:" + (serviceException != null ? serviceException.getMessage() : ""));
                }
            }
        });
    }
}
