// Stand-in for WindVane's camera plugin (android.taobao.windvane.jsbridge.api.WVCamera): the upload
// parameters the page sends and the registered upload service class. There is no camera engine in
// the stand-in itself; the app's own camera plugin is registered in its place.
package android.taobao.windvane.jsbridge.api;

import android.taobao.windvane.jsbridge.WVApiPlugin;
import android.taobao.windvane.jsbridge.WVCallBackContext;

import org.json.JSONArray;
import org.json.JSONObject;

public class WVCamera extends WVApiPlugin {
    private static volatile Class<? extends WVUploadService> uploadServiceClass;

    public static void registerUploadService(Class<? extends WVUploadService> cls) {
        uploadServiceClass = cls;
    }

    public static Class<? extends WVUploadService> getUploadServiceClass() {
        return uploadServiceClass;
    }

    /**
     * Accepts no action in this stub, so WVJsBridge answers every call to it with HY_NO_HANDLER.
     * WindVane's own camera plugin handles actions such as taking a photo.
     */
    @Override
    public boolean execute(String action, String params, WVCallBackContext callback) {
        return false;
    }

    public class UploadParams {
        public int type;
        public String mode;
        public String v;
        public String bizCode;
        public String extraData;
        public JSONObject extraInfo;
        public String identifier;
        public int maxSelect;
        public String mutipleSelection;
        public boolean needZoom;
        public boolean isLastPic;
        public boolean needLogin;
        public boolean needBase64;
        public boolean reducePermission;
        public String localUrl;
        public String filePath;
        public JSONArray images;

        public UploadParams() {
        }

        public UploadParams(UploadParams other) {
            if (other == null) {
                return;
            }
            type = other.type;
            mode = other.mode;
            v = other.v;
            bizCode = other.bizCode;
            extraData = other.extraData;
            extraInfo = other.extraInfo;
            identifier = other.identifier;
            maxSelect = other.maxSelect;
            mutipleSelection = other.mutipleSelection;
            needZoom = other.needZoom;
            isLastPic = other.isLastPic;
            needLogin = other.needLogin;
            needBase64 = other.needBase64;
            reducePermission = other.reducePermission;
            localUrl = other.localUrl;
            filePath = other.filePath;
            images = other.images;
        }
    }
}
