// Stand-in for WindVane's event listener (android.taobao.windvane.service.WVEventListener). It is
// kept in src/main/java, not stubs/, because it takes the project's own event and result types
// (unnamed.WvEvent, unnamed.FlaggedPayload), which a stand-in in stubs/ cannot name.
package android.taobao.windvane.service;

import unnamed.FlaggedPayload;
import unnamed.WvEvent;

public interface WVEventListener {
    /** Hears event id {@code i} raised in {@code event}; the answer's flag tells whether it was handled. */
    FlaggedPayload onEvent(int i, WvEvent event, Object... objects);
}
