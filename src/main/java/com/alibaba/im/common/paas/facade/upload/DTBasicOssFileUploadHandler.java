/*
 * Sends a message's local file to cloud storage through SendAssetManager and handles the results
 * as its SendCallback. It turns each result into listener calls, state broadcasts, tracking events
 * and edits to the message's extension data. In execute, the client id is added to the sending
 * pool, and a MediaInfo is built from the sender, the receivers, the conversation id and the
 * target path. onError and onFinish remove the client id from the pool again. For video,
 * uploadVideoToOss first finds a compressed copy in the memory cache, then the database, and
 * otherwise compresses the file. writeVideoMeta then stores that copy's metadata and path before
 * the upload. mTargetFilePath, mFileSize and mDuration are shared between these steps, so
 * writeVideoMeta must run before sendMediaToOss for a video upload to send the compressed file and
 * report its size.
 */
package com.alibaba.im.common.paas.facade.upload;

import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.dingpaas.aim.AIMMessage;
import com.alibaba.dingpaas.aim.AIMMsgCustomContent;
import com.alibaba.dingpaas.base.DPSUserId;
import com.alibaba.im.common.cloud.SendCallback;
import com.alibaba.im.common.cloud.SendCloudResult;
import com.alibaba.im.common.message.FileUpdateListener;
import com.alibaba.im.common.message.utils.MessageOssFileStateBroadcast;
import com.alibaba.im.common.message.utils.MessageOssFileUploadTrack;
import com.alibaba.im.common.message.utils.OssMessageSendingPool;
import com.alibaba.im.common.model.cloud.ImOssError;
import com.alibaba.im.common.model.cloud.MediaInfo;
import com.alibaba.im.common.model.im.IcbuMessageExtraInfo;
import com.alibaba.im.common.model.media.MediaCompress;
import com.alibaba.im.common.model.media.VideoCompressCache;
import com.alibaba.im.common.oss.SendAssetManager;
import com.alibaba.im.common.presenter.PresenterVideoCompress;
import com.alibaba.im.common.utils.ImInputUtils;
import com.alibaba.intl.android.network.util.JsonMapper;
import com.alibaba.intl.android.picture.cdn.util.FilenameUtils;
import com.alibaba.intl.mediastore.MediaStoreUtil;
import com.alibaba.openatm.openim.factory.PaasMessageUtils;
import com.alibaba.openatm.util.ImAbUtils;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;
import com.alibaba.openatm.util.MapUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DTBasicOssFileUploadHandler implements SendCallback {
    protected static final String TAG = "OssFileUploadHandler";

    /**
     * Source of the compression metadata, stored under compress_info_from. Only the normal source
     * keeps compressConsume; memory and database hits record 0.
     */
    public static final String COMPRESS_FROM_NORMAL = "normal";
    public static final String COMPRESS_FROM_DATABASE = "database";
    public static final String COMPRESS_FROM_MEMORY = "memory";

    /**
     * Both ids come from the message's mid and localid and stay null when the constructor gets a
     * null message. The client id is the sending-pool key.
     */
    protected String mMessageId = null;
    protected String mMessageClientId = null;


    protected final AIMMessage mMessage;
    protected final FileUpdateListener mListener;


    protected final Context mContext;


    /**
     * Keeps the path given to the constructor, while mTargetFilePath may later be replaced by the
     * compressed video's path.
     */
    protected final String mOriginalFilePath;

    protected final String mTrackType;
    protected String mTargetFilePath;

    /**
     * Not final, so the handler can stop forwarding progress to the listener and still keep the
     * broadcasts.
     */
    protected boolean needCallListenersProgress = true;

    /**
     * In this class only writeVideoMeta sets these, so uploads without video metadata report size
     * and duration as 0 in onReady and in progress broadcasts.
     */
    protected long mFileSize = 0;
    protected long mDuration = 0;

    /**
     * Always true here; a subclass can override it to turn off the per-progress state broadcasts.
     */
    public boolean needSendProgressChangeBroadcast() {
        return true;
    }

    public DTBasicOssFileUploadHandler(Context context, String trackType,
                                       String targetFilePath, AIMMessage message, FileUpdateListener listener) {
        mContext = context;
        mTrackType = trackType;
        mTargetFilePath = targetFilePath;
        mOriginalFilePath = targetFilePath;
        mListener = listener;

        mMessage = message;
        if(mMessage != null){
            mMessageId = mMessage.getMid();
            mMessageClientId = mMessage.getLocalid();
        }
    }

    public long getFileSize() {
        return mFileSize;
    }

    public void execute() {
        if (ImLog.debug()) {
            ImLog.dMsg(TAG, "execute. TrackType=" + mTrackType + ",TargetFilePath=" + mTargetFilePath);
        }
        // Registers the message as sending before the upload. onOssUploadFinished undoes this on
        // error or finish.
        OssMessageSendingPool.getPool().addPaasOssLocalMsgSending(mMessageClientId);
        sendMediaToOss();
    }

    private long getDuration() {
        return mDuration;
    }

    public int getMsgType() {
        return PaasMessageUtils.getMsgType(mMessage);
    }


    public void onOssUploadFinished() {
        OssMessageSendingPool.getPool().removePaasOssLocalMsgSending(mMessageClientId);
    }

    @Override
    public void onReady() {
        if (ImLog.debug()) {
            ImLog.dMsg(TAG, "onReady." + " TrackType=" + mTrackType + ",TargetFilePath=" + mTargetFilePath);
        }
        // Upload-start tracking uses the current file size, which is 0 unless video metadata was
        // written.
        MessageOssFileUploadTrack.onMsgStartUpload(mTrackType, getFileSize(), "dt");
    }

    @Override
    public void onProgress(int percent) {
        // The broadcast and the listener call are gated separately, so either can be turned off
        // without the other.
        if(needSendProgressChangeBroadcast()){
            MessageOssFileStateBroadcast.sendMsgStateChangeBroadcast(mMessageId, mMessageClientId, percent, getFileSize(),getDuration());
        }

        if(needCallListenersProgress){
            if (ImLog.debug()) {
                ImLog.dMsg(TAG, "onProgress clientId=" + mMessageClientId + ",percent=" + percent);
            }
            mListener.onProgress(percent);
        }

    }

    @Override
    public void onError(@NonNull ImOssError e) {
        if (ImLog.debug()) {
            ImLog.eMsg(TAG, "onError. ossError=" + e);
        }
        // The pool entry is removed first. The OSS error's code and message then go to the
        // listener unchanged.
        onOssUploadFinished();
        mListener.onError(e.getErrorCode(), e.getMsg());
    }

    @Override
    public void onFinish(List<SendCloudResult> cloudResults) {
        if (ImLog.debug()) {
            ImLog.dMsg(TAG, "onFinish. cloudResults=" + cloudResults);
        }
        // The pool removal and the state-over broadcast happen even when the results turn out
        // unusable below.
        onOssUploadFinished();
        MessageOssFileStateBroadcast.sendMsgStateOverBroadcast(mMessageId, mMessageClientId);
        // getContent is dereferenced without a null check, so a message is required here.
        AIMMsgCustomContent content = mMessage.getContent().getCustomContent();
        // An empty or null result list, or a message without custom content, ends in onError with
        // "message type error" even though the state-over broadcast was already sent.
        if(cloudResults != null && cloudResults.size() > 0 && content != null){
            // Only the first result is used; any further results are ignored.
            SendCloudResult sendCloudResult = cloudResults.get(0);
            Map<String, String> ext = new HashMap<>();
            ext.put("md5", sendCloudResult.md5);
            setNodeIdToBasicMessageInfoExtParams(sendCloudResult);
            // 9: 视频消息
            if (content.getType() == 9) {
                // For type 9 the thumbnail, md5 and redirect URL are written into the message's
                // original data before the listener hears of success.
                addBizArgsToVideoMessage(sendCloudResult);
            }
            mListener.onFinish(sendCloudResult.redirectFileUrl, ext);
        } else {
            mListener.onError("Upload Error", "message type error");
        }
    }

    /**
     * Does nothing when either node id is 0. Otherwise it parses the basicMessageInfo JSON from
     * the extension, sets both ids and writes the JSON back. Any exception, such as a null
     * extension or bad JSON, is swallowed and leaves the extension as it was.
     */
    private void setNodeIdToBasicMessageInfoExtParams(SendCloudResult sendCloudResult) {
        if(sendCloudResult.nodeId == 0 || sendCloudResult.parentNodeId == 0){
            return;
        }
        try {
            Map extension = mMessage.extension;
            String jsonStr = (String)extension.get("basicMessageInfo");
            if (!TextUtils.isEmpty(jsonStr)) {
                IcbuMessageExtraInfo.BasicInfo basicInfo = JsonMapper.json2pojo(jsonStr, IcbuMessageExtraInfo.BasicInfo.class);
                basicInfo.getExtParams().editor().setNodeId(sendCloudResult.nodeId);
                basicInfo.getExtParams().editor().setParentNodeId(sendCloudResult.parentNodeId);
                extension.put("basicMessageInfo", JsonMapper.getJsonString(basicInfo));
            }
        } catch (Exception ignored) {
        }
    }

    private void addBizArgsToVideoMessage(SendCloudResult sendCloudResult) {
        // getOriginalData parses a fresh map, so the edits below only persist through
        // setOriginalDataWithString.
        Map<String, String> originalData = getOriginalData();
        if (originalData != null) {
            originalData.put("pic", sendCloudResult.thumbnailUrl);
            originalData.put("md5", sendCloudResult.md5);
            originalData.put("url", sendCloudResult.redirectFileUrl);
            PaasMessageUtils.setOriginalDataWithString(mMessage, originalData);
        }
    }

    /**
     * Uses whatever mTargetFilePath holds at call time, so the video path must already point at
     * the compressed file.
     */
    public void sendMediaToOss() {
        //声明一个 Builder MediaInfo并且添加 TrackType
        MediaInfo mediaInfo = buildTargetMediaInfo();
        SendAssetManager.sendToCloud(mContext, mediaInfo, this);
    }

    public void uploadVideoToOss() {
        // Video uploads can start here without execute, so the pool registration is repeated here.
        OssMessageSendingPool.getPool().addPaasOssLocalMsgSending(mMessageClientId);
        final String originPath = getVideoLocalPath();
        // The target first becomes the original video path. It may be null when the original data
        // cannot be parsed, and is replaced by the compressed path once metadata is written.
        mTargetFilePath = originPath;

        // With the cache switch on, the lookup order is memory, then database, then fresh
        // compression. A cache entry counts only if its target path is non-empty and the file
        // still exists.
        if (ImAbUtils.sendVideoByCacheAb()) {
            VideoCompressCache memoryCache = PresenterVideoCompress.getInstance().getVideoCompressFromMemory(originPath);
            if (memoryCache != null && !TextUtils.isEmpty(memoryCache.targetFilePath) && MediaStoreUtil.isFilePathExists(memoryCache.targetFilePath)) {
                writeVideoMeta(originPath, memoryCache, COMPRESS_FROM_MEMORY);
                sendMediaToOss();
            } else {
                // The database lookup runs as a job. A miss and a thrown exception both fall back
                // to compression with caching enabled.
                TaskFactory.forJob(new Job<VideoCompressCache>() {
                    @Override
                    public VideoCompressCache doJob() throws Exception {
                        return PresenterVideoCompress.getInstance().getVideoCompressFromDB(originPath);
                    }
                }).onSuccess(new Success<VideoCompressCache>() {
                    @Override
                    public void result(VideoCompressCache videoCompressCache) {
                        if (videoCompressCache != null && !TextUtils.isEmpty(videoCompressCache.targetFilePath) && MediaStoreUtil.isFilePathExists(videoCompressCache.targetFilePath)) {
                            writeVideoMeta(originPath, videoCompressCache, COMPRESS_FROM_DATABASE);
                            sendMediaToOss();
                        } else {
                            compressAndSend(originPath, true);
                        }
                    }
                }).onError(new android.nirvana.core.async.contracts.Error() {
                    @Override
                    public void error(Exception e) {
                        compressAndSend(originPath, true);
                    }
                }).execute();
            }
        } else {
            // With the cache switch off, the video is always recompressed and the result is not
            // saved.
            compressAndSend(originPath, false);
        }
    }

    private void compressAndSend(final String originPath, final boolean sendVideoByCache) {
        // Compresses the original video, using the cover path from the message, and uploads the
        // compressed copy once done.
        ImInputUtils.compressMp4(originPath, getCoverLocalPath(),
                new ImInputUtils.MediaCompressCallback() {
                    @Override
                    public void onCompressed(MediaCompress result) {
                        if (ImLog.debug()) {
                            ImLog.dMsg(TAG, "compressAndSend onCompressed. result=" + result);
                        }
                        VideoCompressCache videoCompressCache = new VideoCompressCache(result);
                        // Metadata is written before sendMediaToOss so the upload uses the
                        // compressed path and size.
                        writeVideoMeta(originPath, videoCompressCache, COMPRESS_FROM_NORMAL);
                        sendMediaToOss();
                        // The result is saved under the original path only when the cache switch
                        // was on. It is saved after the upload starts, so saving does not delay
                        // sending.
                        if (sendVideoByCache) {
                            PresenterVideoCompress.getInstance().saveVideoCompress(originPath, videoCompressCache);
                        }

                        MessageOssFileUploadTrack.trackVideoCompressed(result.size, "dt");
                    }

                    @Override
                    public void onCompressing(float progress) {

                    }
                });
    }

    public void writeVideoMeta(String originPath, VideoCompressCache compressCache, String fromType) {
        // These three fields feed buildTargetMediaInfo, onReady tracking and the progress
        // broadcasts.
        mDuration = compressCache.duration;
        mFileSize = compressCache.size;
        mTargetFilePath = compressCache.targetFilePath;

        writeIntoOriginalData(compressCache, fromType);
        writeIntoExt(compressCache, fromType);
        writeIntoLocalExt(compressCache, fromType);
        // A database hit is copied into the memory cache, so the next lookup for the same original
        // path stops at memory.
        if (COMPRESS_FROM_DATABASE.equals(fromType)) {
            PresenterVideoCompress.getInstance().saveVideoCompressToMemory(originPath, compressCache);
        }

        PresenterVideoCompress.getInstance().videoCompressInfoTrackAsync(compressCache, fromType);
    }

    private void writeIntoExt(VideoCompressCache compressCache, String fromType) {
        // Creates the local extension map if it is missing and assigns it back to the message so
        // the puts below persist.
        HashMap<String, String> ext = mMessage.getLocalExtension();
        if (ext == null) {
            ext = new HashMap<>();
            mMessage.localExtension = ext;
        }
        ext.put("compress", "true");
        ext.put("duration", String.valueOf(compressCache.duration));
        ext.put("originalWidth", String.valueOf(compressCache.originalWidth));
        ext.put("originalHeight", String.valueOf(compressCache.originalHeight));
        ext.put("width", String.valueOf(compressCache.width));
        ext.put("height", String.valueOf(compressCache.height));
        ext.put("originalBitrate", String.valueOf(compressCache.originalBitrate));
        ext.put("bitrate", String.valueOf(compressCache.bitrate));
        ext.put("originalSize", String.valueOf(compressCache.originalSize));
        ext.put("size", String.valueOf(compressCache.size));

        // For example, a database hit whose cache holds a compressConsume of 1200 is written as
        // "0"; only a fresh compression records its real time.
        ext.put("compressConsume", String.valueOf(COMPRESS_FROM_NORMAL.equals(fromType) ? compressCache.compressConsume : 0));
    }

    private void writeIntoLocalExt(VideoCompressCache compressCache, String fromType) {
        // Writes into the same local extension map as writeIntoExt, under keys with a
        // compress_info_ prefix, and also records the source.
        HashMap<String, String> ext = mMessage.getLocalExtension();
        if (ext == null) {
            ext = new HashMap<>();
            mMessage.localExtension = ext;
        }

        ext.put("compress_info_from", fromType);
        ext.put("compress_info_compress_consume", String.valueOf(COMPRESS_FROM_NORMAL.equals(fromType) ? compressCache.compressConsume : 0));
        ext.put("compress_info_duration", String.valueOf(compressCache.duration));

        ext.put("compress_info_original_size", String.valueOf(compressCache.originalSize));
        ext.put("compress_info_original_width", String.valueOf(compressCache.originalWidth));
        ext.put("compress_info_original_height", String.valueOf(compressCache.originalHeight));
        ext.put("compress_info_original_bitrate", String.valueOf(compressCache.originalBitrate));

        ext.put("compress_info_size", String.valueOf(compressCache.size));
        ext.put("compress_info_width", String.valueOf(compressCache.width));
        ext.put("compress_info_height", String.valueOf(compressCache.height));
        ext.put("compress_info_bitrate", String.valueOf(compressCache.bitrate));
    }

    private void writeIntoOriginalData(VideoCompressCache compressCache, String fromType) {
        // Nothing is written when the custom content is missing or its JSON cannot be parsed.
        // Failures while writing back are swallowed.
        Map<String, String> originalData = getOriginalData();

        if (originalData != null) {
            try {
                originalData.put("duration", String.valueOf(compressCache.duration));
                originalData.put("originalSize", String.valueOf(compressCache.originalSize));
                originalData.put("size", String.valueOf(compressCache.size));
                originalData.put("width", String.valueOf(compressCache.width));
                originalData.put("height", String.valueOf(compressCache.height));
                originalData.put("originalWidth", String.valueOf(compressCache.originalWidth));
                originalData.put("originalHeight", String.valueOf(compressCache.originalHeight));
                originalData.put("compressConsume", String.valueOf(COMPRESS_FROM_NORMAL.equals(fromType) ? compressCache.compressConsume : 0));

                PaasMessageUtils.setOriginalDataWithString(mMessage, originalData);
            } catch (Exception ignored) {
            }
        }
    }

    private Map<String, String> getOriginalData() {
        // getContent is dereferenced without a null check; only a missing custom content returns
        // null.
        AIMMsgCustomContent content = mMessage.getContent().getCustomContent();
        if (content == null) {
            return null;
        }

        Map<String, String> originalData = null;
        try {
            // Decodes the custom content's binary data as UTF-8 JSON. A parse failure leaves the
            // result null.
            originalData = JsonMapper.jsonToMap(new String(content.binaryData, StandardCharsets.UTF_8));
        } catch (Exception ignored) {

        }
        return originalData;
    }

    private String getVideoLocalPath() {
        Map<String, String> originalData = getOriginalData();

        // When the original data is missing, this returns null at once and never checks the local
        // extension.
        if (originalData == null) {
            return null;
        }
        // The original data's video_local_path wins; the local extension is used only when it is
        // null or empty.
        String localPath = originalData.get("video_local_path");
        if (TextUtils.isEmpty(localPath)) {
            HashMap<String, String> ext = mMessage.getLocalExtension();
            if (ext != null) {
                localPath = ext.get("video_local_path");
            }
        }

        return localPath;
    }

    /**
     * Unlike getVideoLocalPath, this still falls back to the local extension when the original
     * data is missing.
     */
    private String getCoverLocalPath() {
        String localPath = null;
        Map<String, String> originalData = getOriginalData();
        if (originalData != null) {
            localPath = originalData.get("cover_local_path");
        }
        if (TextUtils.isEmpty(localPath)) {
            HashMap<String, String> ext = mMessage.getLocalExtension();
            if (ext != null) {
                localPath = ext.get("cover_local_path");
            }
        }
        return localPath;
    }

    @NonNull
    private MediaInfo buildTargetMediaInfo() {
        //声明一个 Builder MediaInfo
        String fromUid = null;
        String toUid = null;
        // With no sender, both ids stay null and the receivers are not examined.
        DPSUserId aimSelfId = mMessage.getSender();
        if(aimSelfId != null){
            fromUid = aimSelfId.getUid();
            ArrayList<DPSUserId> targetUserIds = mMessage.getReceivers();
            if(targetUserIds != null){
                // 取第一个不是自己的接收者
                for(DPSUserId targetUserId: targetUserIds){
                    // Picks the first receiver whose uid differs from the sender. If every
                    // receiver is the sender, toUid stays null.
                    if(!TextUtils.equals(fromUid, targetUserId.getUid())){
                       toUid = targetUserId.getUid();
                       break;
                    }
                }
            }
        }
        // A missing or self-addressed id pair only triggers a monitor event with result "0"; the
        // MediaInfo is still built and returned.
        if(TextUtils.isEmpty(fromUid) || TextUtils.isEmpty(toUid) || TextUtils.equals(fromUid, toUid)){
            TrackMap trackMap = new TrackMap("result","0")
                    .addMap("cId", mMessage.cid)
                    .addMap("selfAliId",fromUid)
                    .addMap("targetAliId", toUid);
            ImUtils.monitorUT("IMUploadBuildInfo", trackMap);
        }
        // The file extension comes from the current target path, so for video it is the compressed
        // file's extension.
        String fileExtension = FilenameUtils.getExtension(mTargetFilePath);
        return new MediaInfo.Builder(
                mTargetFilePath,
                fileExtension,
                fromUid,
                toUid,
                mMessage.cid
        ).trackType(mTrackType)
                .localFile(true)
                .extData(MapUtils.convertToObjMap(mMessage.getLocalExtension()))
                .build();
    }

}
