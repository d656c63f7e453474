// Stand-in for the Taobao media SDK's play-control base: picks the URL to play from the media info
// of the context (the first stream of "resources" with a video_url, or the first live address) and
// reports whether one was found.
package com.taobao.mediaplay;

import org.json.JSONArray;
import org.json.JSONObject;

public class a {

    public interface PickCallback {
        void onPick(boolean success, String message);
    }

    private final MediaPlayControlContext context;

    public a(MediaPlayControlContext context) {
        this.context = context;
    }

    public void pickVideoUrl(PickCallback callback) {
        boolean found = false;
        JSONObject info = context.mMediaInfoParams;
        JSONArray resources = info == null ? null : info.optJSONArray("resources");
        if (resources != null) {
            for (int i = 0; i < resources.length() && !found; i++) {
                JSONObject resource = resources.optJSONObject(i);
                String url = resource == null ? null : resource.optString("video_url", null);
                if (url != null && !url.isEmpty()) {
                    context.setVideoUrl(url);
                    context.setVideoDefinition(resource.optString("definition", null));
                    context.setCacheKey(resource.optString("cacheKey", null));
                    found = true;
                }
            }
        }
        if (!found && context.mMediaLiveInfo != null && context.mMediaLiveInfo.liveUrlList != null
                && !context.mMediaLiveInfo.liveUrlList.isEmpty()) {
            context.setVideoUrl(context.mMediaLiveInfo.liveUrlList.get(0));
            found = true;
        }
        if (callback != null) {
            callback.onPick(found, found ? "picked" : "no playable url");
        }
    }
}
