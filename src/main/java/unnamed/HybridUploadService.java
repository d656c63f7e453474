package unnamed;

import android.taobao.windvane.jsbridge.WVCallBackContext;
import android.taobao.windvane.jsbridge.WVResult;
import android.taobao.windvane.jsbridge.api.WVCamera;
import android.taobao.windvane.jsbridge.api.WVUploadService;

/**
 * Upload service of the camera bridge. The app's uploader has no server here: the picture stays
 * local and the page gets its local address and path back.
 */
public class HybridUploadService extends WVUploadService {
    @Override
    public void doUpload(WVCamera.UploadParams params, WVCallBackContext callback) {
        if (callback == null || params == null) {
            return;
        }
        WVResult result = new WVResult();
        result.setSuccess();
        result.addData("url", params.localUrl);
        result.addData("localPath", params.filePath);
        callback.success(result);
    }
}
