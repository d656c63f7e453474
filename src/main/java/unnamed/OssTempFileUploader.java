/*
 * Uploads a local file path or content URI to an OSS bucket asynchronously and reports progress,
 * the public URL or an error message to an optional listener. The client and bucket name come from
 * the base class, and the client must be set before upload is called. On failure a plain file path
 * is deleted, while a content URI is left untouched.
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

import java.io.File;

public class OssTempFileUploader extends BaseUploader {

    public OssTempFileUploader(Context context,
                        String endpoint,
                        String bucketName,
                        String accessKeyId,
                        String accessKeySecret,
                        String stsToken) {
        super(context, endpoint, bucketName, accessKeyId, accessKeySecret, stsToken);
    }

    @Override
    public void upload(String objectKey, String filePath, final UploaderListener listener) {
        // Unlike a missing file, a null client throws instead of being reported through the
        // listener.
        if (null == ossClient) {
            throw new RuntimeException("You should call OssHandler#init() first!");
        }

        // A missing path is reported to the listener and nothing is uploaded or deleted.
        if (!MediaStoreUtil.isFilePathExists(filePath)) {
            if (listener != null) {
                listener.onUploadFail("FilePathNotExists=" + filePath);
            }
            return;
        }
        PutObjectRequest request;
        // Content URIs are passed to the request as a Uri; any other string is used as a
        // filesystem path.
        if (MediaStoreUtil.isContentUri(filePath)) {
            request = new PutObjectRequest(bucketName, objectKey, Uri.parse(filePath));
        } else {
            request = new PutObjectRequest(bucketName, objectKey, filePath);
        }
        request.setProgressCallback(new OSSProgressCallback<PutObjectRequest>() {
            @Override
            public void onProgress(PutObjectRequest request, long currentSize, long totalSize) {
                if (listener != null) {
                    // Float division keeps the fraction, e.g. 512 of 2048 bytes gives 0.25 and
                    // then 25. A totalSize of 0 gives Infinity or NaN, which the int cast turns
                    // into Integer.MAX_VALUE or 0.
                    int percent = (int)((currentSize / (float) totalSize) * 100);
                    listener.onProgress(percent);
                }
            }
        });
        ossClient.asyncPutObject(request, new OSSCompletedCallback<PutObjectRequest, PutObjectResult>() {
            @Override
            public void onSuccess(PutObjectRequest request, PutObjectResult result) {
                if (listener != null) {
                    // Success is reported only when the callback supplies a request. The listener
                    // receives the public URL of the request's bucket and object key.
                    if (request != null) {
                        listener.onUploadSuccess(ossClient.presignPublicObjectURL(request.getBucketName(), request.getObjectKey()));
                    }
                }
            }

            @Override
            public void onFailure(PutObjectRequest request, ClientException clientExcepion, ServiceException serviceException) {
                if (listener != null) {
                    // Each part falls back to a placeholder when its object is null, e.g. a
                    // client-only failure yields
                    // BucketName=b,ClientErr=msg,ServiceErr=NoServiceError.
                    String errMsg = "BucketName=" + ((request != null) ? request.getBucketName() : "");
                    errMsg += ",ClientErr=" + ((clientExcepion != null) ? clientExcepion.getMessage() : "NoClientError");
                    errMsg += ",ServiceErr=" + ((serviceException != null) ? serviceException.getMessage() : "NoServiceError");
                    listener.onUploadFail(errMsg);
                }
                // Plain paths are deleted only here, after a failure; a successful upload leaves
                // the file in place.
                if (!MediaStoreUtil.isContentUri(filePath)) {
                    removeTempFile(OssTempFileUploader.this, new File(filePath));
                }
            }
        });
    }

    /**
     * Static entry point that calls the given uploader's deleteFile.
     */
    public static void removeTempFile(OssTempFileUploader uploader, File file) {
        uploader.deleteFile(file);
    }

    public final void deleteFile(File file) {
        try {
            // A null or already-missing file is skipped, and the result of delete and any
            // exception are ignored, so removal is best effort.
            if (null != file && file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
        }
    }
}
