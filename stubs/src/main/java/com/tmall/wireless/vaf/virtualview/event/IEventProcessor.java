// Stand-in for Tmall VirtualView's event processor: what a template's action router calls for a
// click, exposure, long click or timer event of a virtual view.
package com.tmall.wireless.vaf.virtualview.event;

import unnamed.EventData;

public interface IEventProcessor {

    /** Handles the event; true: it was handled. */
    boolean process(EventData data);
}
