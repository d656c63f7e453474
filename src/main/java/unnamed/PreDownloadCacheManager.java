package unnamed;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Records of pre-downloaded videos, by video id: each record is the string map the pre-download
 * code writes (url, cache key, bitrate, length, encode type, cache time). Kept for the process.
 */
public class PreDownloadCacheManager {

    private static final PreDownloadCacheManager INSTANCE = new PreDownloadCacheManager();

    private final Map<String, Map<String, String>> records = new LinkedHashMap<>();

    public static PreDownloadCacheManager getInstance() {
        return INSTANCE;
    }

    public synchronized boolean hasCacheInfo(String videoId) {
        return videoId != null && records.containsKey(videoId);
    }

    /** The record of a video, or null; a copy, so the caller's changes are not kept. */
    public synchronized Map<String, String> getCacheInfo(String videoId) {
        Map<String, String> record = videoId == null ? null : records.get(videoId);
        return record == null ? null : new HashMap<>(record);
    }

    public synchronized void putCacheInfo(String videoId, Map<String, String> info) {
        if (videoId != null && info != null) {
            records.put(videoId, new HashMap<>(info));
        }
    }

    public synchronized void removeCacheInfo(String videoId) {
        if (videoId != null) {
            records.remove(videoId);
        }
    }

    /** All records at this moment, so a caller may remove records while going through them. */
    public synchronized Map<String, Map<String, String>> getAllCacheInfo() {
        return new LinkedHashMap<>(records);
    }
}
