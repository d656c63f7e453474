/*
 * Sends a video picked from a video library as a chat message. The public entry checks the target
 * and the data, then runs the rest as a background job. That job first registers a cloud-file
 * relation for the video, then builds an mp4 play URL from the ids the relation returns, creates a
 * video message, and forwards it to the target. The relation step writes any exception message to
 * a thread-local, and the job reads it back on the same thread when it reports a failure. Every
 * failure is reported through onSendMsgError on the optional callback.
 */
package com.alibaba.im.common.utils.videobank;

import android.alibaba.track.base.model.TrackFrom;
import android.alibaba.track.base.model.TrackMap;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.alibaba.im.common.ImEngine;
import com.alibaba.im.common.api.BizChatDocuments;
import com.alibaba.im.common.message.MessageSendCallback;
import com.alibaba.im.common.message.utils.ForwardUtils;
import com.alibaba.im.common.model.cloud.BaseCloudFile;
import com.alibaba.im.common.model.cloud.CloudFileCard;
import com.alibaba.im.common.model.cloud.Scene;
import com.alibaba.im.common.model.cloud.UploadNode;
import com.alibaba.openatm.callback.ImCallback;
import com.alibaba.openatm.exception.ImException;
import com.alibaba.openatm.model.ImTarget;
import com.alibaba.openatm.model.MessageCompat;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;
import com.alibaba.openatm.util.MapUtils;

import java.util.Map;

import unnamed.Logger5;

public class SendVideoBankUtils {
    /**
     * Holds the message of the last relation-building exception for the current thread, so
     * concurrent jobs on other threads cannot overwrite it. It is written in
     * syncBuildSendFileRelation and read right after in syncSendFromVideoBank on the same thread.
     */
    private static final ThreadLocal<String> sBuildRelationError = new ThreadLocal<>();

    /**
     * 发送视频消息的tag
     */
    static final String TAG2 = "SendVideoBankUtils";

    /**
     * 拼接 mp4url 地址
     */
    @VisibleForTesting
    public static String buildVideoUrl(String videoId,long id,long parentId,String secOperateAliId){
        // The result has the shape <play
        // host>/<videoId>.mp4?id=<id>&parentId=<parentId>&secOperateAliId=<value>, with values
        // appended unencoded; for example videoId "v1", id 5 and parentId 7 give
        // ".../v1.mp4?id=5&parentId=7&secOperateAliId=...", and a null secOperateAliId appends the
        // text "null".
        StringBuilder mp4Url = new StringBuilder();
        mp4Url.append("https://play.video.alibaba.com/global/play/");
        mp4Url.append(videoId);
        mp4Url.append(".mp4?");
        mp4Url.append("id=");
        mp4Url.append(id);
        mp4Url.append("&parentId=");
        mp4Url.append(parentId);
        mp4Url.append("&secOperateAliId=");
        mp4Url.append(secOperateAliId);
        return mp4Url.toString();
    }

    /**
     * 检查是否是合法的String 类型
     */
    private static boolean isValidString(Object obj) {
        // Returns true only for a non-null String, including the empty string; content is checked
        // by the caller.
        if (obj == null) {
            return false;
        }
        if(!(obj instanceof String)){
            return false;
        }
        return true;
    }

