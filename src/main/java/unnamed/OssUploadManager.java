/*
 * Uploads local files to OSS with the temporary credentials held in an OssToken. Two methods take
 * a token the caller already has and pass it straight to an OssHandler. uploadMediaFile first asks
 * an MTOP API for a token and upload directory on the network queue, then uploads from the success
 * callback. Each handler is created per upload and initialised before upload is called. The static
 * useHttps flag is read by buildEndpointUrl, so changing it affects later uploads from every
 * instance.
 */
package unnamed;

import android.alibaba.support.fs2.oss.OssHandler;
import android.alibaba.support.fs2.oss.OssToken;
import android.alibaba.support.fs2.oss.OssTokenInfo;
import android.alibaba.support.fs2.oss.UploaderListener;
import android.alibaba.thallo.file.transport.FileTransportItem;
import android.content.Context;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Error;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;
import android.text.TextUtils;

import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;
import com.alibaba.intl.mediastore.MediaStoreUtil;

import java.io.File;

public class OssUploadManager {
    /**
     * A mutable global read on every buildEndpointUrl call; when false, endpoints are passed on
     * exactly as the token gives them.
     */
    public static boolean useHttps = true;

    public static OssUploadManager getInstance(){
        return SingletonHolder.getInstance();
    }

    public OssUploadManager() {

    }

    public final String buildEndpointUrl(OssToken token) {
        String temp = token.endPoint;
        if (useHttps && !temp.startsWith("http")) {
            temp = "https://" + temp;
        }
        return temp;
    }

    public void uploadViaTokenHandler(Context context, OssToken token, final String sourcePath, String targetPath, UploaderListener listener) {
        // A null token ends the call without notifying the listener, so the caller gets no
        // callback at all.
        if (token == null) return;
        // OssTokenHandler takes the endpoint as its last argument, while OssTempFileUploader below
        // takes it second, so keep the argument order straight when editing either call.
        OssHandler handler = new OssTokenHandler(context, token.bucket, token.accessKeyId, token.accessKeySecret, token.securityToken, buildEndpointUrl(token));
        handler.init();
        handler.upload(sourcePath, targetPath, listener);

    }

    public void uploadViaEndpointHandler(Context context, OssToken token, final String sourcePath, String targetPath, UploaderListener listener) {
        if (token == null) return;
        OssHandler handler = new OssTempFileUploader(context, buildEndpointUrl(token), token.bucket, token.accessKeyId, token.accessKeySecret, token.securityToken);
        handler.init();
        handler.upload(sourcePath, targetPath, listener);
    }

    public void uploadMediaFile(final Context context, final String scene, final String relPath, final UploaderListener listener) {
        if (!MediaStoreUtil.isFilePathExists(relPath)) {
            return;
        }
        // The transport item is looked up on the calling thread before the job runs. The success
        // callback later reads its target path and file name.
        final FileTransportItem item = FileTransportManager.getInstance().getTransportItem(relPath);
        TaskFactory.forJob(new Job<OssTokenInfo>() {
            @Override
            public OssTokenInfo doJob() throws Exception {
                // The token request runs synchronously inside the job. A null response or a code
                // other than 200 returns null, and the success callback reports that as "fail".
                // Exceptions are rethrown out of doJob.
                String ossTokenApi = "mtop.alibaba.intl.common.file.generateOssToken";
                MtopRequestWrapper wrapper = MtopRequestWrapper.build(ossTokenApi, "1.0", "POST");
                wrapper.addRequestParameters("scene", scene);
                try {
                    MtopResponseWrapper responseWrapper = MtopClient.syncRequest(wrapper, MtopResponseWrapper.class);
                    if (responseWrapper != null && responseWrapper.getResponseCode() == 200) {
                        return responseWrapper.parseResponseDataAsObject(OssTokenInfo.class);
                    }
                } catch (Exception e) {
                    throw e;
                }
                return null;
            }
        }).success(new Success<OssTokenInfo>() {
            @Override
            public void result(OssTokenInfo data) {
                // Three checks run in order: no data, no STS token, then no upload directory. Each
                // one reports its own message and stops before any handler is built.
                if (data == null) {
                    listener.onUploadFail("fail");
                    return;
                }
                OssToken token = data.ossStsToken;
                if (token == null) {
                    listener.onUploadFail("ossToken is null");
                    return;
                }

                String uploadDir = data.uploadFileDir;
                if (TextUtils.isEmpty(uploadDir)) {
                    listener.onUploadFail("upload dir is null");
                    return;
                }

                // Unlike the two direct methods, this path passes token.endPoint raw, without
                // buildEndpointUrl, so useHttps has no effect here.
                OssHandler handler = new OssUploader(context, token.endPoint, token.bucket, token.accessKeyId, token.accessKeySecret, token.securityToken);
                handler.init();
                // The first argument is the object name, built as upload dir, File.separator, the
                // MD5 of the item's target path, a dot and the file name's extension. With dir "d"
                // and extension "jpg" on Unix, that gives "d/<md5>.jpg". The second argument is
                // the item's target path.
                handler.upload(uploadDir + File.separator + Md5Utils.md5OfPath(item.getItemTargetPath()) + "." + FileExtensionUtils.getExtension(item.getFileName()), item.getItemTargetPath(), listener);
            }
        }).error(new Error() {
            @Override
            public void error(Exception e) {
                listener.onUploadFail(e.toString());
            }
        }).execute(ExecutorHolder.getNetworkQueue());
    }

    /**
     * INSTANCE is created when this holder class is first initialised. The public constructor
     * still allows other instances to be made.
     */
    public static class SingletonHolder {
        public static final OssUploadManager INSTANCE = new OssUploadManager();

        public static OssUploadManager getInstance(){
            return INSTANCE;
        }
    }
}
