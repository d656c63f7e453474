// Stand-in for the IM PaaS SDK's (DingTalk AIM) local message search order: keyword, page, time range, kinds and conversations.
package com.alibaba.dingpaas.aim;

import com.alibaba.dingpaas.base.DPSUserId;

import java.util.ArrayList;

public final class AIMSearchChatContentParams {
    public String keyword;
    public int offset;
    public int maxNum;
    public long startTime;
    public long endTime = Long.MAX_VALUE;
    public boolean isAsc;
    public boolean isAutoHighlight;
    public ArrayList<AIMMsgContentType> supportMsgTypes;
    public ArrayList<Integer> supportSubTypes;
    public ArrayList<String> bizTypes;
    public ArrayList<String> cids;
    public ArrayList<DPSUserId> senderIds;

    public AIMSearchChatContentParams() {
    }

    public AIMSearchChatContentParams(String keyword, int offset, int maxNum, long startTime, long endTime,
                                      boolean isAsc, boolean isAutoHighlight, ArrayList<AIMMsgContentType> supportMsgTypes,
                                      ArrayList<Integer> supportSubTypes, ArrayList<String> bizTypes,
                                      ArrayList<String> cids, ArrayList<DPSUserId> senderIds) {
        this.keyword = keyword;
        this.offset = offset;
        this.maxNum = maxNum;
        this.startTime = startTime;
        this.endTime = endTime;
        this.isAsc = isAsc;
        this.isAutoHighlight = isAutoHighlight;
        this.supportMsgTypes = supportMsgTypes;
        this.supportSubTypes = supportSubTypes;
        this.bizTypes = bizTypes;
        this.cids = cids;
        this.senderIds = senderIds;
    }
}
