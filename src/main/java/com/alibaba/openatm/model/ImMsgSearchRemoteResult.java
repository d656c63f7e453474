package com.alibaba.openatm.model;

import java.util.ArrayList;

/**
 * A page of server search results and where the next page starts.
 */
public class ImMsgSearchRemoteResult {
    public ArrayList<ImSearchMessageModel> messageList;
    public boolean hasMore;
    public String nextCursor;
}
