// Stand-in for DinamicX's per-engine configuration: the business type (a) it renders for, one
// numeric setting the builder's E takes, and the elder-mode scaler (e: none configured here). The
// names are the ones the project's code calls.
package com.taobao.android.dinamicx;

import unnamed.ElderScaler;

public class DXEngineConfig {

    public final String a;
    private int setting;
    private ElderScaler elderScaler;

    public DXEngineConfig(String bizType) {
        a = bizType;
    }

    /** The scaler that adapts sizes in elder mode; null when none is configured. */
    public ElderScaler e() {
        return elderScaler;
    }

    public static class b {
        private final DXEngineConfig config;

        public b(String bizType) {
            config = new DXEngineConfig(bizType);
        }

        public b E(int value) {
            config.setting = value;
            return this;
        }

        public DXEngineConfig x() {
            return config;
        }
    }
}
