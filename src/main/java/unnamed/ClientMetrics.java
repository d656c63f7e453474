/*
 * Immutable value object holding a time window, a list of per-log-source metrics, global metrics
 * and an app namespace, annotated so the Firebase encoders write them as protobuf fields 1 to 4.
 * Instances come from Builder, which passes its current fields to the constructor and wraps the
 * list unmodifiably. The window and global metrics may stay null: the public getters then return
 * the types' default instances, while the Internal getters, which the encoder reads, return the
 * raw null. toByteArray and writeTo hand the whole object to ProtoEncoding.
 */
package unnamed;

import com.google.firebase.encoders.annotations.Encodable;
import com.google.firebase.encoders.proto.Protobuf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class ClientMetrics {

    /**
     * Built from an empty Builder, so it has a null window, null global metrics, an empty list and
     * the builder's default namespace.
     */
    public static final ClientMetrics DEFAULT_INSTANCE = new Builder().build();
    public final TimeWindow window;
    public final List<LogSourceMetrics> logSourceMetricsList;
    public final GlobalMetrics globalMetrics;
    public final String appNamespace;

    public ClientMetrics(TimeWindow window, List<LogSourceMetrics> logSourceMetricsList, GlobalMetrics globalMetrics, String appNamespace) {
        this.window = window;
        this.logSourceMetricsList = logSourceMetricsList;
        this.globalMetrics = globalMetrics;
        this.appNamespace = appNamespace;
    }

    public static ClientMetrics getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    @Protobuf(tag = 4)
    public String getAppNamespace() {
        return appNamespace;
    }

    // falls back to the default instance when unset
    @Encodable.Ignore
    public GlobalMetrics getGlobalMetrics() {
        GlobalMetrics metrics = this.globalMetrics;
        return metrics == null ? GlobalMetrics.getDefaultInstance() : metrics;
    }

    /**
     * The encoder reads this getter under the name globalMetrics instead of getGlobalMetrics, so
     * an unset value reaches it as null rather than as a default instance.
     */
    @Encodable.Field(name = "globalMetrics")
    @Protobuf(tag = 3)
    public GlobalMetrics getGlobalMetricsInternal() {
        return globalMetrics;
    }

    @Encodable.Field(name = "logSourceMetrics")
    @Protobuf(tag = 2)
    public List<LogSourceMetrics> getLogSourceMetricsList() {
        return logSourceMetricsList;
    }

    // falls back to the default instance when unset
    @Encodable.Ignore
    public TimeWindow getWindow() {
        TimeWindow timeWindow = this.window;
        return timeWindow == null ? TimeWindow.getDefaultInstance() : timeWindow;
    }

    /**
     * Like getGlobalMetricsInternal, this gives the encoder the raw field, which may be null,
     * while getWindow substitutes a default.
     */
    @Encodable.Field(name = "window")
    @Protobuf(tag = 1)
    public TimeWindow getWindowInternal() {
        return window;
    }

    public byte[] toByteArray() {
        return ProtoEncoding.encodeToBytes(this);
    }

    public void writeTo(OutputStream stream) throws IOException {
        ProtoEncoding.encodeTo(this, stream);
    }

    public static final class Builder {
        public TimeWindow window = null;
        public List<LogSourceMetrics> logSourceMetricsList = new ArrayList<>();
        public GlobalMetrics globalMetrics = null;
        public String appNamespace = "";

        public Builder addLogSourceMetrics(LogSourceMetrics logSourceMetrics) {
            logSourceMetricsList.add(logSourceMetrics);
            return this;
        }

        public ClientMetrics build() {
            // unmodifiableList is a view over the builder's list, not a copy, so later
            // addLogSourceMetrics calls on the same Builder also show up in an already built
            // instance.
            return new ClientMetrics(window, Collections.unmodifiableList(logSourceMetricsList), globalMetrics, appNamespace);
        }

        public Builder setAppNamespace(String appNamespace) {
            this.appNamespace = appNamespace;
            return this;
        }

        public Builder setGlobalMetrics(GlobalMetrics globalMetrics) {
            this.globalMetrics = globalMetrics;
            return this;
        }

        /**
         * The list is stored as given; if it is unmodifiable, a later addLogSourceMetrics call
         * throws UnsupportedOperationException.
         */
        public Builder setLogSourceMetricsList(List<LogSourceMetrics> logSourceMetricsList) {
            this.logSourceMetricsList = logSourceMetricsList;
            return this;
        }

        public Builder setWindow(TimeWindow window) {
            this.window = window;
            return this;
        }
    }
}