    /**
     * 走一下发送视频的流程，跟发送公共发送视频差不多,但是需要先生成 cloudFile 对象才能发送
    */
    public static void sendFromVideoBank(final ImTarget imtarget, @Nullable final Map<String, Object> data, @Nullable final MessageSendCallback callback) {
        // This check runs on the calling thread before any background work, so a bad target fails
        // at once with a null message.
        if ((imtarget == null) || (ImUtils.isUnSupportAliId(imtarget.getSelfAliId()))) {
            if (callback != null) {
                callback.onSendMsgError(null, new ImException("target error"), "target error");
            }
            return;
        }

        // Only an empty map is rejected here; missing or badly typed keys are caught later inside
        // the job.
        if (data == null || data.isEmpty()) {
            if (callback != null) {
                callback.onSendMsgError(null, new ImException("data empty"), "data empty");
            }
            return;
        }

        // The same TrackFrom instance is passed to both message creation and forwarding.
        final TrackFrom trackFrom = new TrackFrom("SendVideoFromVideoBank");

        // The send runs as a background job, so this method returns before anything is sent. The
        // send's result, success or error, reaches the callback from inside the job.
        TaskFactory.forJob(() -> {
                syncSendFromVideoBank(imtarget, data, callback, trackFrom);
                return null;
            })
            .onError((error) -> {
                // Failures that reach this handler are reported with a fixed "sendVideoError"
                // exception and the failure's own message as the description.
                if (callback != null) {
                    callback.onSendMsgError(null, new ImException("sendVideoError"), error.getMessage());
                }
            }).fire();

    }


    /**
     * 构建文件的关联关系
     */
    public static BaseCloudFile syncBuildSendFileRelation(@NonNull ImTarget imTarget, @NonNull Map<String, Object> data) {
        String selfAliId = imTarget.getSelfAliId();
        // Cleared at the start of each call so that an error left by an earlier call on the same
        // thread is not reported for this one.
        sBuildRelationError.set("");
        // build relationships first
        UploadNode uploadNode = new UploadNode();
        // 1. 设置 MD5 为 videoId
        // 1.1 设置 nodeName 为 videoId
        Object obj = data.get("videoId");

        BaseCloudFile baseCloudFile = null;
        // videoId must be a String; it serves as both md5 and nodeName. Otherwise null is returned
        // before the service is called and the stored error stays empty, so the caller reports
        // just "CODE_BUILD_ERR:".
        if (obj instanceof String){
            uploadNode.md5 = uploadNode.nodeName = (String)obj;
        } else {
            if (ImLog.debug()) {
                ImLog.eMsg(TAG2,"videoId is null");
            }
            return null;
        }

        // 2. 设置 size
        Object sizeObj = data.get("fileSize");
        // Only a digit-only String counts: "1024" gives 1024, while "1.5MB" or a boxed Long gives
        // 0. A digit string beyond the long range makes parseLong throw, and that exception leaves
        // this method.
        if (isValidString(sizeObj) && ImUtils.isDigitsOnly((String)sizeObj)) {
            uploadNode.nodeSize = Long.parseLong(sizeObj.toString());
        } else {
            uploadNode.nodeSize = 0;
        }

        // 3. 设置 nodeType 为 "mp4"
        uploadNode.materialType = "mp4";

        // 4. 设置 bucket
        uploadNode.bucket = "videobank";

        // The scene runs from the self id to the target id; sceneType and idType are fixed codes
        // passed through as they are.
        Scene scene = new Scene();
        scene.sceneType = 1;
        scene.idType = 2;
        scene.from = imTarget.getSelfAliId();
        scene.to = imTarget.getTargetAliId();
        Logger5.log(TAG2, "handleSendVideoMessage buildRelationShip node = " + uploadNode + "scene = " + scene);
        try {
            // A thrown exception is caught here, its message is kept for the calling thread, and
            // null is returned. The caller then reports it with the CODE_BUILD_ERR prefix.
            baseCloudFile = BizChatDocuments.getInstance().buildFileRelationWithGroup(selfAliId,uploadNode, scene, false);
            if (ImLog.debug()) {
                ImLog.eMsg(TAG2, "handleSendVideoMessage cloudFile =" + baseCloudFile);
            }
        } catch (Exception e) {
            sBuildRelationError.set(e.getMessage());
            if (ImLog.debug()) {
                ImLog.eMsg(TAG2, "buildSendFileRelation Exception=" + sBuildRelationError.get());
            }
        }
        // Null here means either the service threw, in which case the error is stored, or it
        // returned null.
        return baseCloudFile;
    }

