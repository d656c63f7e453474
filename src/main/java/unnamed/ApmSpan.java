/*
 * Wraps an optional Falco tracing span so callers can time work without checking whether the
 * tracing library is present. startSpan opens a root span in the "Apm" category, child and childAt
 * open spans under an existing one, and finish or finishAt close them. When tracing is off, the
 * library is absent, no tracer exists or a name is empty, the shared NOOP instance is returned,
 * and its null span makes finishing do nothing.
 */
package unnamed;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.taobao.analysis.v3.FalcoContainerSpan;
import com.taobao.analysis.v3.FalcoGlobalTracer;
import com.taobao.analysis.v3.FalcoSpan;
import com.taobao.analysis.v3.FalcoTracer;

public class ApmSpan {

    public static final String CATEGORY = "Apm";
    /**
     * Public and mutable, so setEnabled(false) turns later starts and finishes into no-ops at
     * runtime.
     */
    public static boolean enabled;
    public static final ApmSpan NOOP = new ApmSpan();

    static {
        // Probes for the span class once, at class load. If the class cannot be loaded, each start
        // call returns NOOP.
        try {
            // determine if Falco tracing is available in the project.
            Class.forName("com.taobao.analysis.v3.FalcoSpan");
            enabled = true;
        } catch (Throwable e) {
            enabled = false;
        }
    }

    public long timestamp;
    /**
     * Null on NOOP; it is set only through setSpan.
     */
    public FalcoSpan span;

    @NonNull
    public static ApmSpan startSpan(String traceName, long timestamp) {
        if (!enabled || TextUtils.isEmpty(traceName)) {
            return NOOP;
        }
        FalcoTracer tracer = FalcoGlobalTracer.get();
        if (tracer == null) {
            return NOOP;
        }
        FalcoTracer.FalcoSpanBuilder spanBuilder = tracer.buildSpan(traceName, CATEGORY);
        spanBuilder.withStartTimestamp(timestamp);
        FalcoContainerSpan span = spanBuilder.startContainerSpan();
        ApmSpan apmSpan = new ApmSpan();
        apmSpan.setSpan(span);
        // Keeps the start time so getTimestamp reports when the span began; NOOP reports 0.
        apmSpan.timestamp = timestamp;
        return apmSpan;
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public ApmSpan finish() {
        return finishAt(System.currentTimeMillis());
    }

    public ApmSpan finishAt(long timestamp) {
        if (enabled) {
            if (span != null)
                span.finish(timestamp);
        }
        return this;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @NonNull
    public ApmSpan child(String traceName) {
        return childAt(traceName, System.currentTimeMillis());
    }

    @NonNull
    public ApmSpan childAt(String traceName, long timestamp) {
        if (!enabled || span == null || TextUtils.isEmpty(traceName)) {
            return NOOP;
        }
        FalcoTracer tracer = FalcoGlobalTracer.get();
        if (tracer == null) {
            return NOOP;
        }
        FalcoTracer.FalcoSpanBuilder spanBuilder = tracer.buildSpan(traceName, CATEGORY);
        spanBuilder.withStartTimestamp(timestamp);
        // Links the new span under this one. NOOP has no span, so childAt on NOOP returns NOOP
        // again.
        spanBuilder.asChildOf(span);
        FalcoContainerSpan span = spanBuilder.startContainerSpan();
        ApmSpan apmSpan = new ApmSpan();
        apmSpan.setSpan(span);
        apmSpan.timestamp = timestamp;
        return apmSpan;
    }

    public final void setSpan(FalcoSpan span) {
        this.span = span;
    }
}
