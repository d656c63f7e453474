package com.alibaba.intl.android.picture.model;

import com.taobao.phenix.intf.event.PrefetchEvent;

/**
 * The progress or end of a Phenix preload, as handed to preload listeners.
 */
public class PhenixPreloadEvent {

    public final PrefetchEvent event;

    public PhenixPreloadEvent(PrefetchEvent event) {
        this.event = event;
    }
}
