// Stand-in for the IM PaaS SDK's (DingTalk AIM) paging of a server search.
package com.alibaba.dingpaas.aim;

public final class AIMSearchRemoteExtraInfo {
    public boolean hasMore;
    public String nextCursor;
}
