/*
 * Holds the Phenix ticket of one request as the library's engine-neutral request ticket, set once
 * in the constructor.
 */
package com.alibaba.intl.android.picture.loader.impl;

import com.alibaba.intl.android.picture.ImageRequestTicket;
import com.taobao.phenix.intf.PhenixTicket;

/**
 * A Phenix request's handle.
 */
public class PhenixRequestTicket extends ImageRequestTicket {

    private final PhenixTicket mTicket;

    public PhenixRequestTicket(PhenixTicket ticket) {
        mTicket = ticket;
    }
}
