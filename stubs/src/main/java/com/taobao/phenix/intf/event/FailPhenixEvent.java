// Stand-in for the Phenix image SDK: a failed request with its result and HTTP codes.
package com.taobao.phenix.intf.event;

import com.taobao.phenix.intf.PhenixTicket;

public class FailPhenixEvent extends PhenixEvent {

    private final int resultCode;
    private final int httpCode;
    private final String httpMessage;

    public FailPhenixEvent(String url, PhenixTicket ticket, int resultCode, int httpCode, String httpMessage) {
        super(url, ticket);
        this.resultCode = resultCode;
        this.httpCode = httpCode;
        this.httpMessage = httpMessage;
    }

    public int getResultCode() {
        return resultCode;
    }

    public int getHttpCode() {
        return httpCode;
    }

    public String getHttpMessage() {
        return httpMessage;
    }
}
