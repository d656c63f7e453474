/*
 * Tracks operations as Falco tracer spans and uses each caller's tags map as the handle. Starting
 * a span writes its trace and span ids into the map under ttft_traceId and ttft_spanId. Every
 * later call rebuilds a TraceSpanKey from those two entries to find the live span in spanMap.
 * Stages of a span are kept as TitanStage lists in stagesMap and serialized as JSON into
 * ttft_stages after each change. Calls need startSpan or startChildSpan first, since tag, stage
 * and finish calls on a map without registered ids do nothing on the tracer. finishSpan writes
 * timing and result entries into the map and drops both map entries for the key.
 */
package android.alibaba.track.impl.fulltrack;

import android.alibaba.track.TrackModule;
import android.alibaba.track.base.fulltrack.FullTrackMonitorInterface;
import android.app.Application;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.taobao.analysis.v3.FalcoAbilitySpan;
import com.taobao.analysis.v3.FalcoGlobalTracer;
import com.taobao.analysis.v3.FalcoSpan;
import com.taobao.analysis.v3.FalcoTracer;
import com.taobao.analysis.v3.e;
import com.taobao.opentracing.api.Span;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.TraceSpanKey;

public final class FullTrackMonitor extends FullTrackMonitorInterface {

    public static final String TAG = "FullTrackMonitor";

    /**
     * Live spans by trace and span id; startSpan and startChildSpan add entries and only
     * finishSpan removes them.
     */
    public final Map<TraceSpanKey, FalcoSpan> spanMap = new ConcurrentHashMap<>();
    /**
     * Stage lists per span, under the same keys as spanMap; the stored list is the same one
     * getStages returns and startStage appends to.
     */
    public final Map<TraceSpanKey, List<TitanStage>> stagesMap = new ConcurrentHashMap<>();

    /**
     * Chainable tag writer over one tags map; each put goes through whatever
     * FullTrackMonitorInterface.getInstance() returns, then returns this builder so the next put
     * can follow.
     */
    public static class TagBuilder extends TagChain {
        public Map<String, String> tags;

        public TagBuilder(@NonNull Map<String, String> tags) {
            this.tags = tags;
        }

        @Override
        public TagBuilder putNumberTag(String tagKey, Number tagValue) {
            FullTrackMonitorInterface.getInstance().putNumberTag(this.tags, tagKey, tagValue);
            return this;
        }

        @Override
        public TagBuilder putStringTag(String tagKey, String tagValue) {
            FullTrackMonitorInterface.getInstance().putStringTag(this.tags, tagKey, tagValue);
            return this;
        }

        @Override
        public TagBuilder putBooleanTag(String tagKey, boolean tagValue) {
            FullTrackMonitorInterface.getInstance().putBooleanTag(this.tags, tagKey, tagValue);
            return this;
        }
    }

    /**
     * Sets a number tag on the span found from the map's ids; unlike putStringTag, the value is
     * not copied into the map. With no live span nothing is written, yet a builder over the same
     * map is still returned.
     */
    @Override
    public TagChain putNumberTag(@NonNull Map<String, String> tags, String key, Number value) {
        Span span = findSpan(tags);
        if (span != null) {
            span.setTag(key, value);
        }
        return new TagBuilder(tags);
    }

    /**
     * The string value goes both to the span and into the tags map itself, but only when a live
     * span is found.
     */
    @Override
    public TagChain putStringTag(@NonNull Map<String, String> tags, String key, String value) {
        Span span = findSpan(tags);
        if (span != null) {
            span.setTag(key, value);
            tags.put(key, value);
        }
        return new TagBuilder(tags);
    }

    @Override
    public TagChain putBooleanTag(@NonNull Map<String, String> tags, String key, boolean value) {
        Span span = findSpan(tags);
        if (span != null) {
            span.setTag(key, value);
        }
        return new TagBuilder(tags);
    }

