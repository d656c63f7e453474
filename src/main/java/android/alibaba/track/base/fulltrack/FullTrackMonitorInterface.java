/*
 * Every call reads or writes string entries in the tags map the caller passes in, so that map
 * holds all the trace state and the monitor keeps none between calls. The span id entry gates the
 * rest: stage and result calls do nothing until startSpan or startChildSpan has put it. The result
 * entry closes the span to further results and to new children. The tag setters all funnel into
 * putStringTag, and the alias methods near the end forward to the span, stage and finish calls
 * unchanged.
 */
package android.alibaba.track.base.fulltrack;

import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.UUID;

/**
 * Full-link trace monitor. A caller keeps one tags map per traced operation and passes it to each
 * call; this base monitor writes the span ids, the stage timings and the result into that map
 * (ttft_traceId / ttft_spanId, stage_&lt;name&gt;_start / _cost / _error, result / resultCode /
 * resultMsg). A tracer-backed monitor overrides the span and stage calls. The trace/track and
 * stage/step names the IM services use are the same calls under their names.
 */
public class FullTrackMonitorInterface {

    /**
     * Its presence marks a started span and is checked before any stage or result is written.
     */
    public static final String KEY_TRACE_ID = "ttft_traceId";
    public static final String KEY_SPAN_ID = "ttft_spanId";

    private static final FullTrackMonitorInterface INSTANCE = new FullTrackMonitorInterface();

    public static FullTrackMonitorInterface getInstance() {
        return INSTANCE;
    }

    /** Chained tag setter bound to one tags map. */
    public abstract static class TagChain {
        public abstract TagChain putNumberTag(String tagKey, Number tagValue);

        public abstract TagChain putStringTag(String tagKey, String tagValue);

        public abstract TagChain putBooleanTag(String tagKey, boolean tagValue);
    }

    /**
     * Chained calls go to the shared getInstance() monitor, not to the one that built the chain,
     * and each call returns a new chain over the same map.
     */
    private static final class MapTagChain extends TagChain {
        private final Map<String, String> tags;

        MapTagChain(Map<String, String> tags) {
            this.tags = tags;
        }

        @Override
        public TagChain putNumberTag(String tagKey, Number tagValue) {
            return getInstance().putNumberTag(tags, tagKey, tagValue);
        }

        @Override
        public TagChain putStringTag(String tagKey, String tagValue) {
            return getInstance().putStringTag(tags, tagKey, tagValue);
        }

        @Override
        public TagChain putBooleanTag(String tagKey, boolean tagValue) {
            return getInstance().putBooleanTag(tags, tagKey, tagValue);
        }
    }

    public void init(Application application) {
    }

    /**
     * A null number becomes null and is dropped; 3.5 is stored as "3.5".
     */
    public TagChain putNumberTag(@NonNull Map<String, String> tags, String key, Number value) {
        return putStringTag(tags, key, value == null ? null : String.valueOf(value));
    }

    /**
     * Skips the write for a null map, a null or empty key or a null value, but still returns a
     * chain, so one bad tag doesn't break a chain of puts.
     */
    public TagChain putStringTag(@NonNull Map<String, String> tags, String key, String value) {
        if (tags != null && !TextUtils.isEmpty(key) && value != null) {
            tags.put(key, value);
        }
        return new MapTagChain(tags);
    }

    public TagChain putBooleanTag(@NonNull Map<String, String> tags, String key, boolean value) {
        return putStringTag(tags, key, String.valueOf(value));
    }

    /** Starts a span unless the map already names one. */
    public void startSpan(@NonNull Map<String, String> tags, String operateModule, String operateName) {
        // A map that already has a span id is left alone, so a second start keeps the original ids
        // and startTime.
        if (tags == null || tags.containsKey(KEY_SPAN_ID)) {
            return;
        }
        tags.put(KEY_TRACE_ID, UUID.randomUUID().toString());
        tags.put(KEY_SPAN_ID, UUID.randomUUID().toString());
        tags.put("module", String.valueOf(operateModule));
        tags.put("operation", String.valueOf(operateName));
        tags.put("startTime", String.valueOf(System.currentTimeMillis()));
    }

