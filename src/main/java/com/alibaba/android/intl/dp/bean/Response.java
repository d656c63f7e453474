package com.alibaba.android.intl.dp.bean;

import java.util.Map;

/**
 * The answer for one test key: code 0 with the group and its parameters, or an error code and
 * message (see ResponseInteraction and DataPhantJNI for the codes).
 */
public class Response {
    public int code;
    public String message;
    public String version;
    public String experimentId;
    public String releaseId;
    public String experimentKeyType;
    public String segmentId;
    public long groupId;
    public boolean hitWhiteList;
    public Map<String, String> params;

    public boolean isSuccess() {
        return code == 0;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public String getVersion() {
        return version;
    }

    public String getExperimentId() {
        return experimentId;
    }

    public String getReleaseId() {
        return releaseId;
    }

    public String getExperimentKeyType() {
        return experimentKeyType;
    }

    public String getSegmentId() {
        return segmentId;
    }

    public long getGroupId() {
        return groupId;
    }

    public boolean isHitWhiteList() {
        return hitWhiteList;
    }

    public Map<String, String> getParams() {
        return params;
    }
}
