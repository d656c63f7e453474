// Stand-in for the maker's full-trace SDK (Falco): a traced operation of a module in a scene, with
// named custom stages, finished with a result code.
package com.taobao.analysis.v3;

import com.taobao.opentracing.api.Span;

public interface FalcoSpan extends Span {

    /** A named stage of the span, started and finished at given times (ms). */
    interface Stage {
        void start(long timeMillis);

        void finish(long timeMillis);

        void finish(long timeMillis, String reason);
    }

    Stage customStage(String name);

    void finish(String resultCode);

    String getModule();

    String getScene();
}
