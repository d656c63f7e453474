package com.alibaba.hermes.im.control.translate.newtips.model;

/**
 * One chat partner a translation tip was shown for (id) and when (t, epoch seconds).
 */
public class Cache {
    public String id;
    public long t;

    public Cache() {
    }

    /** The entry for a tip shown now; nowMillis is epoch ms, kept in seconds. */
    public Cache(String id, long nowMillis) {
        this.id = id;
        this.t = nowMillis / 1000L;
    }
}
