package com.alibaba.im.common.api;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.im.common.model.cloud.BasePrepareInfo;
import com.alibaba.im.common.model.cloud.BaseCloudFile;
import com.alibaba.im.common.model.cloud.BaseSaveResult;
import com.alibaba.im.common.model.cloud.UploadNode;
import com.alibaba.im.common.model.cloud.CloudFileCard;
import com.alibaba.im.common.model.cloud.CloudFileDetail;
import com.alibaba.im.common.model.cloud.CloudFileList;
import com.alibaba.im.common.model.cloud.FileNode;
import com.alibaba.im.common.model.cloud.Scene;
import com.alibaba.intl.android.mtop.MtopClient;
import com.alibaba.intl.android.mtop.MtopException;
import com.alibaba.intl.android.mtop.MtopRequestWrapper;
import com.alibaba.intl.android.mtop.MtopResponseWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * The cloud disk's gateway calls: a page of the signed-in user's own disk, files of the disk
 * forwarded into a chat (one card per file), the check before a chat file is sent through the
 * disk, and a file of a chat saved into the user's own disk. A call that the gateway answers with
 * an error throws it.
 */
public class BizChatDocuments {

    /** The tree names none of the cloud-disk APIs; these names are the build's own. */
    static final String API_PERSON_DISK_LIST = "mtop.alibaba.icbu.im.cloud.disk.person.list";
    static final String API_BATCH_FORWARD = "mtop.alibaba.icbu.im.cloud.file.forward";
    static final String API_PREPARE_SEND = "mtop.alibaba.icbu.im.cloud.file.prepare";
    static final String API_SAVE_TO_PERSON_DISK = "mtop.alibaba.icbu.im.cloud.disk.person.save";
    static final String API_FILE_DETAIL = "mtop.alibaba.icbu.im.cloud.file.detail";
    static final String API_BUILD_RELATION = "mtop.alibaba.icbu.im.cloud.file.relation.build";
    static final String API_CHAT_FILE_LIST = "mtop.alibaba.icbu.im.cloud.file.chat.list";

    private static final BizChatDocuments INSTANCE = new BizChatDocuments();

    public static BizChatDocuments getInstance() {
        return INSTANCE;
    }

