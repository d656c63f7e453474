/*
 * Holds a Falco span and stage on top of the PageViewHolder state through plain getters and
 * setters; both stay null until set.
 */
package unnamed;

import com.taobao.analysis.v3.FalcoSpan;
import com.taobao.analysis.v3.FalcoStage;

public class FalcoTraceContext extends PageViewHolder {
    public FalcoSpan span;
    public FalcoStage stage;

    public FalcoSpan getSpan() {
        return this.span;
    }

    public FalcoStage getStage() {
        return this.stage;
    }

    public void setSpan(FalcoSpan falcoSpan) {
        this.span = falcoSpan;
    }

    public void setStage(FalcoStage falcoStage) {
        this.stage = falcoStage;
    }
}