    /** Starts a span in the parent's trace, only while the parent is running. */
    public void startChildSpan(@NonNull Map<String, String> tags, @NonNull Map<String, String> parentTags, String operateModule, String operateName) {
        if (tags == null || parentTags == null || !parentTags.containsKey(KEY_SPAN_ID) || parentTags.containsKey("result")) {
            return;
        }
        // startSpan draws a fresh trace id that the next line replaces with the parent's, so both
        // share one trace while the child keeps its own span id.
        startSpan(tags, operateModule, operateName);
        tags.put(KEY_TRACE_ID, parentTags.get(KEY_TRACE_ID));
        tags.put("parentSpanId", parentTags.get(KEY_SPAN_ID));
    }

    public void startStage(@NonNull Map<String, String> tags, String stageName) {
        // Starting a stage again overwrites its start, so the cost counts from the latest start.
        if (tags != null && tags.containsKey(KEY_SPAN_ID)) {
            tags.put("stage_" + stageName + "_start", String.valueOf(System.currentTimeMillis()));
        }
    }

    public void finishStage(@NonNull Map<String, String> tags, String stageName) {
        // Cost is now minus the stored start, e.g. 1250 - 1000 gives "250"; a stage never started
        // gets no cost, and finishing twice rewrites it.
        String start = tags == null ? null : tags.get("stage_" + stageName + "_start");
        if (start != null) {
            tags.put("stage_" + stageName + "_cost", String.valueOf(System.currentTimeMillis() - Long.parseLong(start)));
        }
    }

    public void finishStageWithData(@NonNull Map<String, String> tags, String stageName, String reason) {
        finishStage(tags, stageName);
        // The error is written whenever the span has started, even for a stage with no start; a
        // null reason is stored as "null".
        if (tags != null && tags.containsKey(KEY_SPAN_ID)) {
            tags.put("stage_" + stageName + "_error", String.valueOf(reason));
        }
    }

    public void finishSuccess(@NonNull Map<String, String> tags) {
        finish(tags, "succeed", null);
    }

    public void finishFailure(@NonNull Map<String, String> tags, String resultCode, String resultMsg) {
        finish(tags, resultCode, resultMsg);
    }

    private void finish(Map<String, String> tags, String resultCode, String resultMsg) {
        // Only the first finish counts; once result is set, later calls change nothing.
        if (tags == null || !tags.containsKey(KEY_SPAN_ID) || tags.containsKey("result")) {
            return;
        }
        // Only the code "succeed" maps to success, so finishFailure with "succeed" records success
        // too; a null code gives failure and resultCode "null".
        tags.put("result", "succeed".equals(resultCode) ? "success" : "failure");
        tags.put("resultCode", String.valueOf(resultCode));
        if (resultMsg != null) {
            tags.put("resultMsg", resultMsg);
        }
    }

    /**
     * From here on each method forwards unchanged to the span, tag, stage or finish call it stands
     * for.
     */
    public void startTrace(@NonNull Map<String, String> tags, String operateModule, String operateName) {
        startSpan(tags, operateModule, operateName);
    }

    public void endTrace(@NonNull Map<String, String> tags) {
        finishSuccess(tags);
    }

    public void failTrace(@NonNull Map<String, String> tags, String resultCode, String resultMsg) {
        finishFailure(tags, resultCode, resultMsg);
    }

    public void addTag(@NonNull Map<String, String> tags, String key, String value) {
        putStringTag(tags, key, value);
    }

    public void endStage(@NonNull Map<String, String> tags, String stageName) {
        finishStage(tags, stageName);
    }

    public void failStage(@NonNull Map<String, String> tags, String stageName, String reason) {
        finishStageWithData(tags, stageName, reason);
    }

    public void startTrack(@NonNull Map<String, String> tags, String operateModule, String operateName) {
        startSpan(tags, operateModule, operateName);
    }

    public void completeTrack(@NonNull Map<String, String> tags) {
        finishSuccess(tags);
    }

    public void failTrack(@NonNull Map<String, String> tags, String resultCode, String resultMsg) {
        finishFailure(tags, resultCode, resultMsg);
    }

    public void startStep(@NonNull Map<String, String> tags, String stepName) {
        startStage(tags, stepName);
    }

    public void endStep(@NonNull Map<String, String> tags, String stepName) {
        finishStage(tags, stepName);
    }

    public void failStep(@NonNull Map<String, String> tags, String stepName, String reason) {
        finishStageWithData(tags, stepName, reason);
    }
}
