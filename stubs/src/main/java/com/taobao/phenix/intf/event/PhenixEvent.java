// Stand-in for the Phenix image SDK: the base of request events, naming the url and its ticket.
package com.taobao.phenix.intf.event;

import com.taobao.phenix.intf.PhenixTicket;

public class PhenixEvent {

    private final String url;
    private final PhenixTicket ticket;

    public PhenixEvent(String url, PhenixTicket ticket) {
        this.url = url;
        this.ticket = ticket;
    }

    public String getUrl() {
        return url;
    }

    public PhenixTicket getTicket() {
        return ticket;
    }
}
