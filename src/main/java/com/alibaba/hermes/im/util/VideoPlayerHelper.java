/*
 * Turns every video message in a chat into a list of playable entries and opens a preview page for
 * it. For each message the entry points to the local cached file when that file is complete, and
 * to the remote URL otherwise. The code records where the tapped message sits in the list and
 * trims long lists to a window of about 50 entries around it. The six-argument startPreview builds
 * the list on the database queue, then passes it to the three-argument overload. That overload
 * encodes the list and the index into a route URL.
 */
package com.alibaba.hermes.im.util;

import android.alibaba.image.sdk.pojo.VideoCacheFile;
import android.alibaba.track.base.model.TrackMap;
import android.content.Context;
import android.net.Uri;
import android.nirvana.core.async.TaskFactory;
import android.nirvana.core.async.contracts.Job;
import android.nirvana.core.async.contracts.Success;
import android.nirvana.core.bus.route.RouteConfig;
import android.text.TextUtils;

import androidx.annotation.VisibleForTesting;

import com.alibaba.fastjson.JSON;
import com.alibaba.hermes.im.presenter.PresenterChat;
import com.alibaba.im.common.asset.AssetHelper;
import com.alibaba.im.common.asset.MediaId;
import com.alibaba.im.common.paas.PaasFacadeUtil;
import com.alibaba.openatm.model.ImMessage;
import com.alibaba.openatm.model.ImMessageElement;
import com.alibaba.openatm.openim.model.AtmVideoMessageElement;
import com.alibaba.openatm.util.ImLog;
import com.alibaba.openatm.util.ImUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import unnamed.ExecutorRegistry;

public class VideoPlayerHelper {

    private static final String TAG = "VideoPlayerHelper";

    /**
     * All three entry cases in getVideoIndex build their VideoCacheFile here. They differ only in
     * the videoPath they pass: a remote URL or a local absolute path.
     */
    private static VideoCacheFile createVideoCacheFile(String coverUrl,String videoPath,long size,int width,int height,String messageId) {
        VideoCacheFile videoCacheFile = new VideoCacheFile();
        videoCacheFile.setCoverImageUrl(coverUrl);
        videoCacheFile.setVideoPath(videoPath);
        videoCacheFile.setFileSize(size);
        videoCacheFile.setWidth(width);
        videoCacheFile.setHeight(height);
        videoCacheFile.setMessageId(messageId);
        return videoCacheFile;
    }

    /**
     * Result of getVideoIndex. cacheFiles is the list sent to the preview page, and videoIndex is
     * the position of the tapped message within it. videoIndex is -1 when that message produced no
     * entry.
     */
    public static class VideoCacheListFile{
        public int videoIndex;
        public ArrayList<VideoCacheFile> cacheFiles;
    }

