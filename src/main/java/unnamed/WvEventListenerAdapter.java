/*
 * Turns WindVane events into two overridable hooks: event 3016 calls onShowEvent, 3017 calls
 * onHideEvent and others do nothing. Each call returns a FlaggedPayload built with false.
 */
package unnamed;

import android.taobao.windvane.service.WVEventListener;

public abstract class WvEventListenerAdapter implements WVEventListener {

    @Override
    public FlaggedPayload onEvent(int i, WvEvent h5Event, Object... objects) {
        boolean skip = false;
        switch (i) {
            case 3016:
                onShowEvent();
                break;
            case 3017:
                onHideEvent();
                break;
        }

        return new FlaggedPayload(skip);
    }

    /**
     * Empty by default, so subclasses override only the hook they need.
     */
    public void onShowEvent() {

    }

    public void onHideEvent() {

    }
}