    /**
     * Starts a span as a child of the one identified by parentTags and writes the child's ids into
     * tags, so later calls on tags address the child. With no tracer or no live parent nothing is
     * started and tags is left unchanged.
     */
    @Override
    public void startChildSpan(@NonNull Map<String, String> tags, @NonNull Map<String, String> parentTags, String operateModule, String operateName) {
        FalcoTracer tracer = FalcoGlobalTracer.get();
        if (tracer == null) {
            if (TrackModule.debug) {
            }
            return;
        }
        FalcoTracer.FalcoSpanBuilder spanBuilder = tracer.buildSpan(operateModule, operateName);
        FalcoSpan spanParent = findSpan(parentTags);
        if (spanParent != null) {
            FalcoAbilitySpan abilitySpan = spanBuilder.asChildOf(spanParent).startAbilitySpan();
            // The key is built from the new span's own ids, the same pair putSpanInfo writes into
            // tags, so findSpan(tags) later resolves to this span.
            TraceSpanKey key = new TraceSpanKey(abilitySpan.context().toTraceId(), abilitySpan.context().toSpanId());
            if (!spanMap.containsKey(key)) {
                spanMap.put(key, abilitySpan);
            }

            this.putSpanInfo(tags, abilitySpan);
        }else {
            if (TrackModule.debug) {
            }
        }
    }

    @Override
    public void finishSuccess(@NonNull Map<String, String> tags) {
        // Ends the span as successful with the result code "succeed"; finishSpan writes the
        // resulting entries.
        this.finishSpan(tags, true, "succeed", null);
    }

    @Override
    public void finishFailure(@NonNull Map<String, String> tags, String resultCode, String resultMsg) {
        this.finishSpan(tags, false, resultCode, resultMsg);
    }

    /**
     * Finishes the named stage on the tracer span. If startStage created a TitanStage with that
     * name, it is finished with the same end time and ttft_stages is rewritten with the whole
     * list. A stage never started here is still finished on the tracer span, but ttft_stages is
     * left as it was.
     */
    @Override
    public void finishStage(@NonNull Map<String, String> tags, String stageName) {
        FalcoSpan span = findSpan(tags);
        if (span != null) {
            long endTime = System.currentTimeMillis();
            span.customStage(stageName).finish(endTime);

            TitanStage stage = this.findStage(tags, stageName);
            if (stage != null) {
                stage.finish(endTime);
                tags.put("ttft_stages", JSON.toJSONString(this.getStages(tags)));
            }
        }else {
            if (TrackModule.debug) {
            }
        }
    }

    /**
     * Works like finishStage, with reason passed to both the tracer stage and the TitanStage.
     */
    @Override
    public void finishStageWithData(@NonNull Map<String, String> tags, String stageName, String reason) {
        FalcoSpan span = findSpan(tags);
        if (span != null) {
            long startTime = System.currentTimeMillis();
            span.customStage(stageName).finish(System.currentTimeMillis(), reason);

            TitanStage stage = this.findStage(tags, stageName);
            if (stage != null) {
                stage.finish(startTime, reason);
                tags.put("ttft_stages", JSON.toJSONString(this.getStages(tags)));
            }
        }else {
            if (TrackModule.debug) {
            }
        }
    }

    /**
     * The application argument is not used.
     */
    @Override
    public void init(Application application) {
        e.e().f();
    }

    /**
     * Starts a root span unless the map already names a live span, in which case the call returns
     * without change, so repeated calls with one map start only one span. ttft_startTime is
     * recorded in milliseconds so finishSpan can compute the cost.
     */
    @Override
    public void startSpan(@NonNull Map<String, String> tags, String operateModule, String operateName) {

        FalcoSpan span = this.findSpan(tags);
        if (span != null) {
            if (TrackModule.debug) {
                span.toString();
            }
            return;
        }
        FalcoTracer tracer = FalcoGlobalTracer.get();
        if (tracer == null) {
            if (TrackModule.debug) {
            }
            return;
        }

        TraceSpanKey key;
        FalcoAbilitySpan abilitySpan = tracer.buildSpan(operateModule, operateName).startAbilitySpan();
        String traceId = abilitySpan.context().toTraceId();
        String spanId = abilitySpan.context().toSpanId();

        long startTime = System.currentTimeMillis();
        tags.put("ttft_startTime", String.valueOf(startTime));

        // putSpanInfo overwrites any ids left in the map, for example from a span already
        // finished, so the map now points at the new span.
        this.putSpanInfo(tags, abilitySpan);

        key = new TraceSpanKey(traceId, spanId);
        if (!spanMap.containsKey(key)) {
            spanMap.put(key, abilitySpan);
        }
    }
    /**
     * Starts a stage on the tracer span and, the first time a name is used for this span, records
     * a TitanStage with the same start time. A second start with the same name restarts only the
     * tracer stage; the existing TitanStage keeps its first start time.
     */
    @Override
    public void startStage(@NonNull Map<String, String> tags, String stageName) {

        FalcoSpan span = this.findSpan(tags);
        if (span != null) {
            long now = System.currentTimeMillis();
            span.customStage(stageName).start(now);

            TitanStage stage = this.findStage(tags, stageName);
            if (stage == null) {
                stage = new TitanStage(stageName);
                stage.start(now);

                // The first stage of a span gets a new list; later stages append to the list
                // already held in stagesMap, and the put keeps the key pointing at it.
                List<TitanStage> stages = this.getStages(tags);
                if (stages == null) {
                    stages = new ArrayList<>();
                }
                stages.add(stage);

                TraceSpanKey key = this.getSpanKey(tags);
                stagesMap.put(key, stages);
                tags.put("ttft_stages", JSON.toJSONString(stages));
            }else {
                if (TrackModule.debug) {
                }
            }

        }else {
            if (TrackModule.debug) {
            }
        }
    }