    /**
     * 同步发送or转发 SDK部分
     */
    private static void syncSendFromVideoBank(@NonNull final ImTarget imTarget, @NonNull Map<String, Object> data, @Nullable final MessageSendCallback callback, @Nullable final TrackFrom trackFrom) {
        //1.先创建视频关联
        BaseCloudFile baseCloudFile = syncBuildSendFileRelation(imTarget, data);

        //2.判断参数是否合法
        if (baseCloudFile ==null || baseCloudFile.result == null) {
            // Covers both a null file and a file without a result; the suffix is empty unless the
            // service threw.
            String error = "CODE_BUILD_ERR:" + sBuildRelationError.get();
            if (callback != null) {
                callback.onSendMsgError(null, new ImException(error), error);
            }
            return;
        }

        //3.发送视频消息
        String videoId = MapUtils.getString(data,"videoId","");
        // Defaults are strings because they are later passed to Integer.parseInt and
        // Long.parseLong; a value such as "12.5" throws NumberFormatException, which ends the
        // background job.
        String duration = MapUtils.getString(data,"duration","0");
        String coverUrlOri = MapUtils.getString(data,"coverUrl","");
        String videoWidth = MapUtils.getString(data,"videoWidth","0");
        String videoHeight = MapUtils.getString(data,"videoHeight","0");
        String fileSize = MapUtils.getString(data,"fileSize","0");
        CloudFileCard result = baseCloudFile.result;
        String fileUrl = result.redirectFileUrl;
        long id = result.id;
        long parentId = result.parentId;
        // A zero id or parentId, or an empty redirect URL, means the relation came back
        // incomplete. No exception was stored on this path, so the suffix is normally empty.
        if (id == 0 || parentId == 0 || TextUtils.isEmpty(fileUrl) || TextUtils.isEmpty(videoId)) {
            String error = "CODE_BUILD_RELATIONSHIP_ERR:" + sBuildRelationError.get();
            if (callback != null) {
                callback.onSendMsgError(null, new ImException(error), error);
            }
            return;
        }
        final String selfAliId = imTarget.getSelfAliId();

        Uri uri = Uri.parse(fileUrl);
        // Android's Uri returns null when the query parameter is absent, and that null then
        // reaches buildVideoUrl.
        String secOperateAliId = uri.getQueryParameter("secOperateAliId");
        final String videoUrl = buildVideoUrl(videoId,id,parentId,secOperateAliId);

        // The caller's coverUrl takes priority, and the server thumbnail is used only when it is
        // empty.
        final String cover = TextUtils.isEmpty(coverUrlOri) ? result.thumbnailUrl : coverUrlOri;

        //发送视频消息
        ForwardUtils.createImageOrVideoMessage(imTarget, cover, videoUrl,
                Integer.parseInt(videoWidth),Integer.parseInt(videoHeight),Integer.parseInt(duration),Long.parseLong(fileSize),
                new ImCallback<MessageCompat>() {
            // The created message is not sent directly; it is forwarded to imTarget through the
            // self account's message service, which receives the caller's callback for the final
            // result. The tracking event fires even when result is null, and it always records
            // success as "1".
            @Override
            public void onSuccess(@Nullable MessageCompat result) {
                if (result != null) {
                    ImEngine.withAliId(selfAliId).getImMessageService().forwardMessage(result.message, imTarget, callback, trackFrom);
                } else {
                    if (callback != null) {
                        callback.onSendMsgError(null, new Exception("compat is null"), "compat is null");
                    }
                }

                //上报打点
                ImUtils.monitorUT("2024MC_IM_Assets_Choose", new TrackMap("action", "chooseVideoBank").addMap("selfId", selfAliId).addMap("state", "send").addMap("conversationId", imTarget.getCId()).addMap("videoId", videoId).addMap("success", String.valueOf(1)));
            }

            // Errors while creating the message are reported with their description as the
            // exception message; the throwable itself is dropped.
            @Override
            public void onError(Throwable error, String desc) {
                if (callback != null) {
                    callback.onSendMsgError(null, new Exception(desc), desc);
                }
            }
        },trackFrom);
    }

}
