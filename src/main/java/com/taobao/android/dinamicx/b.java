// Stand-in for DinamicX's engine context: the configuration (d) an engine was made with and the
// engine it belongs to (g: none here). It sits in src/main/java because it hands out the
// DinamicXEngine and DXEngineConfig stand-ins kept there. The names are the ones the project's code calls.
package com.taobao.android.dinamicx;

public class b {

    private final DXEngineConfig config;
    private DinamicXEngine engine;

    public b(DXEngineConfig config) {
        this.config = config;
    }

    public DXEngineConfig d() {
        return config;
    }

    public DinamicXEngine g() {
        return engine;
    }
}
