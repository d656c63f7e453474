package unnamed;

import android.view.View;

import com.tmall.wireless.vaf.virtualview.core.ViewBase;

/**
 * Stand-in for Tmall VirtualView's event data, under the name the project's code uses: the native
 * view and the virtual view an event came from. The SDK pools these; here recycling only clears them.
 */
public class EventData {

    public View view;

    public ViewBase viewBase;

    public EventData() {
    }

    public EventData(ViewBase viewBase, View view) {
        this.viewBase = viewBase;
        this.view = view;
    }

    /** Done with the event: drops the views it held. */
    public void recycle() {
        view = null;
        viewBase = null;
    }
}
