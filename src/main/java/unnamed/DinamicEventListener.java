/*
 * Runs one stored expression when its view is clicked or long-clicked, using the data held in the
 * view's ViewTagKeys.DATA tag. Both handlers time the evaluation in nanoseconds and log the cost
 * under the event's name, whether it succeeds or throws. Any Throwable is recorded in the engine's
 * result errors instead of reaching the caller.
 */
package unnamed;

import android.view.View;

public class DinamicEventListener implements View.OnClickListener, View.OnLongClickListener {
    public EvalContext engine;
    public String expression;
    public EventInfo eventData;

    public DinamicEventListener(EvalContext engine, String expression, EventInfo eventData) {
        this.engine = engine;
        this.expression = expression;
        this.eventData = eventData;
    }

    @Override
    public void onClick(View v) {
        long start = System.nanoTime();
        try {
            // The engine is shared, so its data is reset from the clicked view before each
            // evaluation.
            this.engine.setData(v.getTag(ViewTagKeys.DATA));
            com.taobao.android.dinamic.expressionv2.g.e(v, expression, engine);
            DebugLog.logEventCost(engine.getModule(), eventData.name, System.nanoTime() - start);
        } catch (Throwable e) {
            engine.getResult().getErrors().add("eventHandlerException", eventData.name);
            DebugLog.logEventCost(engine.getModule(), eventData.name, System.nanoTime() - start);
        }
    }

    @Override
    public boolean onLongClick(View v) {
        long start = System.nanoTime();
        try {
            this.engine.setData(v.getTag(ViewTagKeys.DATA));
            com.taobao.android.dinamic.expressionv2.g.e(v, expression, engine);
            DebugLog.logEventCost(engine.getModule(), eventData.name, System.nanoTime() - start);
        } catch (Throwable e) {
            engine.getResult().getErrors().add("eventHandlerException", eventData.name);
            DebugLog.logEventCost(engine.getModule(), eventData.name, System.nanoTime() - start);
        }
        // Returning true tells Android the long click was consumed.
        return true;
    }
}
