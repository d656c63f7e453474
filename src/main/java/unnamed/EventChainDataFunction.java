/*
 * Provides an expression function named eventChainData that returns a value read through the
 * runtime context, or null when the context or the object returned by s() is null.
 */
package unnamed;

import com.taobao.android.dinamicx.DXRuntimeContext;

public class EventChainDataFunction extends ContextDxFunction {
    public static final long serialVersionUid = 1597069669224900237L;

    @Override
    public Object evalWithContext(DXRuntimeContext runtimeContext) {
        if (runtimeContext != null && runtimeContext.s() != null){
            return runtimeContext.s().c();
        }
        return null;
    }

    @Override
    public String getDxFunctionName() {
        return "eventChainData";
    }
}
