package com.alibaba.openatm.model;

/**
 * A search of the messages on the server: keyword, paging and time range (0 = open), and the
 * device uuid the search is made from.
 */
public class ImMsgSearchRemoteParams {
    public String searchKey;
    public int offset;
    public int pageSize;
    public long startTime;
    public long endTime;
    public String uuid;
}
