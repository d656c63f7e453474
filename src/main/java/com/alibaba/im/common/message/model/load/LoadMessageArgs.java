package com.alibaba.im.common.message.model.load;

import com.alibaba.openatm.model.ImMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * One step of loading a conversation's history page by page: the conversation, the page size and
 * the messages loaded so far (oldest first; the next page ends before the first of them).
 */
public class LoadMessageArgs {
    private final String cId;
    private final int pageSize;
    private final List<ImMessage> allData;

    public LoadMessageArgs(String cId, int pageSize, List<ImMessage> allData) {
        this.cId = cId;
        this.pageSize = pageSize;
        this.allData = allData != null ? allData : new ArrayList<>();
    }

    public String getCId() {
        return cId;
    }

    public int getPageSize() {
        return pageSize;
    }

    public List<ImMessage> getAllData() {
        return allData;
    }

    @Override
    public String toString() {
        return "LoadMessageArgs{cId=" + cId + ", pageSize=" + pageSize + ", loaded=" + allData.size() + "}";
    }
}
