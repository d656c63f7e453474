// Stand-in for the Phenix image SDK: the handle of a started request.
package com.taobao.phenix.intf;

import com.taobao.phenix.request.ImageRequest;

/**
 * isDone also returns true once cancel is called; theSame matches only a non-null stored url.
 */
public class PhenixTicket {

    private final ImageRequest mRequestContext;
    private String url;
    private volatile boolean done;
    private volatile boolean cancelled;

    public PhenixTicket(ImageRequest request) {
        mRequestContext = request;
        url = request.getUrl();
    }

    public boolean isDone() {
        return done || cancelled;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public boolean theSame(String url) {
        return this.url != null && this.url.equals(url);
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