    /**
     * Finishes the span with resultCode, then writes ttft_finishTime, ttft_result, ttft_resultCode
     * and, when given, ttft_resultMsg into tags. The cost is the finish time minus the start time:
     * ttft_startTime "1000" and an end time of 1250 give ttft_costTime "250". A start value that
     * is not a number is caught, and the cost is left out.
     */
    public final void finishSpan(@NonNull Map<String, String> tags, boolean isSuccess, String resultCode, String resultMsg) {
        FalcoSpan span = findSpan(tags);
        if (span != null) {
            span.finish(resultCode);
            long endTime = System.currentTimeMillis();
            tags.put("ttft_finishTime", String.valueOf(endTime));

            String startTime = tags.get("ttft_startTime");
            if (!TextUtils.isEmpty(startTime)) {
                long costTime;
                try {
                    long startTimeLong = Long.parseLong(startTime);
                    costTime = endTime - startTimeLong;
                    tags.put("ttft_costTime", String.valueOf(costTime));
                } catch (Exception e) {
                }
            }

            tags.put("ttft_result", isSuccess ? "true" : "false");
            tags.put("ttft_resultCode", resultCode);
            if (!TextUtils.isEmpty(resultMsg)) {
                tags.put("ttft_resultMsg", resultMsg);
            }

            // Removing both entries ends the span's life here; the ids stay in tags, but later
            // tag, stage or finish calls with this map find no span and do nothing.
            TraceSpanKey key = this.getSpanKey(tags);
            if (key != null) {
                spanMap.remove(key);
                stagesMap.remove(key);
            }
        }else {
            if (TrackModule.debug) {
            }
        }
    }

    /**
     * Copies the span's identity into tags; the two id entries written here are the ones
     * getSpanKey reads back.
     */
    public final void putSpanInfo(@NonNull Map<String, String> tags, FalcoSpan abilitySpan) {

        tags.put("ttft_traceId", abilitySpan.context().toTraceId());
        tags.put("ttft_spanId", abilitySpan.context().toSpanId());
        tags.put("ttft_operationName", abilitySpan.getModule());
        tags.put("ttft_module", abilitySpan.getModule());
        tags.put("ttft_scene", abilitySpan.getScene());
    }

    public final FalcoSpan findSpan(@NonNull Map<String, String> tags) {
        TraceSpanKey key = this.getSpanKey(tags);
        if (key != null) {
            return spanMap.get(key);
        }
        return null;
    }

    /**
     * Returns null unless both id entries are present and non-empty. Callers check for null before
     * touching the concurrent maps, which do not accept null keys.
     */
    public final TraceSpanKey getSpanKey(@NonNull Map<String, String> tags) {
        String traceId, spanId;
        traceId = tags.get("ttft_traceId");
        spanId = tags.get("ttft_spanId");
        if (!TextUtils.isEmpty(traceId) && !TextUtils.isEmpty(spanId)) {
            return new TraceSpanKey(traceId, spanId);
        }
        return null;
    }

    /**
     * A linear scan that returns the first stage whose name matches; TextUtils.equals also matches
     * two null names.
     */
    public final TitanStage findStage(@NonNull Map<String, String> tags, String stageName) {
        TraceSpanKey key = this.getSpanKey(tags);
        if (key != null) {
            List<TitanStage> stages = stagesMap.get(key);
            if (stages == null) {
                return null;
            }
            for (TitanStage stage : stages) {
                if (TextUtils.equals(stageName, stage.name())) {
                    return stage;
                }
            }
        }
        return null;
    }

    public final List<TitanStage> getStages(@NonNull Map<String, String> tags) {
        TraceSpanKey key = this.getSpanKey(tags);
        if (key != null) {
            return stagesMap.get(key);
        }
        return null;
    }
}
