// Stand-in gateway (stubs.gateway): the cloud-video query behind the media SDK's player views. Videos
// are added to its store with their streams; a query answers the video's streams for the codec and
// definition order asked (H.265 streams only when "expectedCodec" is H265), or fails for an unknown id.
package stubs.gateway;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class CloudVideoApi implements GatewayApi {
    public static final String NAME = "mtop.icbu.cloudvideo.video.query";

    private static final class Video {
        final int durationSeconds;
        final List<JSONObject> streams = new CopyOnWriteArrayList<>();

        Video(int durationSeconds) {
            this.durationSeconds = durationSeconds;
        }
    }

    private final Map<String, Video> videos = new ConcurrentHashMap<>();

    /** A video of the given length (seconds); its streams are added with addStream. */
    public void addVideo(String videoId, int durationSeconds) {
        videos.put(videoId, new Video(durationSeconds));
    }

    /** A stream of a video: its definition (ld, sd, hd, ud; "_265" suffix for H.265), URL and frame size. */
    public void addStream(String videoId, String definition, String url, int width, int height) {
        Video video = videos.get(videoId);
        if (video == null) {
            throw new IllegalArgumentException("no video " + videoId);
        }
        JSONObject stream = new JSONObject();
        stream.put("definition", definition);
        stream.put("video_url", url);
        stream.put("cacheKey", videoId + "_" + definition);
        stream.put("width", width);
        stream.put("height", height);
        video.streams.add(stream);
    }

    @Override
    public JSONObject call(GatewayCall call) throws GatewayError {
        String videoId = call.requireParam("videoId");
        Video video = videos.get(videoId);
        if (video == null) {
            throw new GatewayError("VIDEO_NOT_EXIST", "no video " + videoId);
        }
        boolean h265 = "H265".equalsIgnoreCase(call.param("expectedCodec"));
        String priority = call.param("expectedDefPriority");
        List<String> order = new ArrayList<>();
        if (priority != null) {
            for (String definition : priority.split("#")) {
                if (!definition.isEmpty()) order.add(definition);
            }
        }
        List<JSONObject> streams = new ArrayList<>();
        for (JSONObject stream : video.streams) {
            if (h265 || !stream.getString("definition").endsWith("_265")) {
                streams.add(stream);
            }
        }
        streams.sort((a, b) -> Integer.compare(rank(order, a), rank(order, b)));
        JSONObject data = new JSONObject();
        data.put("id", videoId);
        data.put("duration", video.durationSeconds);
        data.put("resources", new JSONArray(new ArrayList<Object>(streams)));
        return data;
    }

    private static int rank(List<String> order, JSONObject stream) {
        String definition = stream.getString("definition");
        String base = definition.endsWith("_265") ? definition.substring(0, definition.length() - 4) : definition;
        int index = order.indexOf(base);
        return index < 0 ? order.size() : index;
    }
}
