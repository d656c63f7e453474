// Stand-in for the Phenix image SDK: download progress of a request, 0..1.
package com.taobao.phenix.intf.event;

import com.taobao.phenix.intf.PhenixTicket;

public class ProgressPhenixEvent extends PhenixEvent {

    private final float progress;

    public ProgressPhenixEvent(String url, PhenixTicket ticket, float progress) {
        super(url, ticket);
        this.progress = progress;
    }

    public float getProgress() {
        return progress;
    }
}
