// Stand-in gateway (stubs.gateway): a cloud file's detail (call name of this build's own, see
// BizChatDocuments.getFileDetail), answered from the files the gateway keeps: "personal" looks in
// the signed-in user's own disk (CloudDiskApis), "company" in the files of the chats the user is a
// side of (ChatFileApis); the node is named by "id" and "parentId". The answer is {"fileInfo",
// "scanResult"} (a file's "scanResult" as stored, none = clean); a file not there is FILE_NOT_EXIST.
package stubs.gateway;

import com.alibaba.fastjson.JSONObject;

public class CloudFileDetailApi implements GatewayApi {
    public static final String NAME = "mtop.alibaba.icbu.im.cloud.file.detail";

    private final GatewayServer gateway;

    CloudFileDetailApi(GatewayServer gateway) {
        this.gateway = gateway;
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        String user = call.requireUser();
        if (!user.equals(call.param("selfAliId"))) {
            throw new GatewayError("FAIL_BIZ_NO_PERMISSION", "not the signed-in user's files");
        }
        long id;
        long parentId;
        try {
            id = Long.parseLong(call.requireParam("id"));
            parentId = Long.parseLong(call.requireParam("parentId"));
        } catch (NumberFormatException e) {
            throw new GatewayError("FAIL_BIZ_PARAM_ERROR", "not a node id");
        }
        String authType = call.requireParam("authType");
        JSONObject file;
        if ("personal".equals(authType)) {
            CloudDiskApis disk = gateway.api(CloudDiskApis.PERSON_LIST);
            file = disk == null ? null : disk.fileOf(user, id, parentId);
        } else if ("company".equals(authType)) {
            ChatFileApis chats = gateway.api(ChatFileApis.CHAT_LIST);
            file = chats == null ? null : chats.fileSeenBy(user, id, parentId);
        } else {
            throw new GatewayError("FAIL_BIZ_PARAM_ERROR", "unknown authType " + authType);
        }
        if (file == null) {
            throw new GatewayError("FILE_NOT_EXIST", "no file " + id + " in " + parentId);
        }
        JSONObject data = new JSONObject();
        data.put("scanResult", file.remove("scanResult"));
        data.put("fileInfo", file);
        return data;
    }
}
