/*
 * Records telemetry for each step of sending a file through OSS: prepare, init, upload, forward
 * and relation building. Each public step method fills a TrackMap with type, file_type, oss_step
 * and success. monitorOSSSave then adds request-wide fields, reports the map as an "OSSSave"
 * event, and the step method writes a log line. When a request has a track type and a file,
 * failure steps also emit a "MsgUploadComplete" event through sendCompleteTrack and an
 * "ImOssUploadMonitor" event through trackSentFail; the relation and forward success steps emit
 * only the completion event. Static mDivider is shared by every request, and cost times depend on
 * request.sentTimeBefore and request.getStartSendMediaTime having been set earlier.
 */
package com.alibaba.im.common.oss;

import android.alibaba.track.base.model.TrackMap;
import android.os.SystemClock;
import android.text.TextUtils;

import com.alibaba.im.common.ImEngine;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.openatm.util.ImAbUtils;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImNetworkUtil;
import com.alibaba.openatm.util.ImUtils;

import java.util.Map;

public class OssTrack {
    /**
     * Shared by all requests and threads; stays 1 until setDivider is called, and is copied as
     * "divider" into upload and completion events.
     */
    private static int mDivider = 1;

    private OssTrack() {
    }

    /**
     * Turns a comma-separated list of key=value pairs into "OSS_UP_ERR_<key>" entries, e.g.
     * "code=403,msg=denied" adds OSS_UP_ERR_code=403 and OSS_UP_ERR_msg=denied. A piece with no
     * '=' or an empty value is skipped, "a=b=c" keeps only "b", and any exception is swallowed so
     * tracking never breaks the caller.
     */
    private static void addOssErrorIfNeed(String ossErrorInfo, TrackMap trackMap) {
        if (TextUtils.isEmpty(ossErrorInfo)) {
            return;
        }
        try {
            String[] errArr = ossErrorInfo.split(",");
            if (errArr.length > 0) {
                for (String s : errArr) {
                    String[] split1 = s.split("=");
                    if (split1.length > 1) {
                        trackMap.addMap("OSS_UP_ERR_" + split1[0], split1[1]);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * Request must be non-null; the completion and failure events (result "8006", carrying errMsg)
     * are sent only when a track type is set and a file exists, while the OSSSave event is always
     * sent.
     */
    public static void buildRelationFail(Request request, String errMsg) {
        TrackMap monitorData = new TrackMap("type", "relationFail");
        monitorData.put("file_type", getFileType(request));
        if (!TextUtils.isEmpty(request.getTrackType()) && request.file != null) {
            sendCompleteTrack(request.file.length(), false, request, "8006", errMsg);
            trackSentFail(request.getTrackType(), "relationFail", request);
        }
        monitorData.put("oss_step", "buildSendFileRelation");
        monitorData.put("success", "false");
        monitorData.put("code", "-1");
        monitorOSSSave(request, monitorData);
        ImLog.tlogMsg("OssTrack","buildRelationFail. map=" + monitorData);
    }

    /**
     * Success at the relation step emits a completion event with result "0" but no trackSentFail
     * event, since nothing failed.
     */
    public static void buildRelationSuccess(Request request) {
        TrackMap monitorData = new TrackMap("type", "relationSuccess");
        monitorData.put("file_type", getFileType(request));
        if (!TextUtils.isEmpty(request.getTrackType()) && request.file != null) {
            sendCompleteTrack(request.file.length(), true, request, "0");
        }
        monitorData.put("oss_step", "buildSendFileRelation");
        monitorData.put("success", "true");
        monitorOSSSave(request, monitorData);
        ImLog.tlogMsg("OssTrack","buildRelationSuccess. map=" + monitorData);
    }

    /**
     * Returns without reporting anything when there is no file, because the file size is part of
     * every event built here; the completion result code is "8003".
     */
    public static void fileTooLarge(Request request) {
        if (request.file == null) {
            return;
        }
        TrackMap monitorData = new TrackMap("type", "exceed_allow_maxsize");
        monitorData.put("file_type", getFileType(request));
        if (!TextUtils.isEmpty(request.getTrackType())) {
            sendCompleteTrack(request.file.length(), false, request, "8003");
            trackSentFail(request.getTrackType(), "exceed_allow_maxsize", request);
        }

        monitorData.put("size", String.valueOf(request.file.length()));
        monitorData.put("oss_step", "prepareSendFile");
        monitorData.put("success", "false");
        monitorOSSSave(request, monitorData);
        ImLog.tlogMsg("OssTrack","fileTooLarge. map=" + monitorData);
    }

    /**
     * Same shape as buildRelationFail but for the forward step, with completion result "8008".
     */
    public static void forwardOssFail(Request request, String errMsg) {
        TrackMap monitorData = new TrackMap("type", "forwardOssFail");
        monitorData.put("file_type", getFileType(request));
        if (!TextUtils.isEmpty(request.getTrackType()) && request.file != null) {
            sendCompleteTrack(request.file.length(), false, request, "8008", errMsg);
            trackSentFail(request.getTrackType(), "forwardOssFail", request);
        }
        monitorData.put("oss_step", "forwardOss");
        monitorData.put("success", "false");
        monitorData.put("code", "-1");
        monitorOSSSave(request, monitorData);
        ImLog.tlogMsg("OssTrack","forwardOssFail. map=" + monitorData);
    }

    public static void forwardOssSuccess(Request request) {
        TrackMap monitorData = new TrackMap("type", "forwardOssSuccess");
        monitorData.put("file_type", getFileType(request));
        if (!TextUtils.isEmpty(request.getTrackType()) && request.file != null) {
            sendCompleteTrack(request.file.length(), true, request, "0");
        }
        monitorData.put("oss_step", "forwardOss");
        monitorData.put("success", "true");
        monitorOSSSave(request, monitorData);
        ImLog.tlogMsg("OssTrack","forwardOssSuccess. map=" + monitorData);
    }

    /**
     * A non-empty track type wins; otherwise isImage picks "cloudImage" or "cloudVideo". A null
     * request yields null, so file_type is stored as null.
     */
    private static String getFileType(Request request) {
        if (request == null) {
            return null;
        }
        if (!TextUtils.isEmpty(request.getTrackType())) {
            return request.getTrackType();
        } else {
            return request.isImage() ? "cloudImage" : "cloudVideo";
        }
    }

    /**
     * The completion event here reports a size of 0 and prefixes the message, e.g. errMsg
     * "timeout" becomes "init_fail:timeout", with result "8007".
     */
    public static void initFail(Request request, String errMsg) {
        TrackMap monitorData = new TrackMap("type", "init_fail");
        monitorData.put("file_type", getFileType(request));

        if (!TextUtils.isEmpty(request.getTrackType()) && request.file != null) {
            sendCompleteTrack(0, false, request, "8007", "init_fail" + ":" + errMsg);
            trackSentFail(request.getTrackType(), "init_fail", request);
        }

        monitorData.put("oss_step", "initSendFile");
        monitorData.put("success", "false");
        monitorOSSSave(request, monitorData);
        ImLog.tlogMsg("OssTrack","initFail. map=" + monitorData);
    }

    /**
     * Success at init is reported only as an OSSSave event; no completion or failure-monitor event
     * is sent.
     */
    public static void initSuccess(Request request) {
        TrackMap monitorData = new TrackMap("type", "initSuccess");
        monitorData.put("file_type", getFileType(request));

        monitorData.put("oss_step", "initSendFile");
        monitorData.put("success", "true");
        monitorOSSSave(request, monitorData);
        ImLog.tlogMsg("OssTrack","prepareSuccess. map=" + monitorData);
    }

    /**
     * Public, so callers can pass a map they built themselves; it mutates monitorData by adding
     * sender, receiver, sendAssetOpt, channel, md5 and initWithoutCopy before reporting it.
     */
    public static void monitorOSSSave(Request request, TrackMap monitorData) {
        monitorData.addMap("from", request.getSelfAliId())
                .addMap("to", request.getTargetAliId())
                .addMap("sendAssetOpt", request.sendAssetOpt())
                .addMap("imChannel", "dt")
                .addMap("fileMd5", request.md5)
                .addMap("initWithoutCopy", request.getInitWithoutCopy());

        // Flow error code and message are added only when the request flags a flow error, so maps
        // without it carry neither key.
        if (request.flowError()) {
            monitorData.addMap("flowErrCode", request.getFlowErrCode()).addMap("flowErrMsg", request.getFlowErrMsg());
        }

        ImUtils.monitorUT("OSSSave", monitorData);
    }

    /**
     * Completion result is "8002"; the scene is serialized to JSON inside its own try so a
     * serialization failure drops only that field, not the event.
     */
    public static void prepareFail(Request request, String errMsg) {
        TrackMap monitorData = new TrackMap("type", "prepare_fail");
        monitorData.put("file_type", getFileType(request));

        if (!TextUtils.isEmpty(request.getTrackType()) && request.file != null) {
            sendCompleteTrack(request.file.length(), false, request, "8002", errMsg);
            trackSentFail(request.getTrackType(), "prepare_fail", request);
        }

        monitorData.put("oss_step", "prepareSendFile");
        monitorData.put("success", "false");
        try {
            monitorData.put("scene", JsonMapper.getJsonString(request.scene));
        } catch (Exception e) {
        }
        monitorOSSSave(request, monitorData);
        ImLog.tlogMsg("OssTrack","prepareFail. map=" + monitorData);
    }

    /**
     * Uses the same type as prepareSuccess; the "OSSExist" subType is what separates a file the
     * server already holds from one that still needs uploading.
     */
    public static void prepareFileExist(Request request) {
        TrackMap monitorData = new TrackMap("type", "prepareSuccess");
        monitorData.put("file_type", getFileType(request));

        monitorData.put("subType", "OSSExist");
        monitorData.put("oss_step", "prepareSendFile");
        monitorData.put("success", "true");
        monitorOSSSave(request, monitorData);
        ImLog.tlogMsg("OssTrack","prepareFileExist. map=" + monitorData);
    }

    /**
     * Separate "OssPrepareFlow" event for a null prepare response; any exception, including from
     * JSON serialization, drops the whole event silently.
     */
    public static void prepareInfoError(Request request) {
        try {
            TrackMap trackMap = new TrackMap("selfId", request.getSelfAliId())
                    .addMap("scene", JsonMapper.getJsonString(request.scene))
                    .addMap("sendAssetOpt", request.sendAssetOpt())
                    .addMap("imChannel", "dt")
                    .addMap("fileMd5", request.md5);
            ImUtils.monitorUT("OssPrepareFlow", trackMap);
        } catch (Exception e) {
        }
    }

    public static void prepareSuccess(Request request) {
        TrackMap monitorData = new TrackMap("type", "prepareSuccess");
        monitorData.put("file_type", getFileType(request));

        monitorData.put("oss_step", "prepareSendFile");
        monitorData.put("success", "true");
        monitorOSSSave(request, monitorData);
        ImLog.tlogMsg("OssTrack","prepareSuccess. map=" + monitorData);
    }

    /**
     * Overload for callers without a message; errMsg is reported as an empty string.
     */
    private static void sendCompleteTrack(long fileSize, boolean isOssSuccess, Request request, String result) {
        sendCompleteTrack(fileSize, isOssSuccess, request, result, "");
    }

    /**
     * Affects every later upload and completion event from any request, since the field is static.
     */
    public static void setDivider(int divider) {
        mDivider = divider;
    }

    /**
     * Mirrors fileTooLarge with type "exceed_cloud_size" and completion result "8004"; returns
     * without reporting when there is no file.
     */
    public static void spaceNotEnough(Request request) {
        if (request.file == null) {
            return;
        }
        TrackMap monitorData = new TrackMap("type", "exceed_cloud_size");
        monitorData.put("file_type", getFileType(request));
        if (!TextUtils.isEmpty(request.getTrackType())) {
            sendCompleteTrack(request.file.length(), false, request, "8004");
            trackSentFail(request.getTrackType(), "exceed_cloud_size", request);
        }

        monitorData.put("size", String.valueOf(request.file.length()));
        monitorData.put("oss_step", "prepareSendFile");
        monitorData.put("success", "false");
        monitorOSSSave(request, monitorData);
        ImLog.tlogMsg("OssTrack","spaceNotEnough. map=" + monitorData);
    }

    /**
     * A null track type sends nothing. Type is normalized: "file" stays "file", any other value
     * containing "image" in any case becomes "image", and everything else becomes "video", e.g.
     * "cloudImage" gives image and "audio" gives video.
     */
    private static void trackSentFail(String trackType, String ossInfo, Request request) {
        if (trackType == null) {
            return;
        }
        TrackMap map = new TrackMap("success", "0");
        if ("file".equals(trackType)) {
            map.addMap("type", trackType);
        } else {
            map.addMap("type", trackType.toLowerCase().contains("image") ? "image" : "video");
        }
        map.addMap("oriType", trackType);
        // Elapsed time since the media send began, using the same elapsedRealtime clock that
        // getStartSendMediaTime must have been read from.
        map.addMap("time", SystemClock.elapsedRealtime() - request.getStartSendMediaTime());
        map.addMap("ossInfo", ossInfo);
        map.addMap("imChannel", "dt");
        // Login state is read from the engine bound to the sender's id; the failure reason is
        // looked up only when not logged in, so logged-in events never carry it.
        final boolean login = ImEngine.withAliId(request.getSelfAliId()).getLoginService().isLogin();
        map.addMap("isLogin", login);
        if (!login) {
            map.addMap("loginFailInfo", ImEngine.withAliId(request.getSelfAliId()).getLoginService().getLoginFailInfo());
        }
        map.addMap("sendAssetOpt", request.sendAssetOpt());

        if (request.flowError()) {
            map.addMap("flowErrCode", request.getFlowErrCode()).addMap("flowErrMsg", request.getFlowErrMsg());
        }

        // The cache A/B flag is reported only for mp4 files, compared case-insensitively.
        if ("mp4".equalsIgnoreCase(request.getFileExt())) {
            map.addMap("sendVideoByCache", ImAbUtils.sendVideoByCacheAb());
        }
        map.addMap("fileMd5", request.md5);
        ImUtils.monitorUT("ImOssUploadMonitor", map);
        ImLog.tlogMsg("PageChatSent","OssUpload trackSentFail. map=" + map);
    }

    /**
     * errInfo is both split into OSS_UP_ERR_ entries and stored whole under "error". Time is now
     * minus uploadStartTime, so the caller must pass a SystemClock.elapsedRealtime value; the
     * completion result is "8005".
     */
    public static void uploadOssFail(long uploadStartTime, String errInfo, Request request) {
        if (request.file == null) {
            return;
        }
        TrackMap monitorData = new TrackMap("type", "upload_fail");
        addOssErrorIfNeed(errInfo, monitorData);
        monitorData.put("file_type", getFileType(request));

        if (!TextUtils.isEmpty(request.getTrackType())) {
            sendCompleteTrack(request.file.length(), false, request, "8005", errInfo);
            trackSentFail(request.getTrackType(), "upload_fail", request);
        }
        monitorData.put("size", String.valueOf(request.file.length()));
        monitorData.put("time", String.valueOf(SystemClock.elapsedRealtime() - uploadStartTime));
        monitorData.put("oss_step", "upload");
        monitorData.put("success", "false");
        monitorData.put("error", errInfo);
        monitorData.put("divider", String.valueOf(mDivider));

        monitorOSSSave(request, monitorData);
        ImLog.tlogMsg("OssTrack","uploadOssFail. map=" + monitorData);
    }

    /**
     * The caller supplies the duration directly; no completion event is sent here, as the relation
     * and forward success steps report it.
     */
    public static void uploadOssSuccess(long time, Request request) {
        if (request.file == null) {
            return;
        }
        TrackMap monitorData = new TrackMap("type", "uploadSuccess");
        monitorData.put("file_type", getFileType(request));
        monitorData.put("size", String.valueOf(request.file.length()));
        monitorData.put("time", String.valueOf(time));
        monitorData.put("oss_step", "upload");
        monitorData.put("success", "true");
        monitorData.put("divider", String.valueOf(mDivider));
        monitorOSSSave(request, monitorData);
        ImLog.tlogMsg("OssTrack","uploadOssSuccess. map=" + monitorData);
    }

    /**
     * Reports only an OSSSave event without a success field; unlike other failures it sends no
     * completion or failure-monitor event.
     */
    public static void wxInitFail(Request request) {
        TrackMap monitorData = new TrackMap("type", "initial_fail");
        monitorData.put("subType", "wx_download_fail");
        monitorData.put("oss_step", "initial");
        monitorData.put("file_type", getFileType(request));
        monitorOSSSave(request, monitorData);
        ImLog.tlogMsg("OssTrack","wxInitFail. map=" + monitorData);
    }

    /**
     * Cost is elapsed time since request.sentTimeBefore plus any compression time from extData,
     * e.g. sentTimeBefore 10000, now 12500 and compressConsume 800 give costTime 3300.
     */
    private static void sendCompleteTrack(long fileSize, boolean isOssSuccess, Request request, String result, String errMsg) {
        long costTime = SystemClock.elapsedRealtime() - request.sentTimeBefore;
        TrackMap monitorData = new TrackMap("result", result);
        monitorData.put("user_id", request.getSelfAliId());
        monitorData.put("totalSize", String.valueOf(fileSize));
        monitorData.put("success", String.valueOf(isOssSuccess));
        monitorData.put("msgType", request.getTrackType());
        monitorData.put("extension", request.getFileExt());
        monitorData.put("filePath", request.getFileUrl());
        monitorData.put("errMsg", errMsg);
        monitorData.put("divider", String.valueOf(mDivider));

        long compressConsume = 0;
        boolean compress = false;
        // extData values are reported as strings with "0" for missing keys; compressConsume falls
        // back to 0 when it cannot be parsed as a long, and compress is true only when the value's
        // string form is exactly "true".
        Map<String, Object> extData = request.getExtData();
        if (extData != null) {
            try {
                compressConsume = Long.parseLong(String.valueOf(extData.getOrDefault("compressConsume", 0L)));
            } catch (Exception ignore) {
            }
            compress = "true".equals(String.valueOf(extData.getOrDefault("compress", false)));
            monitorData.addMap("compressConsume", compressConsume);
            monitorData.put("originalSize", String.valueOf(extData.getOrDefault("originalSize", 0)));
            monitorData.put("bitrate", String.valueOf(extData.getOrDefault("bitrate", 0)));
            monitorData.put("originalBitrate", String.valueOf(extData.getOrDefault("originalBitrate", 0)));
            monitorData.put("originalWidth", String.valueOf(extData.getOrDefault("originalWidth", 0)));
            monitorData.put("originalHeight", String.valueOf(extData.getOrDefault("originalHeight", 0)));
            monitorData.put("width", String.valueOf(extData.getOrDefault("width", 0)));
            monitorData.put("height", String.valueOf(extData.getOrDefault("height", 0)));
        }

        // With no extData, compress stays false, so the type is "original" and costTime excludes
        // compression.
        monitorData.put("type", compress ? "compressed" : "original");
        monitorData.put("costTime", String.valueOf(costTime + compressConsume));
        // Network reachability, as 1 or 0, is recorded only on failures, where it helps tell
        // network loss from server errors.
        if (!isOssSuccess) {
            monitorData.addMap("isReachable", ImNetworkUtil.isNetworkConnected() ? 1 : 0);
        }
        monitorData.addMap("sendAssetOpt", request.sendAssetOpt());

        if (request.flowError()) {
            monitorData.addMap("flowErrCode", request.getFlowErrCode()).addMap("flowErrMsg", request.getFlowErrMsg());
        }

        if ("mp4".equalsIgnoreCase(request.getFileExt())) {
            monitorData.addMap("sendVideoByCache", ImAbUtils.sendVideoByCacheAb());
        }
        monitorData.addMap("imChannel", "dt");
        monitorData.addMap("fileMd5", request.md5);
        ImUtils.monitorUT("MsgUploadComplete", monitorData);
        ImLog.tlogMsg("OssTrack","sendCompleteTrack. map=" + monitorData);
    }
}
