package unnamed;

import android.content.Context;
import android.text.TextUtils;

import com.galnetra.android.product.detail.video.VideoFullScreenActivity;

/**
 * Plays a video by its address in the app's full-screen player, with its cover image while it
 * loads. The scene names where it was opened from; the player does not use it.
 */
public class VideoPlayHelper {

    public static void playVideo(Context context, String scene, String videoUrl, String coverUrl) {
        if (context == null || TextUtils.isEmpty(videoUrl)) {
            return;
        }
        VideoFullScreenActivity.Launcher.start(context, videoUrl, coverUrl);
    }
}
