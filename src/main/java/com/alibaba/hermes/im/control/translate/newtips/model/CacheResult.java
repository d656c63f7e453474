package com.alibaba.hermes.im.control.translate.newtips.model;

import java.util.List;

/**
 * Whether a translation tip may show in this chat (receive or send side, pop-up or message) and,
 * when it does, the tip list to store.
 */
public class CacheResult {
    private final boolean receive;
    private final boolean tipsPop;
    private final boolean canShow;
    private List<Cache> updateCaches;

    public CacheResult(boolean receive, boolean tipsPop, boolean canShow) {
        this.receive = receive;
        this.tipsPop = tipsPop;
        this.canShow = canShow;
    }

    public CacheResult(boolean receive, boolean tipsPop, boolean canShow, List<Cache> updateCaches) {
        this(receive, tipsPop, canShow);
        this.updateCaches = updateCaches;
    }

    public boolean isReceive() {
        return receive;
    }

    public boolean isTipsPop() {
        return tipsPop;
    }

    public boolean isCanShow() {
        return canShow;
    }

    public List<Cache> getUpdateCaches() {
        return updateCaches;
    }

    public void setUpdateCaches(List<Cache> updateCaches) {
        this.updateCaches = updateCaches;
    }
}
