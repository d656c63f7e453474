/*
 * Base for expression-executor tasks: attachContext copies the string, array, math and color
 * helpers and the data manager out of an ExecutorContext into fields. Subclasses hand back a value
 * through setResult, clearResult resets it, and onFinish is an empty hook for subclasses to
 * override.
 */
package unnamed;

import com.libra.expr.common.StringSupport;
import com.tmall.wireless.vaf.expr.engine.DataManager;

public abstract class BaseExecutorTask {
    public static final String TAG = "Executor_TMTEST";

    public static final int STATE_READY = 1;
    public static final int STATE_BUSY = 2;
    public StringSupport stringSupport;
    public ArrayFunctions arraySupport;
    public MathFunctions mathSupport;
    public ColorFunctions colorSupport;
    public DataManager dataManager;
    public Object result;
    public ExecutorContext context;

    
    public void clearResult() {
        this.result = null;
    }

   
    /**
     * Stores the value and always reports STATE_BUSY, never STATE_READY.
     */
    public int setResult(Object obj) {
        this.result = obj;
        return STATE_BUSY;
    }

    public void onFinish() {
    }

    
    /**
     * Must run before the helper fields are read; until then they are null.
     */
    public void attachContext(ExecutorContext context) {
        this.context = context;
        stringSupport = this.context.getStringSupport();
        arraySupport = this.context.getArraySupport();
        mathSupport = this.context.getMathSupport();
        colorSupport = this.context.getColorSupport();
        dataManager = this.context.getDataManager();
    }

}
