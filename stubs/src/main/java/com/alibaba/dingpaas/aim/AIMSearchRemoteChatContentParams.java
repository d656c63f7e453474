// Stand-in for the IM PaaS SDK's (DingTalk AIM) server message search order.
package com.alibaba.dingpaas.aim;

import java.util.ArrayList;

public final class AIMSearchRemoteChatContentParams {
    public String keyword;
    public int offset;
    public int maxNum;
    public long startTime;
    public long endTime = Long.MAX_VALUE;
    public String uuid;
    public ArrayList<AIMMsgContentType> supportMsgTypes;
    public ArrayList<Integer> supportSubTypes;
    public ArrayList<String> cids;
}
