package unnamed;

import androidx.annotation.NonNull;

import com.taobao.android.dinamicx.DXRuntimeContext;
import com.taobao.android.dinamicx.expression.event.DXEvent;

/**
 * Stand-in for DinamicX's event handler base, under the name the project's code uses: a page
 * registers one with its engine under an event id and gets the template's events with their
 * arguments.
 */
public abstract class DXEventHandler {

    public abstract void handleEvent(DXEvent event, Object[] args, @NonNull DXRuntimeContext context);
}
