/*
 * Wraps ApiUpload calls for uploaded files: checking whether a file already exists, getting an
 * upload token, querying file URLs and fetching an image search result. Every method except the
 * image query uses the non-login API when sessionId is null or the text "null" in any case, and
 * the login API otherwise. A null or unsuccessful response raises RuntimeException. The "data"
 * part of the response JSON is then parsed with fastjson. One shared instance is reached through
 * getInstance.
 */
package unnamed;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.galnetra.android.common.api.ApiUpload;
import com.galnetra.android.common.inputmodel.ImgFeatSearchResultModel;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

public class OssFileService {

    public final ApiUpload apiUpload;

    public static class InstanceHolder {
        /**
         * The JVM creates INSTANCE during class initialization, the first time getInstance touches
         * the holder.
         */
        public static final OssFileService INSTANCE = new OssFileService();

        public static OssFileService getInstance() {
            return INSTANCE;
        }
    }

    public OssFileService() {
        // Each construction builds its own MtopFileUploadApi, and every request method goes
        // through it.
        apiUpload = new MtopFileUploadApi();
    }

    public static OssFileService getInstance() {
        return InstanceHolder.getInstance();
    }

    /**
     * Returns null when "data" is absent or exist equals "false". Any other value, including a
     * missing exist key, counts as existing, and the nested fileUrl object is then read.
     */
    @Nullable
    public FileUrlResult checkOssFileExist(String sessionId, String bucket, String id, String gpsLocation, String trackingId)
            throws Exception {

        MtopResponseWrapper mtopResponse;

        if (sessionId == null || "null".equalsIgnoreCase(sessionId)) {
            mtopResponse = apiUpload.isOssFileExistNonLogin(bucket, id, gpsLocation, trackingId);
        } else {
            mtopResponse = apiUpload.isOssFileExist(sessionId, bucket, id, gpsLocation, trackingId);
        }
        if (mtopResponse == null || !mtopResponse.isApiSuccess()) {
            throw new RuntimeException("isOssFileExist failed!");
        }
        String jsonString = mtopResponse.getDataAsJsonString();

        JSONObject jsonObject = JSON.parseObject(jsonString).getJSONObject("data");
        if (jsonObject != null) {
            String exist = jsonObject.getString("exist");
            if (!"false".equals(exist)) {
                JSONObject fileUrlJSONObject = jsonObject.getJSONObject("fileUrl");
                String fileUrl = fileUrlJSONObject.getString("fileUrl");
                String thumbnailUrl = fileUrlJSONObject.getString("thumbnailUrl");
                String previewUrl = fileUrlJSONObject.getString("previewUrl");

                // Null or empty URLs become "", so FileUrlResult gets no null fields from this
                // method.
                if (TextUtils.isEmpty(fileUrl)) fileUrl = "";
                if (TextUtils.isEmpty(thumbnailUrl)) thumbnailUrl = "";
                if (TextUtils.isEmpty(previewUrl)) previewUrl = "";

                return new FileUrlResult(fileUrl, thumbnailUrl, previewUrl);
            }
        }
        return null;
    }

    @NonNull
    public PreparedOssToken prepareOssToken(String sessionId) throws Exception {
        MtopResponseWrapper mtopResponse;
        if (sessionId == null || "null".equalsIgnoreCase(sessionId)) {
            mtopResponse = apiUpload.prepareOssTokenNonLogin();
        } else {
            mtopResponse = apiUpload.prepareOssTokenLogin(sessionId);
        }

        if (mtopResponse == null || !mtopResponse.isApiSuccess()) {
            throw new RuntimeException("prepareOssToken request failed!");
        }

        String jsonString = mtopResponse.getDataAsJsonString();
        // "data" is taken as raw JSON text and parsed a second time into PreparedOssToken. Empty
        // text throws instead of producing a blank token.
        String dataJSONStr = JSON.parseObject(jsonString).getString("data");

        if (TextUtils.isEmpty(dataJSONStr)) {
            throw new RuntimeException("prepareOssToken request failed: dataJSONStr is null!");
        }

        return JSON.parseObject(dataJSONStr, PreparedOssToken.class);
    }

    public FileUrlResult queryFileUrl(String sessionId, String bucket, String id, String gpsLocation, String trackingId) throws Exception {
        MtopResponseWrapper mtopResponse;
        if (sessionId == null || "null".equalsIgnoreCase(sessionId)) {
            mtopResponse = apiUpload.queryFileUrlNonLogin(bucket, id, gpsLocation, trackingId);
        } else {
            mtopResponse = apiUpload.queryFileUrl(sessionId, bucket, id, gpsLocation, trackingId);
        }

        if (mtopResponse == null || !mtopResponse.isApiSuccess()) {
            throw new RuntimeException("query file url failed!");
        }

        // parse response
        String jsonString = mtopResponse.getDataAsJsonString();
        // Unlike checkOssFileExist, a missing "data" object throws rather than returning null.
        JSONObject dataJSONStr = JSON.parseObject(jsonString).getJSONObject("data");
        if (dataJSONStr == null) {
            throw new RuntimeException("query file url failed: data is null!");
        }

        String fileUrl = dataJSONStr.getString("fileUrl");
        String thumbnailUrl = dataJSONStr.getString("thumbnailUrl");
        String previewUrl = dataJSONStr.getString("previewUrl");

        if (TextUtils.isEmpty(fileUrl)) fileUrl = "";
        if (TextUtils.isEmpty(thumbnailUrl)) thumbnailUrl = "";
        if (TextUtils.isEmpty(previewUrl)) previewUrl = "";

        return new FileUrlResult(fileUrl, thumbnailUrl, previewUrl);

    }

    public ImgFeatSearchResultModel queryImgFeatSearchResult(String keyToken) throws Exception {
        // Has no login variant. A response without data, or with null regions, throws
        // NullPointerException, so any returned model has regions set.
        MtopResponseWrapper mtopResponse = apiUpload.queryImgSearchResult(keyToken);
        ImgFeatSearchResultModel data = null;
        if (mtopResponse == null || !mtopResponse.isApiSuccess()) {
            throw new RuntimeException("query img feat failed!");
        } else {
            data = mtopResponse.parseResponseFromDataKeyAsObject("data", ImgFeatSearchResultModel.class);
            if (data == null || data.regions == null)
                throw new NullPointerException("query img response result null");
            return data;
        }
    }
}
