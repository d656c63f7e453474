// Stand-in for the ANR canary SDK's frame-key answer: a frame's aggregation key, or one of the two markers
// (skip this frame; the bottom was reached with no key).
package com.alibaba.android.dingtalk.anrcanary.base.aggre;

public class Result {
    public static final Result IGNORE_ELEMENT = new Result(null);
    public static final Result IGNORE_BOTTOM = new Result(null);

    private final String frameKey;

    public Result(String frameKey) {
        this.frameKey = frameKey;
    }

    public String getFrameKey() {
        return frameKey;
    }
}
