/*
 * Keeps an array of seven listener slots, each holding a lazily created list of IEventProcessor,
 * and hands event data to every processor in one slot. register and unregister accept only
 * non-null processors for slots 0 to 6 and silently ignore anything else.
 */
package unnamed;

import com.tmall.wireless.vaf.virtualview.event.IEventProcessor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class EventManager {

    public static final String LOG_TAG = "EventManager_TMTEST";

    public static final int EVENT_TYPE_0 = 0;
    public static final int EVENT_TYPE_1 = 1;
    public static final int EVENT_TYPE_2 = 2;
    public static final int EVENT_TYPE_3 = 3;
    public static final int EVENT_TYPE_4 = 4;
    public static final int EVENT_TYPE_5 = 5;
    public static final int EVENT_TYPE_6 = 6;
    public static final int EVENT_TYPE_7 = 7;

    public Object[] listeners = new Object[7];


    /**
     * Runs the slot's processors in registration order and returns only the last one's result. It
     * returns false for an empty or out-of-range slot. eventData is recycled afterwards in every
     * case, so callers must not use it after dispatching.
     */
    public boolean dispatch(int index, EventData eventData) {
        boolean result = false;

        if ((index < 7) & (index >= 0)) {
            List<IEventProcessor> list = (List<IEventProcessor>) listeners[index];

            if (list != null) {
                int count = list.size();
                for (int i = 0; i < count; ++i) {
                    IEventProcessor processor = list.get(i);
                    result = processor.process(eventData);
                }
            }
        }
        if (eventData != null) {
            eventData.recycle();
        }
        return result;
    }

    public void register(int index, IEventProcessor processor) {
        if ((processor != null) && (index >= 0) && (index < 7)) {
            List<IEventProcessor> list = (List<IEventProcessor>) listeners[index];
            if (list == null) {
                // The list is created on first registration, so a slot that was never registered
                // stays null and dispatch skips it.
                list = new ArrayList<IEventProcessor>();
                listeners[index] = list;
            }
            list.add(processor);
        } else {
            Objects.toString(processor);
        }
    }

    public void unregister(int index, IEventProcessor processor) {
        if ((processor != null) && (index >= 0) && (index < 7)) {
            List<IEventProcessor> list = (List<IEventProcessor>) listeners[index];
            if (list != null) {
                // Removes the first matching entry only; a processor registered twice stays once.
                list.remove(processor);
            }
        } else {
            Objects.toString(processor);
        }
    }
}