    /**
     * Walks presenterChat.listAllMessages() in order and skips elements that are not
     * AtmVideoMessageElement. It collects one entry per usable video, then trims the list and
     * adjusts the index so it still points at the same message.
     */
    @VisibleForTesting
    public static VideoCacheListFile getVideoIndex(ImMessage message,PresenterChat presenterChat) {
        VideoCacheListFile videoCacheListFile = new VideoCacheListFile();
        // resultFiles is the holder's own list, so the addAll calls below fill the returned result
        // directly.
        ArrayList<VideoCacheFile> resultFiles = videoCacheListFile.cacheFiles = new ArrayList<>();
        final List<ImMessage> totalVideoList = presenterChat.listAllMessages();
        List<VideoCacheFile> allCacheFiles = new ArrayList<>();
        int videoIndex = -1;
        for (int i = 0;i<totalVideoList.size();i++) {
            ImMessage msg = totalVideoList.get(i);
            ImMessageElement imMessageElement = msg.getMessageElement();
            if (imMessageElement instanceof AtmVideoMessageElement) {
                AtmVideoMessageElement videoMessageElement
                        = (AtmVideoMessageElement)imMessageElement;
                // The video path and the message id together form the MediaId used to look up a
                // locally cached asset.
                String uniqueKey = videoMessageElement.getVideoPath();
                int sizeBeforeAdd = allCacheFiles.size();
                String videoCachePath = AssetHelper.getFileAbsolutePath(MediaId.build("video",uniqueKey,msg.getId()));
                // With no cached path, the entry uses the remote video URL. The message is skipped
                // entirely when its video path is null or its id is empty.
                if(videoCachePath == null) {
                    final String previewUrl = PaasFacadeUtil.getTestEnvAliCloudUrl(videoMessageElement.getPreviewUrl());
                    if (null != videoMessageElement.getVideoPath()
                            && !TextUtils.isEmpty(msg.getId())) {
                        VideoCacheFile file = createVideoCacheFile(previewUrl
                                ,PaasFacadeUtil.getTestEnvAliCloudUrl(videoMessageElement.getVideoPath())
                                ,videoMessageElement.getSize()
                                ,videoMessageElement.getWidth()
                                ,videoMessageElement.getHeight()
                                ,msg.getId());
                        allCacheFiles.add(file);
                    }
                } else {
                    File videoCacheFile = new File(videoCachePath);
                    boolean isExit = videoCacheFile.exists();
                    // The cache counts as complete only when the file length equals the size in
                    // the message element. For example, 600,000 bytes on disk for a 1,000,000-byte
                    // video falls back to the remote URL.
                    boolean isCompleteCacheFile =
                            isExit && videoCacheFile.length() == videoMessageElement.getSize();
                    if (TextUtils.isEmpty(videoMessageElement.getVideoPath()) || !isExit || !isCompleteCacheFile) {
                        final String previewUrl = PaasFacadeUtil.getTestEnvAliCloudUrl(videoMessageElement.getPreviewUrl());
                        if (null != videoMessageElement.getVideoPath()
                                && !TextUtils.isEmpty(msg.getId())) {
                            VideoCacheFile file = createVideoCacheFile(previewUrl
                                    ,PaasFacadeUtil.getTestEnvAliCloudUrl(videoMessageElement.getVideoPath())
                                    ,videoMessageElement.getSize()
                                    ,videoMessageElement.getWidth()
                                    ,videoMessageElement.getHeight()
                                    ,msg.getId());
                            allCacheFiles.add(file);
                        }
                    } else {
                        final String previewUrl = PaasFacadeUtil.getTestEnvAliCloudUrl(videoMessageElement.getPreviewUrl());
                        VideoCacheFile file = createVideoCacheFile(previewUrl
                                ,videoCacheFile.getAbsolutePath()
                                ,videoMessageElement.getSize()
                                ,videoMessageElement.getWidth()
                                ,videoMessageElement.getHeight()
                                ,msg.getId());
                        allCacheFiles.add(file);
                    }
                }
                // Comparing against sizeBeforeAdd means the index is set only when this message
                // actually added an entry. The index is then the position of that newest entry.
                if (TextUtils.equals(msg.getId(), message.getId()) && allCacheFiles.size() > sizeBeforeAdd) {
                    videoIndex = allCacheFiles.size() - 1;
                }
            }
        }

        // keep at most a window of about 50 videos around the current one
        if (allCacheFiles.size() > 50) {
            // Example with 100 entries: a current index of 90 leaves 10 after it (fewer than 25),
            // so entries 50 to 99 are kept and the index becomes 50-10=40. An index of 40 keeps
            // entries 16 to 64, with the index at 24. An index of 10 keeps entries 0 to 50, with
            // the index at 10. An index of -1 keeps entries 0 to 50 and stays -1.
            int startIndex;
            int endIndex;
            if (allCacheFiles.size() - videoIndex < 25) {
                startIndex = allCacheFiles.size() - 50;
                endIndex = allCacheFiles.size() - 1;
                videoIndex = 50 - (allCacheFiles.size() - videoIndex);
            } else {
                startIndex = videoIndex >= 24 ? videoIndex - 24 : 0;
                endIndex = videoIndex >= 24 ? videoIndex + 24 : 50;
                videoIndex = Math.min(videoIndex, 24);
            }
            // endIndex is inclusive, so one is added to get the exclusive end that subList
            // expects.
            resultFiles.addAll(allCacheFiles.subList(startIndex, endIndex + 1));
            // The metric reports the count before trimming together with the adjusted index.
            ImUtils.monitorUT(TAG,  new TrackMap("videoSize", String.valueOf(allCacheFiles.size())).addMap("pictureIndex", videoIndex));
        } else {
            resultFiles.addAll(allCacheFiles);
            ImUtils.monitorUT(TAG,  new TrackMap("videoSize", String.valueOf(allCacheFiles.size())).addMap("pictureIndex", videoIndex));
        }

        videoCacheListFile.videoIndex = videoIndex;
        return videoCacheListFile;
    }

    /**
     * Builds the list on the database queue and opens the preview when it finishes. A failure
     * while building is logged, and no page opens.
     */
    public static void startPreview(final Context context, final ImMessage currentMsg, final PresenterChat presenter, final String videoId, final String scene, final Map<String, String> baseMap) {
        TaskFactory.forJob(new Job<VideoCacheListFile>() {
            @Override
            public VideoCacheListFile doJob() throws Exception {
                // Running here puts the message listing and the file existence and length checks
                // on the database queue. Only the finished result is handed to the success
                // callback.
                return getVideoIndex(currentMsg,presenter);
            }
        }).success(new Success<VideoCacheListFile>() {
            @Override
            public void result(VideoCacheListFile result) {
                startPreview(context, scene, result);
            }
        }).error(new android.nirvana.core.async.contracts.Error() {
            @Override
            public void error(Exception exception) {
                ImLog.eMsg(TAG, "getVideoIndex error: " + exception);
            }
        }).fire(ExecutorRegistry.getDatabaseQueue());
    }

    /**
     * Returns without navigating when the context is null, the scene is empty, or the list is null
     * or empty. cacheListFile itself must not be null because its field is read directly.
     */
    public static void startPreview(Context context, String  videoScenes, VideoCacheListFile cacheListFile) {
        if (context == null) return;

        if (TextUtils.isEmpty(videoScenes)) {
            ImLog.eMsg(TAG, "TextUtils.isEmpty(playScene)");
            return;
        }
        ArrayList<VideoCacheFile> cacheFiles = cacheListFile.cacheFiles;
        if (cacheFiles == null || cacheFiles.size() == 0) {
            ImLog.eMsg(TAG, "videoUrl,videoId,resource params error");
            return;
        }

        try {
            // The list is serialized to JSON and URI-encoded so it travels as a single query
            // value. The index is appended as is and can be -1.
            String videoResource = Uri.encode(JSON.toJSONString(cacheListFile.cacheFiles));
            int videoIndex = cacheListFile.videoIndex;
            String url = "exampleapp://hermesVideoPreview" +
                    "?scene=" + videoScenes +
                    "&resource=" + videoResource +
                    "&index=" + videoIndex;
            RouteConfig.getInstance().getRouter().jumpPage(context ,url);
        } catch (Exception e) {
            ImLog.eMsg(TAG, "json parese error");
        }
    }
}
