// Stand-in gateway (stubs.gateway): the signed-in file upload APIs of the work attachments. prepareToken
// issues an upload token for the account (a bucket of the gateway's upload service, the account's
// object-key prefix, credentials valid for an hour); the file itself goes to the upload service
// (FileStore) under the bucket. afterUpload finds the uploaded bytes by their MD5, binds the object
// key to them and answers the file's URL; preUpload answers that URL for an object key already
// bound, so the same file is not uploaded twice.
package stubs.gateway;

import com.alibaba.fastjson.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FileUploadApis {
    public static final String PREPARE_TOKEN = "mtop.alibaba.icbu.buyeragent.file.prepareToken";
    public static final String PRE_UPLOAD = "mtop.alibaba.icbu.buyeragent.file.preUpload";
    public static final String AFTER_UPLOAD = "mtop.alibaba.icbu.buyeragent.file.afterUpload";
    static final String BUCKET = "work-attachments";

    private final GatewayServer gateway;
    /** user + "|" + object key -> the file's URL. */
    private final Map<String, String> objects = new ConcurrentHashMap<>();

    public FileUploadApis(GatewayServer gateway) {
        this.gateway = gateway;
        gateway.register(PREPARE_TOKEN, this::prepareToken);
        gateway.register(PRE_UPLOAD, this::preUpload);
        gateway.register(AFTER_UPLOAD, this::afterUpload);
    }

    /** The URL bound to this account's object key, or null. */
    public String urlOf(String userId, String objectKey) {
        return objects.get(userId + "|" + objectKey);
    }

    private JSONObject prepareToken(GatewayCall call) throws GatewayError {
        String userId = call.requireUser();
        JSONObject credentials = new JSONObject();
        credentials.put("accessKeyId", "stub-" + userId);
        credentials.put("accessKeySecret", Long.toHexString(System.nanoTime()));
        credentials.put("securityToken", Long.toHexString(System.nanoTime() * 31));
        credentials.put("expiredTime", String.valueOf(System.currentTimeMillis() + 3_600_000L));
        JSONObject token = new JSONObject();
        token.put("bucket", BUCKET);
        token.put("endPoint", "http://" + gateway.getHost());
        token.put("pathPrefix", "work/" + userId + "/");
        token.put("credentials", credentials);
        return wrap(token);
    }

    private JSONObject preUpload(GatewayCall call) throws GatewayError {
        String userId = call.requireUser();
        String url = objects.get(userId + "|" + call.requireParam("filePath"));
        JSONObject data = new JSONObject();
        data.put("exist", String.valueOf(url != null));
        if (url != null) {
            JSONObject fileUrl = new JSONObject();
            fileUrl.put("fileUrl", url);
            data.put("fileUrl", fileUrl);
        }
        return wrap(data);
    }

    private JSONObject afterUpload(GatewayCall call) throws GatewayError {
        String userId = call.requireUser();
        String objectKey = call.requireParam("filePath");
        if (!objectKey.startsWith("work/" + userId + "/")) {
            throw new GatewayError("FAIL_BIZ_NO_PERMISSION", "object key outside the account's prefix");
        }
        String stored = gateway.files().findByMd5(BUCKET, call.requireParam("md5"));
        if (stored == null) {
            throw new GatewayError("FAIL_BIZ_FILE_NOT_FOUND", "no uploaded file with this md5");
        }
        String url = "http://" + gateway.getHost() + "/files/" + stored;
        objects.put(userId + "|" + objectKey, url);
        JSONObject data = new JSONObject();
        data.put("fileUrl", url);
        return wrap(data);
    }

    private static JSONObject wrap(JSONObject value) {
        JSONObject data = new JSONObject();
        data.put("data", value);
        return data;
    }
}
