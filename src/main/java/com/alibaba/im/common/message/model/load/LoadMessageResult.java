package com.alibaba.im.common.message.model.load;

import com.alibaba.openatm.model.ImMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * A page of history: its messages (none when the page was empty) and whether older ones are left.
 */
public class LoadMessageResult {
    private boolean hasMore;
    private List<ImMessage> pageData = new ArrayList<>();

    public boolean isHasMore() {
        return hasMore;
    }

    public void setHasMore(boolean hasMore) {
        this.hasMore = hasMore;
    }

    public List<ImMessage> getPageData() {
        return pageData;
    }

    public void setPageData(List<ImMessage> pageData) {
        this.pageData = pageData != null ? pageData : new ArrayList<>();
    }
}
