/*
 * A config is made only through TrackConfigBuilder: each build call sets one field and returns the
 * builder, and build copies the fields into final fields. Any part never set stays null.
 */
package android.alibaba.track.base.model;

import android.alibaba.track.base.UTBaseContext;

import java.util.HashMap;
import java.util.Map;

/**
 * Where an event sits on its page: the spm C and D parts, the page context and the parameters.
 * getValues holds the spm parts under "spmc" and "spmd".
 */
public class TrackConfig {

    private final UTBaseContext context;
    private final String spmC;
    private final String spmD;
    private final Map<String, String> params;

    private TrackConfig(TrackConfigBuilder builder) {
        this.context = builder.context;
        this.spmC = builder.spmC;
        this.spmD = builder.spmD;
        // The params map is kept by reference, not copied, so later changes to it show in this
        // config and in any other built from the same builder.
        this.params = builder.params;
    }

    public UTBaseContext getContext() {
        return context;
    }

    public String getSpmC() {
        return spmC;
    }

    public Map<String, String> getParams() {
        return params;
    }

    /**
     * Builds a new map on each call; an unset part is stored as a null value under its key. This
     * is the only place spmD can be read.
     */
    public Map<String, String> getValues() {
        Map<String, String> values = new HashMap<>();
        values.put("spmc", spmC);
        values.put("spmd", spmD);
        return values;
    }

    public static class TrackConfigBuilder {
        private UTBaseContext context;
        private String spmC;
        private String spmD;
        private Map<String, String> params;

        public TrackConfigBuilder buildSpmC(String spmC) {
            this.spmC = spmC;
            return this;
        }

        public TrackConfigBuilder buildSpmD(String spmD) {
            this.spmD = spmD;
            return this;
        }

        public TrackConfigBuilder builderContext(UTBaseContext context) {
            this.context = context;
            return this;
        }

        public TrackConfigBuilder buildParams(Map<String, String> params) {
            this.params = params;
            return this;
        }

        /**
         * Can be called more than once; each call makes a separate config from the builder's
         * current fields.
         */
        public TrackConfig build() {
            return new TrackConfig(this);
        }
    }
}
