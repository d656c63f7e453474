// Stand-in for the media SDK's disk cache of video-resource answers: one file per video id in the app's cache directory.
package com.alibaba.sdk.android.mediaplayer.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class DoveVideoResourcesCacheUtils {

    private static File fileOf(Context context, String videoId) {
        File dir = new File(context.getCacheDir(), "dove_video_resources");
        dir.mkdirs();
        return new File(dir, Integer.toHexString(videoId.hashCode()) + ".json");
    }

    public static String readFile(Context context, String videoId) {
        if (context == null || videoId == null) return null;
        File file = fileOf(context, videoId);
        if (!file.isFile()) return null;
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (IOException e) {
            return null;
        }
    }

    public static void saveFile(Context context, String videoId, String data) {
        if (context == null || videoId == null || data == null) return;
        try {
            Files.write(fileOf(context, videoId).toPath(), data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException ignored) {
            // an answer that cannot be kept is asked for again next time
        }
    }
}
