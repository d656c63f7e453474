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

    FalcoStage customStage(String name);

    void finish(String resultCode);

    /** Finishes the span at the given time (ms). */
    void finish(long timeMillis);

    String getModule();

    String getScene();
}
