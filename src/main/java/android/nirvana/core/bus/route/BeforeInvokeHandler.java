/*
 * Runs a request through a chain of before steps, one at a time, and then hands it to a final
 * handler. Each step receives this handler and advances the chain only by calling invokeNext,
 * which moves the shared index on by one. Steps built from classes run first and the instance
 * steps after them. Once the index passes both lists, or the request is interrupted, the final
 * handler runs instead.
 */
package android.nirvana.core.bus.route;

import android.nirvana.core.bus.util.WorkaroundArrayList;

import java.util.Collections;
import java.util.List;

import unnamed.RouteBusLog;
import unnamed.RouteRequest;

public class BeforeInvokeHandler implements InvokeHandler {

    public List<Class> classBefores;
    public List<Before> instanceBefores;
    public DefaultHandler handler;
    /**
     * Starts at -1 so the first invokeNext moves it to 0; it is never reset, so one handler object
     * drives only one pass.
     */
    public int index = -1;

    public BeforeInvokeHandler(List<Class> classIn, DefaultHandler defaultHandler) {
        this(classIn, null, defaultHandler);
    }

    public BeforeInvokeHandler(List<Class> classIn, List<Before> before, DefaultHandler defaultHandler) {
        // A null list becomes empty, so the size checks in invokeNext need no null tests.
        this.classBefores = classIn == null ? new WorkaroundArrayList<>() : new WorkaroundArrayList<>(classIn);
        this.handler = defaultHandler;
        this.instanceBefores = before == null ? Collections.emptyList() : before;
    }

    @Override
    public void invokeNext(RouteRequest target) {
        RouteBusLog.logDebug("invokeNext start");
        target.onBeforeStartLog(target);
        // An interrupted request skips every remaining step and goes straight to the final
        // handler; with no handler, nothing more happens.
        if (target.isInterrupted()) {
            //说明被中断了
            if (this.handler != null) {
                target.finishBefore();
                target.onBeforeEndLog(target);
                this.handler.handle(target);
            }
            return;
        }

        target.resetState(); //复用，必须重置
        int index = ++this.index;
        final List<Class> classBefores = this.classBefores;
        // Example with two class steps and one instance step: indices 0 and 1 come from classes,
        // index 2 maps to instance slot 2 - 2 = 0, and the fourth call, index 3, reaches the
        // handler.
        if (classBefores.isEmpty() && instanceBefores.isEmpty() || index >= (classBefores.size() + instanceBefores.size())) {
            if (this.handler != null) {
                target.finishBefore();
                target.onBeforeEndLog(target);
                this.handler.handle(target);
            }
        } else if (index < classBefores.size()) {
            try {
                // A fresh step object is made for each pass through its no-argument constructor,
                // so a class without one fails into the catch below.
                Before before = (Before) classBefores.get(index).newInstance();
                if (RouteConfig.getInstance().isDebug()) {
                    RouteBusLog.logDebug(before.getClass().toString());
                }
                target.onBeforeLog(target, before);
                before.before(this, target);
            } catch (Exception e) {
                // Reflection failures land here too: the chain stops and the route callback is
                // told.
                RouteBusLog.logError(e);
                if (target.getRouteCallback() != null) {
                    target.getRouteCallback().onException(target, e);
                }
            }
        } else {
            try {
                Before before = instanceBefores.get(index - classBefores.size());
                target.onBeforeLog(target, before);
                before.before(this, target);
            } catch (Exception e) {
                RouteBusLog.logError(e);
                if (target.getRouteCallback() != null) {
                    target.getRouteCallback().onException(target, e);
                }
            }
        }

        RouteBusLog.logDebug("invokeNext end");
    }


    public interface DefaultHandler {

        void handle(RouteRequest target);

    }


}