    /**
     * The newest files of the signed-in user's disk created before startTime (milliseconds); -1
     * asks for the first page.
     */
    public CloudFileList openPersonCloudDisk(long startTime) throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_PERSON_DISK_LIST, "1.0", "POST");
        wrapper.addRequestParameters("startTime", String.valueOf(startTime));
        MtopResponseWrapper response = MtopClient.syncRequest(wrapper);
        if (!response.isApiSuccess()) {
            throw new MtopException(response.getRetCode(), response.getRetMsg());
        }
        return response.parseResponseDataAsObject(CloudFileList.class);
    }

    /** Sends selfAliId's files into the chat of the scene; the cards come back in the files' order. */
    public ArrayList<CloudFileCard> batchForwardWithGroup(String selfAliId, List<FileNode> fileNodes, Scene scene)
            throws MtopException {
        JSONArray nodes = new JSONArray();
        for (FileNode node : fileNodes) {
            JSONObject item = new JSONObject();
            item.put("id", node.getId());
            item.put("parentId", node.getParentId());
            nodes.add(item);
        }
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_BATCH_FORWARD, "1.0", "POST");
        wrapper.addRequestParameters("selfAliId", selfAliId);
        wrapper.addRequestParameters("fileNodes", nodes.toJSONString());
        wrapper.addRequestParameters("scene", JSON.toJSONString(scene));
        MtopResponseWrapper response = MtopClient.syncRequest(wrapper);
        if (!response.isApiSuccess()) {
            throw new MtopException(response.getRetCode(), response.getRetMsg());
        }
        JSONObject data = JSON.parseObject(response.getDataAsJsonString());
        JSONArray cards = data != null ? data.getJSONArray("cards") : null;
        return cards == null ? null : new ArrayList<>(JSON.parseArray(cards.toJSONString(), CloudFileCard.class));
    }

    /** Asks whether the file (named by its MD5 and extension) may be sent into the chat of the scene. */
    public BasePrepareInfo prepareSendFileWithGroup(String selfAliId, String fileMd5Name, Scene scene) throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_PREPARE_SEND, "1.0", "POST");
        wrapper.addRequestParameters("selfAliId", selfAliId);
        wrapper.addRequestParameters("fileName", fileMd5Name);
        wrapper.addRequestParameters("scene", JSON.toJSONString(scene));
        return data(wrapper, BasePrepareInfo.class);
    }

    /**
     * Puts a file already stored elsewhere (by its MD5, e.g. a video of the video bank) into the
     * chat of the scene; the answer is the file made ready for the chat.
     */
    public BaseCloudFile buildFileRelationWithGroup(String selfAliId, UploadNode node, Scene scene, boolean isCompany)
            throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_BUILD_RELATION, "1.0", "POST");
        wrapper.addRequestParameters("selfAliId", selfAliId);
        wrapper.addRequestParameters("node", JSON.toJSONString(node));
        wrapper.addRequestParameters("scene", JSON.toJSONString(scene));
        wrapper.addRequestParameters("isCompany", String.valueOf(isCompany));
        return data(wrapper, BaseCloudFile.class);
    }

    /** The files sent in the chat of the scene, newest first, created before startTime (-1: the first page). */
    public CloudFileList getChatFileList(String selfAliId, Scene scene, long startTime) throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_CHAT_FILE_LIST, "1.0", "POST");
        wrapper.addRequestParameters("selfAliId", selfAliId);
        wrapper.addRequestParameters("scene", JSON.toJSONString(scene));
        wrapper.addRequestParameters("startTime", String.valueOf(startTime));
        return data(wrapper, CloudFileList.class);
    }

    /** Saves the file (node id, folder node id) into selfAliId's own disk. */
    public BaseSaveResult saveToPersonCloudDisk(String selfAliId, long id, long parentId) throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_SAVE_TO_PERSON_DISK, "1.0", "POST");
        wrapper.addRequestParameters("selfAliId", selfAliId);
        wrapper.addRequestParameters("id", String.valueOf(id));
        wrapper.addRequestParameters("parentId", String.valueOf(parentId));
        return data(wrapper, BaseSaveResult.class);
    }

    /** The detail of a file (node) of selfAliId's personal or company ("personal" / "company") disk. */
    public CloudFileDetail getFileDetail(String selfAliId, FileNode node, String authType) throws MtopException {
        return getFileDetail(selfAliId, node, authType, null);
    }

    /** As above, for a file shared in the chat conversationId names (may be null). */
    public CloudFileDetail getFileDetail(String selfAliId, FileNode node, String authType, String conversationId)
            throws MtopException {
        MtopRequestWrapper wrapper = MtopRequestWrapper.build(API_FILE_DETAIL, "1.0", "POST");
        wrapper.addRequestParameters("selfAliId", selfAliId);
        wrapper.addRequestParameters("id", String.valueOf(node.getId()));
        wrapper.addRequestParameters("parentId", String.valueOf(node.getParentId()));
        wrapper.addRequestParameters("authType", authType);
        if (conversationId != null && !conversationId.isEmpty()) {
            wrapper.addRequestParameters("conversationId", conversationId);
        }
        return data(wrapper, CloudFileDetail.class);
    }

    private static <T> T data(MtopRequestWrapper wrapper, Class<T> type) throws MtopException {
        MtopResponseWrapper response = MtopClient.syncRequest(wrapper);
        if (!response.isApiSuccess()) {
            throw new MtopException(response.getRetCode(), response.getRetMsg());
        }
        return response.parseResponseDataAsObject(type);
    }
}
